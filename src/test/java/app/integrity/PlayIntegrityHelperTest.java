package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityHelperTest {
    @Test
    public void withoutPlayServicesTheRequestIsSkippedAsRetryable() {
        IntegrityTokenResult result = new PlayIntegrityHelper(
                new IntegrityRequest(RuntimeEnvironment.getApplication(), "hash", "123456")).awaitResult();
        assertNull(result.token);
        assertTrue(result.retryable);
        assertEquals(1271, result.errorCode);
        assertTrue(result.errorMessage.contains("not available"));
    }
}
