/*
 * Computes hex MD5 and decimal CRC32 text over the first length bytes of an array, returning an
 * empty string instead of throwing on failure.
 */
package com.elnenex.download;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public final class HashUtils {

    /**
     * A null or empty array gives ""; so does any error, such as a length beyond the array.
     */
    public static String md5(byte[] content, int length) {
        try {
            if (content == null || content.length == 0) {
                return "";
            } else {
                return computeMd5(content, length);
            }
        } catch (Throwable ignore) {

        }
        return "";
    }

    /**
     * An empty array gives ""; CRC32.getValue is unsigned, so the text is a decimal from 0 to
     * 4294967295.
     */
    public static String crc32(byte[] content, int length) {
        if (content.length == 0) {
            return "";
        }
        try {
            CRC32 c = new CRC32();
            c.update(content, 0, length);
            return Long.toString(c.getValue());
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String computeMd5(final byte[] in, final int length) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(in, 0, length);
            final byte[] digests = md.digest();
            if (digests == null || digests.length == 0) {
                return "";
            } else {
                // Each byte becomes two hex digits, zero-padded, so 0x0a gives "0a" and a 16-byte
                // digest gives 32 characters.
                final StringBuilder builder = new StringBuilder(digests.length * 2);
                for (int i = 0; i < digests.length; ++i) {
                    final String hex = Integer.toHexString(0xFF & digests[i]);
                    if (hex.length() == 1) {
                        builder.append('0');
                    }
                    builder.append(hex);
                }
                return builder.toString().toLowerCase();
            }
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }
}
