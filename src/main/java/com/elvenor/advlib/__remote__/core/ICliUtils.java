package com.elvenor.advlib.__remote__.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ICliUtils {

    public static final class ColorPad {
        // 浅灰
        public static final int COLOR_LIGHT_DEPRESSION = 0xffeeeeee;
    }

    /** "app.apk", 1 -> "app(1).apk" **/
    public static String alternative_filename(String filename, int count) {
        int dot = filename.lastIndexOf('.');
        // No dot, or only a leading one as in ".hidden", puts the count at the end: ".hidden", 2
        // -> ".hidden(2)".
        if (dot <= 0) return filename + "(" + count + ")";
        return filename.substring(0, dot) + "(" + count + ")" + filename.substring(dot);
    }

    /** MD5 of length bytes from start (-1: to the end), 32 lowercase hex digits **/
    public static String streamMD5(InputStream istream, long start, long length) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        while (start > 0 && istream.read() > -1) --start;
        byte[] buf = new byte[4096];
        int read;
        // Each read is capped at what is left of length, so no byte past the range is hashed. A
        // negative length reads to the end.
        while (length != 0 && (read = istream.read(buf, 0, length < 0 || length > buf.length ? buf.length : (int) length)) > -1) {
            md.update(buf, 0, read);
            if (length > 0) length -= read;
        }
        // %032x zero-pads, because BigInteger drops leading zero bytes of the digest.
        return String.format("%032x", new BigInteger(1, md.digest()));
    }
}
