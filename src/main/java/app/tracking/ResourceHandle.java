package app.tracking;

/**
 * The handle that SDK objects take when they are created and check before each change. Nothing
 * in the SDK releases one, so check() always passes.
 */
public final class ResourceHandle {

    private ResourceHandle() {}

    public static ResourceHandle create(Object owner) {
        return new ResourceHandle();
    }

    public void check() {
    }
}
