// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec).
package com.acrcloud.rec;

public interface IACRCloudListener {
    void onResult(ACRCloudResult result);

    void onVolumeChanged(double volume);
}
