/*
 * Converts bytes to and from upper-case hex text, and encrypts or decrypts with AES in CBC mode
 * without padding, using the caller's key and the fixed IV in iv. For even-length input, toHex and
 * fromHex undo each other, so ciphertext can be carried as text.
 */
package pl.garbevio.m.comboclientmobile.tools;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {
    static String iv = "AAAABBBBCCCCDDDD";//fixed 16-byte initialization vector

    protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) 
    {
        if (bytes == null) 
        {
            return null;
        }

        char[] d = new char[2 * bytes.length];
        for (int i = 0, k = 0; i < bytes.length; i++) 
        {
            // Masking with 0xFF maps negative bytes to 0..255 so they index the table correctly.
            // Example: byte -1 becomes 255, both nibbles are 15, and the output is "FF".
            int c = bytes[i] & 0xFF;
            d[k++] = HEX_CHARS[c >>> 4];
            d[k++] = HEX_CHARS[c & 0x0F];
        }

        return new String(d);
    }
    
    public static byte[] fromHex(String hex) 
    {
        
        if (hex == null) 
        {
            return null;
        }

        int resultLength = hex.length();
        // Each byte takes two hex digits, so the string must have even length. With an odd length,
        // the second charAt in the last pass runs past the end.
        byte[] d = new byte[resultLength / 2];

        for (int i = 0, k = 0; k < resultLength; i++) 
        {
            byte b = (byte) (Character.digit(hex.charAt(k++), 16) << 4);
            // Example "FF": 15<<4 is cast to the byte -16, and adding 15 gives -1, which is 0xFF.
            // Lower-case digits also work, because Character.digit accepts them.
            b += (byte) (Character.digit(hex.charAt(k++), 16));
            d[i] = b;
        }

        return d;
    }
    
    public static byte[] aesEncrypt(byte[] plainText, byte[] k) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
    	// With NoPadding, plainText must be a whole number of 16-byte blocks, or doFinal throws
    	// IllegalBlockSizeException. The key must be 16, 24 or 32 bytes, or init throws
    	// InvalidKeyException.
    	Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    	SecretKeySpec keySpec = new SecretKeySpec(k, "AES");
    	IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(plainText);
    }
    
    public static String aesDecrypt(byte[] cipherText, byte[] k) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(k, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // Because nothing is unpadded, any filler bytes the encrypting side added to reach a block
        // boundary come back as part of the returned string.
        return new String(cipher.doFinal(cipherText),"UTF-8");
    }
    

}
