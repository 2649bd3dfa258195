package com.braneto.android.storage;

import com.braneto.android.util.Box;
import com.braneto.android.util.BublError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tracks the progress, completion, cancellation and error of a storage provider query. User
 * interface controllers can use this to provide feedback and allow user cancellation of operations.
 */
public class BublQueryContext {
    /** Called when the query is cancelled. Should cancel any operation in progress and return
     * true if the query was cancelled. */
    public  interface Cancel {
        public boolean invoke();
    }

    /** Callback for async completion. */
    public interface Callback {
        public void invoke();
    }

    protected ArrayList<Callback> completionHandlers;
    protected ArrayList<Callback> progressHandlers;
    protected volatile boolean complete;
    protected float progress;
    protected boolean cancelled;
    protected Cancel cancelAction;
    protected BublError error;
    protected Provider provider;
    protected Object queryIdentifier;

    /**
     * Invokes callback once, after every context in contexts is complete. An empty collection
     * counts as complete, so the callback runs at once, and a null callback never runs. All checks
     * lock on the collection itself; no context's lock is taken while it is held.
     */
    public static void queryComplete(Collection<BublQueryContext> contexts, final Callback callback) {
        final Box.Boolean called = new Box.Boolean(false);

        class Work {
            protected Callback getSegment(final Collection<BublQueryContext> contexts) {
                return new Callback() {
                    @Override
                    public void invoke() {
                        synchronized(contexts) {
                            boolean complete = true;
                            for( BublQueryContext context : contexts )
                                complete &= context.isComplete();
                            // The called flag limits the callback to one run, because each
                            // context's completion invokes this segment again.
                            if((called.value == false) && complete && (callback != null)) {
                                callback.invoke();
                                called.value = true;
                            }
                        }
                    }
                };
            }

        }
        Work work = new Work();
        Callback segment = work.getSegment(contexts);

        // Check once right away in case all contexts are already complete.
        segment.invoke();

        // Registering on a context that is already complete runs the segment immediately, and the
        // called flag makes that harmless. It runs outside the collection's lock, as a completing
        // context holds its own lock when it takes the collection's.
        if(!called.value) {
            for (BublQueryContext context : contexts)
                context.addCompletionHandler(segment);
        }
    }

    /**
     * Completion handlers added to this context run at once on the caller's thread.
     */
    public static BublQueryContext contextComplete () {
        BublQueryContext context = new BublQueryContext();
        context.complete = true;
        context.progress = 1.0f;
        return context;
    }

    public BublQueryContext() {
    }

    public BublQueryContext(Provider provider, Object queryIdentifier) {
        this.provider = provider;
        this.queryIdentifier = queryIdentifier;
    }

    /**
     * Runs each completion handler once while holding this context's lock, then drops them.
     * Handlers added later run immediately in addCompletionHandler.
     */
    public synchronized  void complete() {
        if (!complete) {
            complete = true;
            callHandler(completionHandlers);
            if(completionHandlers != null)
                completionHandlers.clear();
        }
    }

    protected void callHandler(ArrayList<Callback> handlers) {
        if(handlers != null)
            for( Callback handler : handlers)
                handler.invoke();
    }

    /**
     * Does nothing without a cancel action, or once the context is complete or cancelled. If the
     * action returns false, the context stays uncancelled and cancel may be tried again. If it
     * returns true, the completion handlers run. The action runs outside this context's lock, as
     * a linked context holds its own lock when it completes or reports progress to this one.
     */
    public boolean cancel() {
        Cancel action = getCancelAction();
        if(action != null) {
            if(!complete && !isCancelled()) {
                if (action.invoke()) {
                    synchronized (this) { cancelled = true; }
                    complete();
                }
            }
        }
        return isCancelled();
    }

    /** Links a dependent step to this context: its progress is scaled by progressFactor and added
     *  to this context's current progress, its completion completes this context, and cancelling
     *  this context cancels it before any previous cancel action.
     */
    public BublQueryContext linkContext(BublQueryContext context, final float progressFactor) {
        // The base is fixed at link time. With this context at 0.5, a factor of 0.25 and the
        // linked context at 0.4, progress becomes 0.5 + 0.4 * 0.25 = 0.6. The handlers are added
        // outside this context's lock, which they take from within the linked context's.
        final float baseProgress = getProgress();
        context.addProgressHandler(new BublQueryContext.Callback() {
            @Override
            public void invoke() {
                setProgress(baseProgress + context.getProgress() * progressFactor);
            }
        });
        context.addCompletionHandler(new BublQueryContext.Callback() {
            @Override
            public void invoke() {
                complete();
            }
        });
        synchronized (this) {
            final Cancel oldCancel = cancelAction;
            cancelAction = new Cancel() {
                @Override
                public boolean invoke() {
                    boolean cancelled = context.cancel();
                    // && binds tighter than ||, so the previous action runs only when the linked
                    // context refused to cancel.
                    return cancelled || (oldCancel != null) && oldCancel.invoke();
                }
            };
        }
        return context;
    }

    /** Blocks the calling thread until the query is complete or cancelled. */
    public void waitForCompletion() {
        final ReentrantLock lock = new ReentrantLock();
        final Condition condDone = lock.newCondition();
        // Registering under this lock means completion cannot fall between the check and the
        // registration.
        synchronized( this) {
            if(!complete)
                addCompletionHandler(new Callback() {
                    @Override
                    public void invoke() {
                        lock.lock();
                        condDone.signal();
                        lock.unlock();
                    }
                });
        }
        lock.lock();
        try {
            // complete is set before handlers run, so a signal sent before this lock is taken is
            // not lost. The loop sees complete and never waits.
            while ((!complete) && (!cancelled))
                condDone.await();
        } catch( InterruptedException error ) {
            // On interrupt this returns while the query may still be running.
            return;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a token for removeCompletionHandler. Returns null when callback is null, or when it
     * already ran because the context is complete.
     */
    public synchronized Object addCompletionHandler(Callback callback) {
        if(callback == null) {

        } else if(complete) {
            callback.invoke();
            callback = null;
        } else {
            if (completionHandlers == null)
                completionHandlers = new ArrayList<Callback>();
            completionHandlers.add(callback);
        }

        return callback;
    }

    /**
     * Progress handlers are kept after completion, and only removeProgressHandler drops them.
     */
    public synchronized Object addProgressHandler(Callback callback) {
        if(callback == null) {
        } else {
            if(progressHandlers == null)
                progressHandlers = new ArrayList<Callback>();
            progressHandlers.add(callback);
        }
        return callback;
    }

    public synchronized void removeCompletionHandler(Object handler) {
        if(completionHandlers != null)
            completionHandlers.remove(handler);
    }

    public synchronized void removeProgressHandler(Object handler) {
        if(progressHandlers != null)
            progressHandlers.remove(handler);
    }

    public synchronized float getProgress() {
        return progress;
    }

    public synchronized void setProgress(float value) {
        // Progress only moves up and is capped at 1.0. Values lower than or equal to the current
        // progress are ignored and fire no handlers.
        if(value > progress) {
            progress = Math.min(value, 1.0f);
            callHandler(progressHandlers);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized Cancel getCancelAction() {
        return cancelAction;
    }

    public synchronized void setCancelAction(Cancel value) {
        cancelAction = value;
    }

    public synchronized BublError getError() {
        return error;
    }

    public synchronized void setError(BublError value) {
        error = value;
    }

    public Provider getProvider() {
        return provider;
    }

    public Object getQueryIdentifier() {
        return queryIdentifier;
    }
}
