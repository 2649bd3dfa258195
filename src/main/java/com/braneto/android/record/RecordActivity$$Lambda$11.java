package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.scarlet.Osc;

    /**
     * Continuation that hands the capture mode fixed at construction, then the finished task, to
     * _lambda$OnChangeModeButtonPressed$205 and returns its result.
     */
    final class RecordActivity$$Lambda$11
            implements Continuation {

        private final RecordActivity arg$1;

        private final Osc.Options.CaptureMode arg$2;

        private RecordActivity$$Lambda$11(RecordActivity recordActivity, Osc.Options.CaptureMode captureMode) {
            this.arg$1 = recordActivity;
            this.arg$2 = captureMode;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity, Osc.Options.CaptureMode captureMode) {
            return new RecordActivity$$Lambda$11(recordActivity, captureMode);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity, Osc.Options.CaptureMode captureMode) {
            return new RecordActivity$$Lambda$11(recordActivity, captureMode);
        }

        @Override
        public Object then(Task task) {
            // then declares no checked exceptions, so anything thrown goes out through rethrow$ as
            // the original throwable, not wrapped.
            try {
                return this.arg$1._lambda$OnChangeModeButtonPressed$205(this.arg$2, task);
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
