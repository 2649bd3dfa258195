package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

    /**
     * Continuation that captures only the activity and hands the finished task to
     * _lambda$setLastCapturedMedia$208.
     */
    final class RecordActivity$$Lambda$14
            implements Continuation {

        private final RecordActivity arg$1;

        private RecordActivity$$Lambda$14(RecordActivity recordActivity) {
            this.arg$1 = recordActivity;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$14(recordActivity);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity) {
            return new RecordActivity$$Lambda$14(recordActivity);
        }

        @Override
        public Object then(Task task) {
            // Checked exceptions from the call leave through rethrow$ unchanged, since then
            // declares none.
            try {
                return this.arg$1._lambda$setLastCapturedMedia$208(task);
            } catch (Throwable undeclared$) {
                // rethrow$ always throws, so no value is returned on this path.
                throw rethrow$(undeclared$);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
