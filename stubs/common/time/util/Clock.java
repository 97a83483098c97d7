// Stand-in for the clock library (common.time.util.Clock): the system's wall-clock time.
package common.time.util;

public class Clock {

    private static final Clock INSTANCE = new Clock();

    public static Clock getInstance() {
        return INSTANCE;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
