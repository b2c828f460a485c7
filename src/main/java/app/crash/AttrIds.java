/*
 * Supplies four consecutive int ids as public static fields that any code can reassign.
 */
package app.crash;

public abstract class AttrIds {

    public static int attrA = 2130772021;

    public static int attrB = 2130772022;

    public static int attrC = 2130772023;

    public static int attrD = 2130772024;

}
