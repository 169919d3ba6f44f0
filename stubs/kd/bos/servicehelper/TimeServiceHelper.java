package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the host platform: the clock.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
