/*
 * Computes an MD5 digest of a fixed string and prints it as lowercase hexadecimal from a
 * command-line entry point.
 */
package com.zallalio.ttn.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {

    public static void main(String[] args) {
        String s = md5("SecretKey20111013000");
        System.out.println(s);
    }

    private static String md5(String s)  {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input can hash differently
            // across platforms.
            m.update(s.getBytes());
            byte[] bytes = m.digest();
            StringBuffer s2 = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF maps a negative byte into 0 to 255, so each byte gives exactly
                // two hex digits, e.g. -1 becomes ff.
                s2.append(String.format("%02x", bytes[i] & 0xFF));
            }
            return s2.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }


}
