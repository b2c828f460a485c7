/*
 * Calls makeCurrent, runs block, then release, on this EglScope.
 */
package egl

fun EglScope.runWhileCurrent(block: () -> Unit) {
    makeCurrent()
    block()
    release()
}
