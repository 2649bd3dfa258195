package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.strings.BublStrings;

    /**
     * Continuation that hands the capture type fixed at construction, then the finished task, to
     * _lambda$OnRecordButtonPressed$206 and returns its result.
     */
    final class RecordActivity$$Lambda$12
            implements Continuation {

        private final RecordActivity arg$1;

        private final BublStrings.CaptureType arg$2;

        private RecordActivity$$Lambda$12(RecordActivity recordActivity, BublStrings.CaptureType captureType) {
            this.arg$1 = recordActivity;
            this.arg$2 = captureType;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity, BublStrings.CaptureType captureType) {
            return new RecordActivity$$Lambda$12(recordActivity, captureType);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity, BublStrings.CaptureType captureType) {
            return new RecordActivity$$Lambda$12(recordActivity, captureType);
        }

        @Override
        public Object then(Task task) {
            // then declares no checked exceptions, so anything thrown goes out through rethrow$ as
            // the original throwable, not wrapped.
            try {
                return this.arg$1._lambda$OnRecordButtonPressed$206(this.arg$2, task);
            } catch (Throwable undeclared$) {
                // rethrow$ never returns; the throw here just marks the path as ended for the
                // compiler.
                throw rethrow$(undeclared$);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
