package com.braneto.android.record;

import bolts.Task;

    /**
     * Runnable that passes the task given at construction to _lambda$null$187 when run.
     */
    final class RecordActivity$$Lambda$21
            implements Runnable {

        private final RecordActivity arg$1;

        private final Task arg$2;

        private RecordActivity$$Lambda$21(RecordActivity recordActivity, Task task) {
            this.arg$1 = recordActivity;
            this.arg$2 = task;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity, Task task) {
            return new RecordActivity$$Lambda$21(recordActivity, task);
        }

        /**
         * The task is fixed per instance; each call builds a new runnable.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity, Task task) {
            return new RecordActivity$$Lambda$21(recordActivity, task);
        }

        @Override
        public void run() {
            this.arg$1._lambda$null$187(this.arg$2);
        }
    }
