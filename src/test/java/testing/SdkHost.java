package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part that the download and background-work tests share. */
public final class SdkHost {
    private SdkHost() {}

    /**
     * Clears the SDK's process-wide singletons, which outlive one test's application, and gives it
     * a WorkManager whose enqueued work is recorded but not run: each test drives its workers.
     */
    public static void start(Context context) throws Exception {
        // Static fields that are not final and not primitive are reset to null, so each singleton
        // is rebuilt against this test's application. Final fields cannot be set this way, and
        // primitives cannot hold null.
        for (String singleton : new String[]{"app.offline.db.DbAdapter", "app.download.MediaDownloadManager",
                "download.DownloadUtil", "app.crash.CrashReporter", "downloadmanager.DownloadManagerWrapper"}) {
            for (Field field : Class.forName(singleton).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // media3 keeps each download service's manager for the process
        Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
        // The executor drops every command, so enqueued work is recorded but never runs.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(command -> { }).build());
    }

    /** The device is online: media3's download manager waits for a validated network. */
    public static void online(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without the validated capability, media3's download manager keeps waiting for a network.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // whoever watches the network hears of it, as from the system
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    /**
     * The system's part: it hands the download service the next intent the SDK sent, creating the
     * service on the first one. Returns the service, which the test destroys when done.
     */
    public static ServiceController<VdoDownloadService> deliverToDownloadService(ServiceController<VdoDownloadService> service)
            throws InterruptedException {
        Intent[] intent = new Intent[1];
        // A one-element array lets the lambda store the intent. The loop polls until the SDK has
        // started a service.
        Loopers.idleUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // The first intent creates the service. Later intents go to the same instance.
        service = service == null ? Robolectric.buildService(VdoDownloadService.class, intent[0]).create() : service.withIntent(intent[0]);
        // Every delivery uses start id 1.
        return service.startCommand(0, 1);
    }
}
