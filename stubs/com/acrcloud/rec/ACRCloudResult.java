// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec): one answer, its JSON and recording.
package com.acrcloud.rec;

public class ACRCloudResult {
    private final String result;
    private final byte[] recordDataPCM;

    public ACRCloudResult(String result, byte[] recordDataPCM) {
        this.result = result;
        this.recordDataPCM = recordDataPCM;
    }

    public String getResult() {
        return result;
    }

    public byte[] getRecordDataPCM() {
        return recordDataPCM;
    }
}
