// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec): the SDK's log switch; the stand-in
// has nothing to log.
package com.acrcloud.rec.utils;

public class ACRCloudLogger {
    public static void setLog(boolean enabled) {
    }
}
