/* Stand-in for the platform's API (stubs/): the server time, here this machine's. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
