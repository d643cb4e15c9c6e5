// Stand-in for ACRCloud's recognition SDK (com.acrcloud.rec): turns a recording into a WAV file.
package com.acrcloud.rec.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ACRCloudUtils {

    /**
     * 16-bit PCM at the given rate and channel count, behind a 44-byte RIFF/WAVE header.
     */
    public static byte[] pcm2Wav(byte[] pcm, int rate, int channels) {
        int blockAlign = channels * 2;
        return ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(rate).putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm)
                .array();
    }

    /**
     * Returns false when the file can't be written.
     */
    public static boolean createFileWithByte(byte[] bytes, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
