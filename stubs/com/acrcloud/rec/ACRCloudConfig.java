// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec): the settings FragmentHome fills in.
package com.acrcloud.rec;

import android.content.Context;

public class ACRCloudConfig {
    public Context context;
    public IACRCloudListener acrcloudListener;
    public IACRCloudPartnerDeviceInfo acrcloudPartnerDeviceInfo;
    public int autoRecognizeIntervalMS;
    public String host, accessKey, accessSecret;
    public String hostAuto, accessKeyAuto, accessSecretAuto;
    public RecorderConfig recorderConfig = new RecorderConfig();

    public static class RecorderConfig {
        public int rate;
        public int channels;
        public boolean isVolumeCallback;
    }
}
