/*
 * Encrypts and decrypts configuration strings with AES, marking ciphertext with the ENCRYPT_FLAG
 * prefix so that plain and encrypted values can be mixed. The key text is found in two steps
 * through EnvUtils: ENCRYPT_KEY_NAME gives the name of a variable, and that variable holds the key
 * text. The AES key is derived from that text on every call, so no key is kept between calls. Any
 * failure surfaces as its original exception through rethrowUnchecked.
 */
package cn.britelor.starter.configclient.common;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    private static final String ALGORITHM_AES = "AES";

    private static final String ENCODING = "UTF-8";




    private static String keyName(){
        // When ENCRYPT_KEY_NAME is unset, its own name is the default, so the key is then read
        // from a variable called ENCRYPT_KEY_NAME.
        return EnvUtils.get(Const.ENCRYPT_KEY_NAME, Const.ENCRYPT_KEY_NAME);
    }

    private static String key(){
        final String key = EnvUtils.get(keyName(),Const.EMPTY_STRING);
        // An empty key would give ciphertext that anyone can decrypt, so it is refused.
        if (Tools.isEmpty(key)) {
            throw new IllegalStateException("No encryption key: the variable that ENCRYPT_KEY_NAME names is empty or unset");
        }
        return key;
    }

    public static String encrypt(final String content) {
        if (Tools.isEmpty(content)) {
            return Const.EMPTY_STRING;
        }
        // Already-prefixed input is returned as is, so encrypting twice never wraps a value a
        // second time.
        if (isEncrypt(content)) {
            return content;
        }
        // Formats the flag and the Base64 ciphertext with the "{}{}" pattern; decrypt relies on
        // the flag being the prefix.
        return Tools.toStrings("{}{}",Const.ENCRYPT_FLAG,encrypt(key(),content));

    }

    public static String decrypt(String content) {
        if (Tools.isEmpty(content)) {
            return Const.EMPTY_STRING;
        }
        // Text without the prefix passes through unchanged, so callers can decrypt every value
        // without checking it first.
        if (isEncrypt(content)) {
            // Strips the nine-character flag, so "{Encrypt}abc=" becomes "abc=" before Base64
            // decoding.
            content = content.substring(Const.ENCRYPT_FLAG.length());
            return decrypt(key(),content);
        }
        return content;
    }

    public static boolean isEncrypt(String content) {
        return Tools.isNotEmpty(content) && content.startsWith(Const.ENCRYPT_FLAG);
    }


    private static String encrypt(String key, String content){
        try {
            final SecretKey secretKey = aesSecretKey(key);
            //创建密码器
            Cipher cipher = Cipher.getInstance(ALGORITHM_AES);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            //把原文字符串数据转换为byte数组
            byte[] byteEncode = content.getBytes(StandardCharsets.UTF_8);


            //使用密码器加密 把原文字符数据加密为byte数组
            byte[] byteAes = cipher.doFinal(byteEncode);
            // Base64 turns the binary ciphertext into text that can be stored as a configuration
            // string.
            return Base64.getEncoder().encodeToString(byteAes);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static String decrypt(String key, String content){

        try {
            final SecretKey secretKey = aesSecretKey(key);
            //创建密码器
            Cipher cipher = Cipher.getInstance(ALGORITHM_AES);
            //初始化为解密模式的密码器
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            //把密文字符串转为byte数组后解密
            byte[] byteContent = Base64.getDecoder().decode(content);
            // Decoding or decryption failures, such as bad Base64 or a wrong key, are caught below
            // and passed on unchanged.
            byte[] byteDecode = cipher.doFinal(byteContent);
            //把解密后的byte数组转换为字符串
            return new String(byteDecode, ENCODING);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }

    }

    private static SecretKey aesSecretKey(String key) throws NoSuchAlgorithmException {
        //使用 KeyGenerator 生成密钥
        KeyGenerator keygen = KeyGenerator.getInstance(ALGORITHM_AES);
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        //以 key 作为种子，同一 key 每次生成相同的密钥
        secureRandom.setSeed(key.getBytes());
        //生成密钥
        keygen.init(128, secureRandom);
        // Encoded bytes of the 128-bit key, 16 bytes, wrapped as an AES key spec.
        byte[] raw = keygen.generateKey().getEncoded();
        return new SecretKeySpec(raw, ALGORITHM_AES);
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }


}
