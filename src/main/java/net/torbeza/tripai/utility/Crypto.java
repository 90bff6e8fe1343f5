/*
 * Static helpers for AES encryption and decryption, MD5 hex digests, gzip compression and hex
 * decoding, each working on whole byte arrays. The public AES methods pass the full array range to
 * private overloads, which build a fresh Cipher per call, so no cipher state is shared between
 * calls.
 */
package net.torbeza.tripai.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    public static byte[] encryptAES(byte[] src, byte[] key) throws Exception
    {
        return encryptAES(src, key, 0, src.length);
    }

    private static byte[] encryptAES(byte[] src, byte[] key, int offset, int size) throws Exception
    {
        // The key length must be a valid AES size of 16, 24 or 32 bytes, or Cipher.init throws
        // InvalidKeyException to the caller.
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        Cipher ci = Cipher.getInstance("AES/ECB/PKCS7Padding");
        ci.init(Cipher.ENCRYPT_MODE, aesKey);

        return ci.doFinal(src, offset, size);
    }

    public static byte[] decryptAES(byte[] src, byte[] key) throws Exception
    {
        return decryptAES(src, key, 0, src.length);
    }

    private static byte[] decryptAES(byte[] src, byte[] key, int offset, int size) throws Exception
    {
        SecretKeySpec aesKey = new SecretKeySpec(key, "AES");

        Cipher ci = Cipher.getInstance("AES/ECB/PKCS7Padding");
        ci.init(Cipher.DECRYPT_MODE, aesKey);

        return ci.doFinal(src, offset, size);
    }

    /**
     * Returns the digest as lower-case hex, two characters per byte, 32 in all; if hashing throws,
     * the result stays as the initial string.
     */
    public static String md5(byte[] src)
    {
        String str = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.reset();
            digest.update(src);

            byte[] md5Hash = digest.digest();
            StringBuilder sb = new StringBuilder(md5Hash.length << 1);
            for(int i = 0;i < md5Hash.length;i ++)
            {
                // Each byte is split into nibbles: for 0xAB, the high nibble 0xA gives 'a' and the
                // low nibble 0xB gives 'b'.
                sb.append(Character.forDigit((md5Hash[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(md5Hash[i] & 0x0f, 16));
            }

            str = sb.toString();
        }
        catch(Exception ex) { }

        return str;
    }

    public static byte[] gzipDeflate(byte[] src) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        GZIPOutputStream gzipOS = new GZIPOutputStream(os);
        gzipOS.write(src);
        // Closing the gzip stream writes the trailer, so it must come before toByteArray or the
        // output would be incomplete.
        gzipOS.close();
        byte[] zipped = os.toByteArray();
        os.close();

        return zipped;
    }

    /**
     * Decompresses the data and decodes it as UTF-16BE text; any failure, including input that is
     * not gzip, returns null.
     */
    public static String gzipInflate(byte[] src)
    {
        try
        {
            ByteArrayInputStream bs = new ByteArrayInputStream(src);
            GZIPInputStream gzipIS = new GZIPInputStream(bs);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int size; byte[] data = new byte[2048];
            // The loop ends when read returns -1 at end of stream; the buffer is never empty, so
            // read never returns 0 here.
            while ((size = gzipIS.read(data)) > 0)
            {
                os.write(data, 0, size);
            }
            byte[] inflate = os.toByteArray();

            os.close();
            gzipIS.close();

            return new String(inflate, StandardCharsets.UTF_16BE);
        }
        catch(Exception ex) { }

        return null;
    }

    /**
     * Same decompression as gzipInflate, but returns the raw bytes, or null on any failure.
     */
    public static byte[] gzipInflateData(byte[] src)
    {
        try
        {
            ByteArrayInputStream bs = new ByteArrayInputStream(src);
            GZIPInputStream gzipIS = new GZIPInputStream(bs);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int size; byte[] data = new byte[2048];
            while ((size = gzipIS.read(data)) > 0)
            {
                os.write(data, 0, size);
            }

            byte[] inflate = os.toByteArray();

            os.close();
            gzipIS.close();

            return inflate;
        }
        catch(Exception ex) { }

        return null;
    }

    /**
     * Expects an even number of hex digits; with an odd count the final charAt(i + 1) throws.
     * Example: "1F" gives (1 << 4) + 15 = 31.
     */
    public static byte[] hexStringToByteArray(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
