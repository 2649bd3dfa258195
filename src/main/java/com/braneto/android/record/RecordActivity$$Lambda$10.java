package com.braneto.android.record;

import com.braneto.android.controls.BublVibrantButton;

    /**
     * Switch-state callback that forwards the enabled flag and then the button state, in that
     * order, to _lambda$OnGyroButtonPressed$204.
     */
    final class RecordActivity$$Lambda$10
            implements BublVibrantButton.CallbackBublVibrantButtonSwitchState {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$10(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static BublVibrantButton.CallbackBublVibrantButtonSwitchState get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$10(recordActivity);
        }

        /**
         * Every call builds a new callback bound to the given activity.
         */
        public static BublVibrantButton.CallbackBublVibrantButtonSwitchState lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$10(recordActivity);
        }

        @Override
        public void invoke(boolean enabled, BublVibrantButton.BublVibrantButtonState bublVibrantButtonState) {
            this.arg$1._lambda$OnGyroButtonPressed$204(enabled, bublVibrantButtonState);
        }
    }
