/*
 * Supplies one int id, colorA, as a public static field that any code can reassign.
 */
package app.crash;

public abstract class ColorIds {

    public static int colorA = 2131820551;

}
