/*
 * Holds one named int identifier as a compile-time constant.
 */
package esdk.res;

public final class EsdkMiscIds {
    public static final int esdk__oauth = 2131492864;
}
