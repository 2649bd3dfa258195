package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

    /**
     * Continuation that captures only the activity and hands the finished task to
     * _lambda$refreshSettings$188, returning its result.
     */
    final class RecordActivity$$Lambda$3
            implements Continuation {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$3(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$3(recordActivity);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$3(recordActivity);
        }

        @Override
        public Object then(Task task) {
            // then declares no checked exceptions, so rethrow$ passes them out unchanged.
            try {
                return this.arg$1._lambda$refreshSettings$188(task);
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
