package com.braneto.android.record;

import com.braneto.android.scarlet.Osc;
import com.braneto.android.scarlet.OscClientManager;

    /**
     * State handler that forwards every state info it receives to _lambda$setupHandlers$202.
     */
    final class RecordActivity$$Lambda$8
            implements OscClientManager.StateHandler {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$8(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static OscClientManager.StateHandler get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$8(recordActivity);
        }

        /**
         * Each call builds a new handler bound to the given activity.
         */
        public static OscClientManager.StateHandler lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$8(recordActivity);
        }

        @Override
        public void invoke(Osc.State.StateInfo stateInfo) {
            this.arg$1._lambda$setupHandlers$202(stateInfo);
        }
    }
