// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec).
package com.acrcloud.rec;

public interface IACRCloudRadioMetadataListener {
    void onRadioMetadataResult(String result);
}
