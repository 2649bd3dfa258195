package com.braneto.android.record;

import com.braneto.android.scarlet.Osc;

    /**
     * Runnable that passes the state info given at construction to _lambda$null$201 when run.
     */
    final class RecordActivity$$Lambda$18
            implements Runnable {

        private final RecordActivity arg$1;

        private final Osc.State.StateInfo arg$2;

        private RecordActivity$$Lambda$18(RecordActivity recordActivity, Osc.State.StateInfo stateInfo) {
            this.arg$1 = recordActivity;
            this.arg$2 = stateInfo;
        }

        private static Runnable get$Lambda(RecordActivity recordActivity, Osc.State.StateInfo stateInfo) {
            return new RecordActivity$$Lambda$18(recordActivity, stateInfo);
        }

        /**
         * The field keeps the reference passed here, so the runnable sees that same object
         * whenever it eventually runs.
         */
        public static Runnable lambdaFactory$(RecordActivity recordActivity, Osc.State.StateInfo stateInfo) {
            return new RecordActivity$$Lambda$18(recordActivity, stateInfo);
        }

        @Override
        public void run() {
            this.arg$1._lambda$null$201(this.arg$2);
        }
    }
