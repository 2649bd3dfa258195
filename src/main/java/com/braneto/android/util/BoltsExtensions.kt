/*
 * Lets Bolts tasks be chained with Kotlin lambdas. Each function wraps its block in a Continuation
 * that calls it with the finished task, then passes that Continuation to the Task method of the
 * same name. The executor is passed only when one is given.
 */
package com.braneto.android.util

import bolts.Continuation
import bolts.Task

import java.util.concurrent.Executor

inline fun <T, V> Task<T>.continueWith(noinline block: ((Task<T>) -> V), executor: Executor? = null): Task<V> {
    val continuation = Continuation<T, V> { block(it) }
    // A null executor selects the overload that takes no executor argument.
    return if (executor != null) this.continueWith(continuation, executor) else this.continueWith(continuation)
}

inline fun <T, V> Task<T>.onSuccess(noinline block: ((Task<T>) -> V), executor: Executor? = null): Task<V> {
    val continuation = Continuation<T, V> { block(it) }
    return if (executor != null) this.onSuccess(continuation, executor) else this.onSuccess(continuation)
}

/**
 * In the Task variants the block returns a Task, and the returned task follows that task's
 * outcome.
 */
inline fun <T, V> Task<T>.continueWithTask(noinline block: ((Task<T>) -> Task<V>), executor: Executor? = null): Task<V> {
    val continuation = Continuation<T, Task<V>> { block(it) }
    return if (executor != null) this.continueWithTask(continuation, executor) else this.continueWithTask(continuation)
}

inline fun <T, V> Task<T>.onSuccessTask(noinline block: ((Task<T>) -> Task<V>), executor: Executor? = null): Task<V> {
    val continuation = Continuation<T, Task<V>> { block(it) }
    return if (executor != null) this.onSuccessTask(continuation, executor) else this.onSuccessTask(continuation)
}
