package app.animation;

/**
 * Cubic easing functions that specify the rate of change of a value over time.
 */
abstract public class Easing {

    /**
     * cubic easing out - decelerating to zero velocity
     * @param t elapsed time
     * @param b beginning value
     * @param c total change in value
     * @param d duration
     * @return the eased value
     */
    public static float easeOutCubic(float t, float b, float c, float d) {
        // Normalizes t to 0..1 and shifts to -1..0; t = d/2 gives c*(1 - 0.125) + b = 0.875c + b.
        t /= d;
        t--;
        return c * ((t) * t * t + 1) + b;
    }

    /**
     * cubic easing in/out - accelerating until halfway, then decelerating
     * @param t elapsed time
     * @param b beginning value
     * @param c total change in value
     * @param d duration
     * @return the eased value
     */
    public static float easeInOutCubic(float t, float b, float c, float d) {
        // t runs 0..2 over the duration with c halved; at t = d/2 the value is exactly b + c/2.
        t /= d / 2;
        c /= 2;
        if (t < 1) return c * t * t * t + b;
        t -= 2;
        return c * ((t) * t * t + 2) + b;
    }
}
