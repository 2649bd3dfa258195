package com.braneto.android.record;

    /**
     * Runnable bound only to the activity; each run calls _lambda$null$184.
     */
    final class RecordActivity$$Lambda$22
            implements Runnable {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$22(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$22(recordActivity);
        }

        /**
         * Each call builds a new runnable.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$22(recordActivity);
        }

        @Override
        public void run() {
            this.arg$1._lambda$null$184();
        }
    }
