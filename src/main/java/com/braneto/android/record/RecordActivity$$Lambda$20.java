package com.braneto.android.record;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.scarlet.Osc;

    /**
     * Continuation that passes the options, the file format type and then the finished task, in
     * that order, to _lambda$null$189 and returns its result.
     */
    final class RecordActivity$$Lambda$20
            implements Continuation {

        private final RecordActivity arg$1;

        private final Osc.Options arg$2;

        private final Osc.Options.FileFormatType arg$3;

        private RecordActivity$$Lambda$20(RecordActivity recordActivity, Osc.Options options, Osc.Options.FileFormatType fileFormatType) {
            this.arg$1 = recordActivity;
            this.arg$2 = options;
            this.arg$3 = fileFormatType;
        }

        private static Continuation get$Lambda(RecordActivity recordActivity, Osc.Options options, Osc.Options.FileFormatType fileFormatType) {
            return new RecordActivity$$Lambda$20(recordActivity, options, fileFormatType);
        }

        public static Continuation lambdaFactory$(RecordActivity recordActivity, Osc.Options options, Osc.Options.FileFormatType fileFormatType) {
            return new RecordActivity$$Lambda$20(recordActivity, options, fileFormatType);
        }

        @Override
        public Object then(Task task) {
            // then declares no checked exceptions, so anything thrown goes out through rethrow$
            // unchanged instead of wrapped.
            try {
                return this.arg$1._lambda$null$189(this.arg$2, this.arg$3, task);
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
