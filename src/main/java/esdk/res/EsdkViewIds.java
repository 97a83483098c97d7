/*
 * Gives two named views adjacent fixed int identifiers.
 */
package esdk.res;

public final class EsdkViewIds {
    public static final int esdk__switch_service = 2131230969;
    public static final int esdk__webview = 2131230970;
}
