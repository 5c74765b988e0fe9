package com.fenbera.safephotopro.jutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 云端文件加解密：AES/CTR，密文 = 16 字节随机 IV + 加密内容
 */
public class FileCrypto {

    private static final int IV_LENGTH = 16;

    public static byte[] encrypt(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + IV_LENGTH);
        try {
            encrypt(new ByteArrayInputStream(data), out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static boolean encryptFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            encrypt(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 原地解密下载的文件
     */
    public static boolean decryptFile(File file) {
        File tmp = new File(file.getPath() + ".dec");
        try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(tmp)) {
            copy(decrypt(in), out);
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
        return file.delete() && tmp.renameTo(file);
    }

    private static void encrypt(InputStream in, OutputStream out) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        copy(in, new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv)));
    }

    /**
     * 解密流：先读出 IV，再边读边解密
     */
    public static InputStream decrypt(InputStream in) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new IOException("not an encrypted file");
            }
            read += n;
        }
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.close();
    }

    private static Cipher cipher(int mode, byte[] iv) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest("com.fenbera.safephotopro".getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
