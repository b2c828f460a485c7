package egl

/** Something that can be made current on this thread, and released again. */
interface EglScope {
    /**
     * Binds to the calling thread; an EGL context is current on one thread at a time.
     */
    fun makeCurrent()
    fun release()
}
