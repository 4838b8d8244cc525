package com.valteza.comm.util;

import java.io.File;

/**
 * Encrypts or decrypts a whole file with EncryptionTool2; progress(max, value) reports the bytes
 * written so far.
 */
public class EncryptionTool extends EncryptionTool2 {

    public boolean encrypt(String sourcePath, String destPath, String key) {
        return encrypt(new File(sourcePath), new File(destPath), key, null);
    }

    public boolean decrypt(String sourcePath, String destPath, String key) {
        return decrypt(new File(sourcePath), new File(destPath), key, null);
    }
}
