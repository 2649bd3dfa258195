package com.braneto.android.record;

import android.view.View;

    /**
     * Click listener that keeps a reference to the activity and forwards each click, with its
     * view, to _lambda$onCreate$185.
     */
    final class RecordActivity$$Lambda$1
            implements View.OnClickListener {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$1(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static View.OnClickListener get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$1(recordActivity);
        }

        /**
         * Every call builds a new listener; nothing is cached or shared.
         */
        public static View.OnClickListener lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$1(recordActivity);
        }

        @Override
        public void onClick(View view) {
            this.arg$1._lambda$onCreate$185(view);
        }
    }
