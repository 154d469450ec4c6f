/*
 * Checks the Utils helpers: byte-order conversions, size strings, IPv4 formatting and file
 * digests.
 */
package com.dorraren.ultimatefiletransfer.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void conversionsAndDigests() throws Exception {
        // Bytes come out most significant first; 0xF4 needs the byte cast because 244 exceeds 127.
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xF4}, Utils.intToByteArray(0x010203F4));
        // Negative values round-trip, so the sign bit survives both conversions.
        assertEquals(-123456789, Utils.byteArrayToInt(Utils.intToByteArray(-123456789)));
        assertEquals(-5000000001L, Utils.byteArrayToLong(Utils.longToByteArray(-5000000001L)));
        assertEquals("1023 bytes", Utils.getSizeStr(1023));
        assertEquals("1.0 KB", Utils.getSizeStr(Utils.ONE_KB));
        // 3 * ONE_MB / 2 is exactly one and a half megabytes, so one decimal shows.
        assertEquals("1.5 MB", Utils.getSizeStr(3 * Utils.ONE_MB / 2));
        assertEquals("2.25 GB", Utils.getSizeStr(9 * Utils.ONE_GB / 4));
        // The lowest byte prints first: 0xC0 is 192, 0xA8 is 168, then 0 and 1.
        assertEquals("192.168.0.1", Utils.intIPv4toString(0x0100A8C0));

        File file = File.createTempFile("utils", ".txt");
        Files.write(file.toPath(), "abc".getBytes());
        byte[] digest = Utils.getDigest(file);
        // The file is deleted before the asserts, so a failing assert leaves no temporary file
        // behind.
        file.delete();
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.getDigestAsString(digest));
        // digestMatch hashes the raw bytes and compares them with the file's digest.
        assertTrue(Utils.digestMatch("abc".getBytes(), digest));
        assertFalse(Utils.digestMatch("abd".getBytes(), digest));
    }
}
