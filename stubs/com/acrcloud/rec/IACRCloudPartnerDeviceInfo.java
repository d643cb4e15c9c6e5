// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec).
package com.acrcloud.rec;

public interface IACRCloudPartnerDeviceInfo {
    String getDeviceId();

    String getDeviceModel();

    String getGPS();

    String getRadioFrequency();
}
