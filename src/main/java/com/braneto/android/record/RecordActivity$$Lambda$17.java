package com.braneto.android.record;

    /**
     * Runnable bound only to the activity; every run calls
     * _lambda$delayedHideProgressNotification$211 again.
     */
    final class RecordActivity$$Lambda$17
            implements Runnable {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$17(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$17(recordActivity);
        }

        /**
         * Each call builds a new runnable.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$17(recordActivity);
        }

        @Override
        public void run() {
            this.arg$1._lambda$delayedHideProgressNotification$211();
        }
    }
