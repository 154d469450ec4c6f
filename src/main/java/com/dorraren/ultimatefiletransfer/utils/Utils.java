/*
 * Stateless static helpers: big-endian conversions between numbers and byte arrays, MD5 or other
 * digests of byte arrays and files with a hex rendering, readable sizes and times, and formatting
 * of an IPv4 address held in an int.
 */
package com.dorraren.ultimatefiletransfer.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

public class Utils {
    public static final String SERVICE_NAME = "UltimateFileTransfer";

    private static final String TAG = "filetransfer/Utils";

    /**
     * Big-endian, most significant byte first; for example, 258 gives {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)
        };
    }

    /**
     * Inverse of intToByteArray. It reads only the first four bytes, so a shorter array throws
     * ArrayIndexOutOfBoundsException and extra bytes are ignored.
     */
    public static int byteArrayToInt(byte[] b) {
        return (b[3] & 0xFF) + ((b[2] & 0xFF) << 8) + ((b[1] & 0xFF) << 16) + ((b[0] & 0xFF) << 24);
    }

    public static byte[] longToByteArray(long x) {
        // ByteBuffer writes big-endian by default, giving eight bytes in the same order as
        // intToByteArray.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * Folds the bytes most significant first, so it reads the output of longToByteArray. An empty
     * array gives 0, and beyond eight bytes the earliest bytes are shifted out.
     */
    public static long byteArrayToLong(byte[] bytes) {
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) + (bytes[i] & 0xff);
        }
        return result;
    }

    /**
     * Hashes data with MD5 and compares the result to the expected digest. A null expected digest
     * never matches.
     */
    public static boolean digestMatch(byte[] data, byte[] dataDigest) {
        return Arrays.equals(getDigest(data), dataDigest);
    }

    public static boolean isDigestMatch(byte[] messageDigest, byte[] fileDigest) {
        return Arrays.equals(messageDigest, fileDigest);
    }

    public static byte[] getDigest(byte[] data) {
        return getDigest(data, "MD5");
    }

    public static byte[] getDigest(File file) {
        return getDigest(file, "MD5");
    }

    /**
     * Any failure, such as an unknown algorithm name, is logged and rethrown as
     * UnsupportedOperationException, so the method never returns null.
     */
    public static byte[] getDigest(byte[] data, String digestAlgorithm) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            return messageDigest.digest(data);
        } catch (Exception x) {
            Log.e(TAG, x.toString());
        }
        throw new UnsupportedOperationException("MD5 algorithm not available on this device.");
    }

    public static byte[] getDigest(File file, String digestAlgorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
            // Reads the file in 8192-byte chunks, so memory use stays flat for large files. A
            // missing or unreadable file also ends in the UnsupportedOperationException below.
            try (InputStream is = new FileInputStream(file);
                 DigestInputStream dis = new DigestInputStream(is, md)) {
                byte[] buffer = new byte[8192];
                // reading through the stream updates the digest
                while (dis.read(buffer) != -1) {
                }
            }
            return md.digest();
        } catch (Exception x) {
            Log.e(TAG, x.toString());
        }
        throw new UnsupportedOperationException("MD5 algorithm not available on this device.");
    }

    /**
     * Lower-case hex with two characters per byte, padded with a leading zero below 16; for
     * example, {10, 255} gives "0aff".
     */
    public static String getDigestAsString(byte[] msg) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < msg.length; i++) {
            if ((msg[i] & 0xFF) < 16) {
                hexString.append("0" + Integer.toHexString((0xFF & msg[i])));
            } else {
                hexString.append(Integer.toHexString(0xFF & msg[i]));
            }
        }
        return hexString.toString();
    }

    public static final long ONE_KB = 1024;
    public static final long ONE_MB = ONE_KB * ONE_KB;
    public static final long ONE_GB = ONE_KB * ONE_MB;

    /**
     * Uses 1024-based steps and rounds to two decimals; for example, 1536 gives "1.5 KB" and 1023
     * gives "1023 bytes". Negative sizes fall into the bytes case.
     */
    public static String getSizeStr(long byteSize) {
        if (byteSize >= ONE_GB) {
            double doubleRes = ((double)byteSize / (double)ONE_GB);
            return (Math.round(doubleRes * 100.0) / 100.0) + " GB";
        } else if (byteSize >= ONE_MB) {
            double doubleRes = ((double)byteSize / (double)ONE_MB);
            return (Math.round(doubleRes * 100.0) / 100.0) + " MB";
        } else if (byteSize >= ONE_KB) {
            double doubleRes = ((double)byteSize / (double)ONE_KB);
            return (Math.round(doubleRes * 100.0) / 100.0) + " KB";
        } else {
            return byteSize + " bytes";
        }
    }

    public static float millisToSeconds(long millis) {
        // Keeps only the seconds within the current minute: 61500 ms gives 1.5, not 61.5.
        return (float) ((millis / 1000.0) % 60.0);
    }

    public static float nanosToSeconds(long nanoTime) {
        // A float keeps about seven significant digits, so long durations lose sub-second detail.
        return nanoTime / 1e9f;
    }

    public static String intIPv4toString(int address) {
        // lowest byte of the int is the first octet of the address
        byte[] addressBytes = new byte[]{
                (byte) (address & 0x000000FF),
                (byte)((address & 0x0000FF00) >> 8),
                (byte)((address & 0x00FF0000) >> 16),
                (byte)((address & 0xFF000000) >> 24)};
        String readableAddr = "Unknown";
        try {
            InetAddress inetAddress = InetAddress.getByAddress(addressBytes);
            readableAddr = inetAddress.getHostAddress();
        } catch (UnknownHostException x) {
            x.printStackTrace();
        }
        return readableAddr;
    }
}
