/*
 * Decrypts Base64 text to bytes and encrypts bytes to Base64 with AES/CBC/PKCS5Padding. Both the
 * key and the IV come from the secret key string's bytes, so the two methods only interoperate
 * when given the same key string.
 */
package com.tapsdk.tapad;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {
    // 解密：传入 Base64 密文和密钥，输出明文字节；IV 取密钥前 16 字节
    public static byte[] decrypt(String base64Encrypted, String secretKey) {
            try {
                // The key string's bytes, in the platform default charset, must be 16, 24 or 32
                // long for AES; the IV is the first 16 of those same bytes.
                SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "AES");
                byte [] ivbytes;
                ivbytes = Arrays.copyOfRange(secretKey.getBytes(),0,16);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec ivSpec = new IvParameterSpec(ivbytes);
                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
                return cipher.doFinal(Base64Codec.Holder.INSTANCE.decode(base64Encrypted));
            } catch (Throwable e) {
                // Any failure, including checked cipher exceptions such as a wrong key length or
                // bad padding, propagates as the original exception, unwrapped, although the
                // method declares none.
                throw sneakyThrow(e);
            }
    }

    // 加密：传入明文字节和密钥，输出 Base64 密文
    public static String encrypt(byte[] WINtmp, String secretKey){
        try {
            // 创建密钥对象
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "AES");
            // 创建密码器
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // IV 取密钥前 16 字节
            byte [] ivbytes = Arrays.copyOfRange(secretKey.getBytes(),0,16);
            IvParameterSpec ivSpec = new IvParameterSpec(ivbytes);

            // 初始化加密模式
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // 执行加密
            byte[] encryptedBytes = cipher.doFinal(WINtmp);

            // 返回Base64编码的结果
            return Base64Codec.Holder.INSTANCE.encode(encryptedBytes);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // 原样抛出受检异常，不做包装
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
