/*
 * Holds a fixed DES key. Each getDESCipher call returns a new DES cipher in ECB mode with PKCS5
 * padding, which callers must init with that key.
 */
package com.valteza.comm.test;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Constant {

    /**
     * 下载文件加密用的DES密钥
     */
    public static final Key DESKEY = new SecretKeySpec("vtz8comm".getBytes(), "DES");

    public static Cipher getDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("DES/ECB/PKCS5Padding");
    }
}
