/*
 * Exposes one shared instance of this interface as DEFAULT, created once by a private nested
 * class.
 */
package holder;

public interface SharedHolder {
    SharedInstance DEFAULT = SharedInstance.INSTANCE;

    final class SharedInstance implements SharedHolder {
        static final SharedInstance INSTANCE = new SharedInstance();
        private SharedInstance() {}
    }
}
