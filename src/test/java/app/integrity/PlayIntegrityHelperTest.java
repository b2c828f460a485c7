package app.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Loopers;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityHelperTest {
    @Test
    public void withoutPlayServicesTheRequestIsSkippedAsRetryable() throws Exception {
        // Robolectric installs no Play services package, so the request is skipped rather than
        // sent, and it stays retryable.
        IntegrityTokenResult result = new PlayIntegrityHelper(
                new IntegrityRequest(RuntimeEnvironment.getApplication(), "hash", "123456")).awaitResult();
        assertNull(result.token);
        assertTrue(result.retryable);
        assertEquals(1271, result.errorCode);
        assertTrue(result.errorMessage.contains("not available"));

        // with Play services, a project number that isn't a number fails the request at once
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Any installed package with this name counts as Play services for the helper.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // "project-7" is not numeric, so this request fails before any token is requested.
        IntegrityTokenResult failed = new PlayIntegrityHelper(
                new IntegrityRequest(RuntimeEnvironment.getApplication(), "hash", "project-7")).awaitResult();
        assertEquals(1270, failed.errorCode);
        assertTrue(failed.retryable);

        // each helper's thread ends with its request
        Loopers.assertThreadsEnded("PlayIntegrityHelperBackgroundThread");
    }
}
