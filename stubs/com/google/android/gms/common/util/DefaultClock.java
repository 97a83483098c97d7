// Stand-in for Google Play services' clock (DefaultClock): the system's wall-clock time.
package com.google.android.gms.common.util;

public class DefaultClock {

    private static final DefaultClock INSTANCE = new DefaultClock();

    public static DefaultClock getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
