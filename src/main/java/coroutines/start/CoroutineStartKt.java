/*
 * Starts a coroutine by creating it from a block and receiver, intercepting it through its
 * context's interceptor and resuming it with Unit via resumeCancellableWith. If any step throws,
 * the completion continuation is resumed with a failure result and the throwable is then rethrown
 * to the caller.
 */
package coroutines.start;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.Continuation;

public abstract class CoroutineStartKt {

    public static final <T, R> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ?> block, R receiver, Continuation<? super T> continuation, Function1<? super Throwable, Unit> onCompletion) {
        try {
            Continuation<? super T> intercepted = IntrinsicsKt.intercepted((Continuation) IntrinsicsKt.createCoroutineUnintercepted(block, receiver, continuation));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCompletion);
        } catch (Throwable e) {
            resumeWithException(continuation, e);
        }
    }

    public static void startCoroutine$default(Function2 function2, Object rcv, Continuation continuation, Function1 function1, int i, Object obj) {
        // Bit 4 in the mask means onCompletion was not supplied, so it becomes null; obj is
        // ignored.
        if ((i & 4) != 0) {
            function1 = null;
        }
        startCoroutine(function2, rcv, continuation, function1);
    }

    /**
     * Resumes a continuation that has already been created. Failures go to completion, not to
     * continuation.
     */
    public static final void startCoroutineCancellable(Continuation<Unit> continuation, Continuation<?> completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable e) {
            resumeWithException(completion, e);
        }
    }

    private static final void resumeWithException(Continuation<?> completion, Throwable e) {
        completion.resumeWith(ResultKt.createFailure(e));
        // Rethrown after completion has been resumed with the failure, so the starter also sees
        // it.
        throw sneakyThrow(e);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs and the original throwable
        // propagates unchanged.
        throw (T) thrown;
    }
}
