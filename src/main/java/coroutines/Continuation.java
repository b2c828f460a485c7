package coroutines;

import kotlin.coroutines.CoroutineContext;

/**
 * Interface representing a continuation after a suspension point that returns a value of type `T`.
 */
public interface Continuation<T> {
    /**
     * Context of the coroutine that corresponds to this continuation.
     */
    CoroutineContext getContext();

    /**
     * Resumes the execution of the corresponding coroutine passing a successful or failed [result] as the
     * return value of the last suspension point.
     */
    void resumeWith(Object result);
}
