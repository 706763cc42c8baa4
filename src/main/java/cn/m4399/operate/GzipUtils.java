/*
 * Compresses and decompresses whole byte arrays in memory with the GZIP format. Each method wraps
 * its input in a byte-array stream, copies it through a GZIP stream in 4096-byte chunks and
 * returns the collected output. The two methods are inverses, so decompress(compress(x)) gives
 * back x.
 */
package cn.m4399.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GzipUtils {

    public static byte[] compress(byte[] srcData) throws IOException {
        ByteArrayInputStream bbi = null;
        ByteArrayOutputStream bo = null;
        GZIPOutputStream go = null;

        try {
            bbi = new ByteArrayInputStream(srcData);
            bo = new ByteArrayOutputStream();
            go = new GZIPOutputStream(bo);

            int data;
            byte[] byteArray = new byte[4096];
            // read returns the count actually read, so only that many bytes are written; a
            // 10000-byte input goes through as 4096, 4096 and 1808.
            while ((data = bbi.read(byteArray)) != -1) {
                go.write(byteArray, 0, data);
            }

            go.flush();
            // finish writes the remaining deflated data and the GZIP trailer into bo; taking the
            // bytes before this step would give a truncated stream.
            go.finish();

            return bo.toByteArray();
        } finally {
            if (bbi != null) {
                try {
                    bbi.close();
                } catch (Exception e) {
                }
            }
            if (bo != null) {
                try {
                    bo.close();
                } catch (Exception e) {
                }
            }
            if (go != null) {
                try {
                    go.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static byte[] decompress(byte[] decompressData) throws IOException {
        GZIPInputStream gi = null;
        ByteArrayInputStream bi = null;
        ByteArrayOutputStream bo = null;

        try {
            bi = new ByteArrayInputStream(decompressData);
            // The constructor reads the GZIP header at once, so input that is not GZIP data fails
            // here with an IOException that reaches the caller.
            gi = new GZIPInputStream(bi);
            byte[] tmp = new byte[4096];
            bo = new ByteArrayOutputStream();

            int num;
            while ((num = gi.read(tmp, 0, tmp.length)) != -1) {
                bo.write(tmp, 0, num);
            }

            bo.flush();
            return bo.toByteArray();
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (Exception e) {
                }
            }
            if (gi != null) {
                try {
                    gi.close();
                } catch (Exception e) {
                }
            }
            if (bi != null) {
                try {
                    bi.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
