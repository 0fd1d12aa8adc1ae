/*
 * Encrypts and decrypts byte data with the XXTEA block cipher, with overloads that read strings as
 * UTF-8 and ciphertext as Base64 text. Every path pads the key with padKey, packs bytes into
 * little-endian 32-bit words with toWords, runs the int[] rounds in place, and unpacks with
 * toBytes. Encryption appends the plaintext length as a trailing word and decryption reads it back
 * to trim padding, so both sides rely on that framing. Only decryptToString(String, String) is
 * public, and failures come back as null.
 */
package com.valtavik.rtc.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * @description XXTEA encryption algorithm
 */

public final class XxteaCipher {
    /**
     * Added to the running sum once per round when encrypting and subtracted once per round when
     * decrypting, wrapping in 32 bits.
     */
    private static final int DELTA = 0x9e3779b9;

    //Rounding function
    private static int mix(int sum, int y, int z, int p, int e, int k[]) {
        // Shared word update: y is the neighbour after the word being changed and z the one before
        // it, and the key word is picked by (p & 3) ^ e.
        return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
    }

    private XxteaCipher() {
    }

    /**
     * Encrypted data uses UTF-8 encoding
     */
    private static byte[] encrypt(String data, String key) {
        try {
            return encrypt(data.getBytes("UTF-8"), key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static byte[] encrypt(String data, byte[] key) {
        try {
            return encrypt(data.getBytes("UTF-8"), key);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static byte[] encrypt(byte[] data, String key) {
        try {
            return encrypt(data, key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Encrypts data; the key is padded or truncated to 16 bytes
     */
    private static byte[] encrypt(byte[] data, byte[] key) {
        // Empty input comes back as is, with no length word added.
        if (data.length == 0) {
            return data;
        }
        // The output keeps the length word, so 5 bytes of data become 2 data words plus 1 length
        // word, giving 12 bytes of ciphertext.
        return toBytes(encrypt(toWords(data, true), toWords(padKey(key), false)), false);
    }

    /**
     * After encryption, Base64 is returned, encoded in UTF-8
     */
    private static String encryptBase64(String data, String key) {
        byte[] e = encrypt(data, key);
        if (e == null) {
            return null;
        }
        return Base64.encodeToString(e, Base64.NO_WRAP);
    }

    private static String encryptBase64(String data, byte[] key) {
        byte[] e = encrypt(data, key);
        if (e == null) {
            return null;
        }
        return Base64.encodeToString(e, Base64.NO_WRAP);
    }

    private static String encryptBase64(byte[] data, String key) {
        byte[] e = encrypt(data, key);
        if (e == null) {
            return null;
        }
        return Base64.encodeToString(e, Base64.NO_WRAP);
    }

    private static String encryptBase64(byte[] data, byte[] key) {
        byte[] e = encrypt(data, key);
        if (e == null) {
            return null;
        }
        return Base64.encodeToString(e, Base64.NO_WRAP);
    }

    /**
     * Decrypts data; the key is padded or truncated to 16 bytes
     */
    private static byte[] decrypt(byte[] data, byte[] key) {
        if (data.length == 0) {
            return data;
        }
        // Ciphertext is packed without adding a length, and the last decrypted word trims the
        // result; toBytes gives null when that word is out of range, as with a wrong key.
        return toBytes(decrypt(toWords(data, false), toWords(padKey(key), false)), true);
    }

    /**
     * Encrypted data is decoded using Base64 in UTF-8 encoding and decrypted
     */
    private static byte[] decrypt(String data, String key) {
        return decrypt(Base64.decode(data, Base64.DEFAULT), key);
    }

    private static byte[] decrypt(String data, byte[] key) {
        return decrypt(Base64.decode(data, Base64.DEFAULT), key);
    }

    private static byte[] decrypt(byte[] data, String key) {
        try {
            return decrypt(data, key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns null when the decrypted length word fails the check in toBytes. Malformed Base64
     * makes Base64.decode throw IllegalArgumentException, which is not caught here.
     */
    public static final String decryptToString(String data, String key) {
        try {
            byte[] byteDecrypt = decrypt(data, key);
            if (byteDecrypt == null) {
                return null;
            }
            return new String(byteDecrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String decryptToString(String data, byte[] key) {
        try {
            byte[] byteDecrypt = decrypt(data, key);
            if (byteDecrypt == null) {
                return null;
            }
            return new String(byteDecrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String decryptToString(byte[] data, String key) {
        try {
            byte[] byteDecrypt = decrypt(data, key);
            if (byteDecrypt == null) {
                return null;
            }
            return new String(byteDecrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String decryptToString(byte[] data, byte[] key) {
        try {
            byte[] decrypt = decrypt(data, key);
            if (decrypt == null) {
                return null;
            }
            return new String(decrypt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Arrays of fewer than two words are returned unchanged.
     */
    private static int[] encrypt(int[] v, int[] k) {
        int z, y, sum, e;
        int p;
        int q;

        int n;
        if ((n = v.length - 1) > 0) {
            // Fewer rounds for longer blocks: 2 words give 6 + 52/2 = 32 rounds and 3 words give 6
            // + 17 = 23; decrypt derives the same count from the same word count.
            q = 6 + 52 / (n + 1);
            // z starts as the last word, so v[0] is mixed with its wrapped-around neighbour.
            z = v[n];
            sum = 0;

            while (q-- > 0) {
                sum += DELTA;
                e = sum >>> 2 & 3;

                for (p = 0; p < n; ++p) {
                    y = v[p + 1];
                    // Each word is updated from its next neighbour, still unchanged this round,
                    // and its previous one, already updated.
                    z = v[p] += mix(sum, y, z, p, e, k);
                }

                y = v[0];
                // p equals n after the loop, and v[0] here already holds this round's value.
                z = v[n] += mix(sum, y, z, p, e, k);
            }

        }
        return v;
    }

    /**
     * Undoes encrypt by walking the words and sums in reverse. z and y swap roles, so mix receives
     * them swapped and sees the same neighbours as encryption.
     */
    private static int[] decrypt(int[] v, int[] k) {
        int z, y, sum, e;
        int q, p;

        int n;
        if ((n = v.length - 1) > 0) {
            q = 6 + 52 / (n + 1);
            z = v[0];
            // The product wraps exactly as encrypt's repeated additions did, so q subtractions
            // bring sum back to 0 and end the loop.
            sum = q * DELTA;
            while (sum != 0) {
                e = sum >>> 2 & 3;
                for (p = n; p > 0; p--) {
                    y = v[p - 1];
                    z = v[p] -= mix(sum, z, y, p, e, k);
                }

                y = v[n];
                // p is 0 after the loop, which matches the key index encrypt used for v[0].
                z = v[0] -= mix(sum, z, y, p, e, k);
                sum -= DELTA;
            }

        }
        return v;
    }

    /**
     * Pads or truncates the key to 16 bytes
     */
    private static byte[] padKey(byte[] b) {
        // A 16-byte key comes back as the same array. A shorter key is copied into a zero-filled
        // array, so 5 bytes fill indexes 0 to 4; a longer key keeps only its first 16 bytes.
        if (b.length == 16) {
            return b;
        }
        byte[] tmp = new byte[16];
        if (b.length < 16) {
            System.arraycopy(b, 0, tmp, 0, b.length);
        } else {
            System.arraycopy(b, 0, tmp, 0, 16);
        }
        return tmp;
    }

    /**
     * Converts a byte array to an integer array
     * <p/>
     * includeLength：是否将数据长度也转化为字节
     */
    private static int[] toWords(byte[] b, boolean includeLength) {
        int aLen = b.length >>> 2;
        // Rounds up to whole words: 5 bytes need 2 words, and so do 8.
        aLen = aLen + (((b.length & 3) == 0) ? 0 : 1);

        int[] words;
        if (includeLength) {
            words = new int[aLen + 1];
            // For 5 bytes this gives 3 words, with words[2] = 5.
            words[aLen] = b.length;
        } else {
            words = new int[aLen];
        }

        for (int i = 0, l = b.length; i < l; ++i) {
            // Byte i goes into word i/4 at a shift of 8 * (i % 4), so byte 5 lands in bits 8 to 15
            // of word 1.
            words[i >>> 2] |= (b[i] & 0xFF) << ((i & 3) << 3);
        }
        return words;
    }

    /**
     * Converts the integer array to a byte array
     */
    private static byte[] toBytes(int[] words, boolean includeLength) {
        int aLen = words.length << 2;
        if (includeLength) {
            int n = words[words.length - 1];
            aLen -= 4;
            // The length must lie within the last 4 payload bytes: 3 words give a payload of 8, so
            // only 5 to 8 pass.
            if (n < aLen - 3 || n > aLen) {
                return null;
            }
            aLen = n;
        }

        byte[] arr = new byte[aLen];
        for (int i = 0; i < aLen; ++i) {
            // The cast keeps the low 8 bits of the shifted word, reversing the packing.
            arr[i] = (byte) (words[i >>> 2] >>> ((i & 3) << 3));
        }
        return arr;
    }
}
