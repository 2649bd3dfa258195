package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.scarlet.Osc;

    /**
     * Continuation that passes the options, the capture mode and then the finished task, in that
     * order, to _lambda$null$197 and returns its result.
     */
    final class RecordActivity$$Lambda$19
            implements Continuation {

        private final RecordActivity arg$1;

        private final Osc.Options arg$2;

        private final Osc.Options.CaptureMode arg$3;

        private RecordActivity$$Lambda$19(RecordActivity recordActivity, Osc.Options options, Osc.Options.CaptureMode captureMode) {
            this.arg$1 = recordActivity;
            this.arg$2 = options;
            this.arg$3 = captureMode;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity, Osc.Options options, Osc.Options.CaptureMode captureMode) {
            return new RecordActivity$$Lambda$19(recordActivity, options, captureMode);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity, Osc.Options options, Osc.Options.CaptureMode captureMode) {
            return new RecordActivity$$Lambda$19(recordActivity, options, captureMode);
        }

        @Override
        public Object then(Task task) {
            // then declares no checked exceptions, so anything thrown goes out through rethrow$
            // unchanged.
            try {
                return this.arg$1._lambda$null$197(this.arg$2, this.arg$3, task);
            } catch (Throwable undeclared$) {
                // rethrow$ always throws; this throw only ends the path for the compiler.
                throw rethrow$(undeclared$);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
