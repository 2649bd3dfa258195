package com.braneto.android.record;

import java.util.concurrent.Callable;

    /**
     * Callable bound to the activity that returns whatever _lambda$onPause$186 returns.
     */
    final class RecordActivity$$Lambda$2
            implements Callable {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$2(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static Callable get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$2(recordActivity);
        }

        public static Callable lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$2(recordActivity);
        }

        @Override
        public Object call() {
            // This call declares no exceptions, so rethrow$ passes checked ones out unchanged
            // instead of wrapping them.
            try {
                return this.arg$1._lambda$onPause$186();
            } catch (Throwable undeclared$) {
                // rethrow$ always throws, so nothing is returned here.
                throw rethrow$(undeclared$);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
