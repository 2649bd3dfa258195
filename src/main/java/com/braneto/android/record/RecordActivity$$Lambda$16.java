package com.braneto.android.record;

    /**
     * Runnable that passes the string given at construction to
     * _lambda$showProgressNotification$210 each time it runs.
     */
    final class RecordActivity$$Lambda$16
            implements Runnable {

        private final RecordActivity arg$1;

        private final String arg$2;

        private RecordActivity$$Lambda$16(RecordActivity recordActivity, String str) {
            this.arg$1 = recordActivity;
            this.arg$2 = str;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity, String str) {
            return new RecordActivity$$Lambda$16(recordActivity, str);
        }

        /**
         * The string is fixed per instance, so a different string needs a new runnable.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity, String str) {
            return new RecordActivity$$Lambda$16(recordActivity, str);
        }

        @Override
        public void run() {
            this.arg$1._lambda$showProgressNotification$210(this.arg$2);
        }
    }
