/*
 * Callback interface that receives a state change as an int.
 */
package cast.framework;

public interface SessionCallback {
    void onStateChanged(int i);
}
