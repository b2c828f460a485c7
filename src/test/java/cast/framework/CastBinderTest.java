package cast.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.IObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastBinderTest {
    @Test
    public void sessionCallsTravelAsTransactionsAndStubsAnswerThem() throws Exception {
        // A null binder gives a null interface, not a proxy.
        assertNull(CastSessionStub.asInterface(null));
        List<String> received = new ArrayList<>();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The proxy must write the interface token first; enforceInterface throws
                // otherwise.
                data.enforceInterface("com.google.android.gms.cast.framework.ICastSession");
                // A leading int of 1 marks a present parcelable, as AIDL writes it. Code 3 carries
                // a ConnectionResult, code 1 an optional Bundle, and every other code one or two
                // ints.
                String fields = code == 3 && data.readInt() == 1
                        ? "result " + ConnectionResult.CREATOR.createFromParcel(data).getErrorCode()
                        : code == 1 ? (data.readInt() == 1 ? Bundle.CREATOR.createFromParcel(data).getString("position") : "none")
                        : data.readInt() + (data.dataAvail() > 0 ? " " + data.readInt() : "");
                received.add(code + ": " + fields);
                // Without this header, the proxy's own readException would fail.
                reply.writeNoException();
                return true;
            }
        };
        CastSession session = CastSessionStub.asInterface(remote);
        // The proxy hands back the binder it wraps.
        assertSame(remote, session.asBinder());
        session.onStopReason(7);
        session.onMuteChanged(true, 5);
        session.onSessionConnected(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        Bundle resume = new Bundle();
        resume.putString("position", "12");
        session.onResume(resume);
        // Each call maps to its own code. The boolean travels as the int 1, and SERVICE_MISSING
        // arrives as error code 1.
        assertEquals(List.of("2: 7", "6: 1 5", "3: result 1", "1: 12"), received);

        // a stub in this process is found under its interface, without a proxy
        CastSessionStub local = new CastSessionStub() {
            public void onLaunchRequest(ApplicationMetadata launchInfo, String str, String str2, boolean flag) { }
            public void onMuteChanged(boolean flag, int i) { }
            public void onResume(Bundle bundle) { }
            public void onSessionConnected(ConnectionResult connectionInfo) { }
            public void onSessionError(int i) { }
            public void onStopReason(int i) { }
        };
        assertSame(local, CastSessionStub.asInterface(local));

        List<Integer> states = new ArrayList<>();
        CastStateListenerStub listener = new CastStateListenerStub() {
            public IObjectWrapper getState() { return null; }
            public void onStateChanged(int state) { states.add(state); }
        };
        Parcel reply = Parcel.obtain();
        // Code 2 carries one int, which reaches onStateChanged.
        listener.transact(2, request(4), reply, 0);
        assertEquals(List.of(4), states);
        // Code 3 answers with the no-exception header followed by one int.
        listener.transact(3, request(), reply, 0);
        reply.readException();
        assertEquals(12451000, reply.readInt());
        // An unknown code is not handled, and transact returns false.
        assertFalse(listener.transact(9, request(), reply, 0));

        roundTrip(new AckParcelable(true), AckParcelable.CREATOR);
        roundTrip(new IntParcelable(42), IntParcelable.CREATOR);
    }

    /**
     * The listener's descriptor goes first, since the stub enforces it before reading any
     * argument.
     */
    private static Parcel request(int... values) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.gms.cast.framework.ICastStateListener");
        for (int value : values) {
            data.writeInt(value);
        }
        return data;
    }

    /** The value comes back through CREATOR: written again, it gives the same bytes. */
    private static void roundTrip(Parcelable value, Parcelable.Creator<?> creator) {
        Parcel first = Parcel.obtain();
        value.writeToParcel(first, 0);
        // Rewind so CREATOR reads from the start of what was written.
        first.setDataPosition(0);
        Parcel second = Parcel.obtain();
        ((Parcelable) creator.createFromParcel(first)).writeToParcel(second, 0);
        // Equal bytes show that CREATOR restored every field that writeToParcel writes.
        assertArrayEquals(first.marshall(), second.marshall());
    }
}
