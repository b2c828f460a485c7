package app.notification.sidechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSideChannelTest {
    @Test
    public void aNotifySentThroughTheProxyReachesTheStub() throws Exception {
        List<String> received = new ArrayList<>();
        NotificationSideChannel.NotificationSideChannelStub stub = new NotificationSideChannel.NotificationSideChannelStub() {
            @Override
            public void notify(String packageName, int id, String tag, Notification notification) {
                received.add(packageName + " " + id + " " + tag + " " + notification.getChannelId());
            }
        };
        // A stub in the same process is returned as it is, with no proxy around it.
        assertSame(stub, NotificationSideChannel.NotificationSideChannelStub.asInterface(stub));

        // a binder in another process: no local interface, its transactions reach the stub
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding the raw transaction makes the stub unmarshal what the proxy
                // marshalled. This proves both sides agree on the codes and the parcel layout.
                return stub.transact(code, data, reply, flags);
            }
        };
        // The channel id travels inside the parcelled notification and comes back through
        // getChannelId.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "downloads").build();
        NotificationSideChannel.NotificationSideChannelStub.asInterface(remote).notify("sdk", 7, "progress", notification);
        // All four arguments arrive intact and in order.
        assertEquals(List.of("sdk 7 progress downloads"), received);
    }
}
