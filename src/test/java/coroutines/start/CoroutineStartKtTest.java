package coroutines.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;

public class CoroutineStartKtTest {

    private static Object run(Function2<String, Continuation<? super Object>, Object> block) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        // The block never suspends, so the completion has run by the time startCoroutine returns.
        CoroutineStartKt.startCoroutine(block, "hi", new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                // From Java, success arrives as the bare value and failure as Result.Failure.
                outcome.set(result);
            }
        }, null);
        return outcome.get();
    }

    @Test
    public void completionGetsTheBlocksResultOrItsFailure() {
        assertEquals("hi!", run((receiver, continuation) -> receiver + "!"));
        // The thrown exception goes to the completion, not to the caller of run.
        Object failure = run((receiver, continuation) -> {
            throw new IllegalStateException("boom");
        });
        assertTrue(failure instanceof Result.Failure);
        assertEquals("boom", ((Result.Failure) failure).exception.getMessage());
    }
}
