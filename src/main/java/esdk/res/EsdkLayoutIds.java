/*
 * Gives one named layout a fixed, compile-time int identifier.
 */
package esdk.res;

public final class EsdkLayoutIds {
    public static final int esdk__webview = 2131427390;
}
