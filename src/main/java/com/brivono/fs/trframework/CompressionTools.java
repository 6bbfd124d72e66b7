package com.brivono.fs.trframework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of the server messages (encryption version 2).
 */
final class CompressionTools {

    private CompressionTools() {
    }

    static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Logger.log(CompressionTools.class, "compress", e);
            return null;
        }
    }

    /**
     * Anything after the GZIP trailer, such as the cipher's zero padding, is ignored.
     *
     * @return the data, or null for null or data that is not GZIP.
     */
    static byte[] decompress(byte[] data) {
        if (data == null) {
            return null;
        }
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.log(CompressionTools.class, "decompress", e);
            return null;
        }
    }
}
