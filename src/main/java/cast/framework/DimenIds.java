/*
 * Holds six dimension resource ids as mutable static ints for other code to read.
 */
package cast.framework;

public abstract class DimenIds {
    public static int dimenA = 2131165299;
    public static int dimenB = 2131165300;
    public static int dimenC = 2131165301;
    public static int dimenD = 2131165302;
    public static int dimenE = 2131165303;
    public static int dimenF = 2131165304;
}
