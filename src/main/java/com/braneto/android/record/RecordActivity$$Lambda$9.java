package com.braneto.android.record;

    /**
     * Runnable that passes the color and the animation type, in that order, to
     * _lambda$setRecordButtonImageViewColor$203.
     */
    final class RecordActivity$$Lambda$9
            implements Runnable {

        private final RecordActivity arg$1;

        /**
         * The int is stored by value, so later changes at the call site do not reach an existing
         * runnable.
         */
        private final int arg$2;

        private final RecordActivity.BublCaptureButtonAnimationType arg$3;

        private RecordActivity$$Lambda$9(RecordActivity recordActivity, int color, RecordActivity.BublCaptureButtonAnimationType bublCaptureButtonAnimationType) {
            this.arg$1 = recordActivity;
            this.arg$2 = color;
            this.arg$3 = bublCaptureButtonAnimationType;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity, int color, RecordActivity.BublCaptureButtonAnimationType bublCaptureButtonAnimationType) {
            return new RecordActivity$$Lambda$9(recordActivity, color, bublCaptureButtonAnimationType);
        }

        /**
         * Each call builds a new runnable with its own color and animation type.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity, int color, RecordActivity.BublCaptureButtonAnimationType bublCaptureButtonAnimationType) {
            return new RecordActivity$$Lambda$9(recordActivity, color, bublCaptureButtonAnimationType);
        }

        @Override
        public void run() {
            this.arg$1._lambda$setRecordButtonImageViewColor$203(this.arg$2, this.arg$3);
        }
    }
