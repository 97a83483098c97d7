/*
 * Assigns consecutive int identifiers, in alphabetical name order, to the named error,
 * login-result and loading entries; each is a compile-time constant.
 */
package esdk.res;

public final class EsdkStringIds {
    public static final int esdk__err_api_setup = 2131558499;
    public static final int esdk__err_authentication = 2131558500;
    public static final int esdk__err_protocol_version = 2131558501;
    public static final int esdk__evernote = 2131558502;
    public static final int esdk__evernote_login_failed = 2131558503;
    public static final int esdk__evernote_login_successful = 2131558504;
    public static final int esdk__loading = 2131558505;
}
