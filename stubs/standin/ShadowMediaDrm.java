/*
 * Stand-in for the device's Widevine CDM (android.media.MediaDrm is native; Robolectric has no
 * shadow for it): a software-level ("L3") CDM that opens sessions and turns the content's init
 * data into a key request. It never accepts a licence, since the licence stand-in issues none.
 * Registered for every Robolectric run by src/test/resources/robolectric.properties.
 */
package standin;

import android.media.MediaDrm;
import android.media.NotProvisionedException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final AtomicInteger nextSession = new AtomicInteger(1);

    private final Map<String, String> properties = new HashMap<>(Map.of(
            "securityLevel", "L3", "vendor", "stand-in", "version", "1.0"));
    private final Set<ByteBuffer> sessions = new HashSet<>();

    @Implementation
    protected byte[] openSessionNative(int level) {
        byte[] id = ByteBuffer.allocate(4).putInt(nextSession.getAndIncrement()).array();
        sessions.add(ByteBuffer.wrap(id));
        return id;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        sessions.remove(ByteBuffer.wrap(sessionId));
    }

    /** The request carries the session id and the init data (the content's pssh) it was given. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) throws NotProvisionedException {
        if (!sessions.contains(ByteBuffer.wrap(scope))) {
            throw new IllegalStateException("session not opened");
        }
        byte[] data = ByteBuffer.allocate(scope.length + init.length).put(scope).put(init).array();
        try {
            Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            MediaDrm.KeyRequest request = constructor.newInstance();
            set(request, "mData", data);
            set(request, "mDefaultUrl", "");
            set(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
            return request;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected String getPropertyString(String name) {
        return properties.getOrDefault(name, "");
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
