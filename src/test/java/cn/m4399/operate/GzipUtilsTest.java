/*
 * Checks that GzipUtils.compress and decompress round-trip a repetitive 10,000-byte buffer. It
 * also checks that decompress throws IOException on plain bytes that lack the gzip header.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GzipUtilsTest {

    @Test
    public void roundTrips() throws Exception {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 7);
        }
        assertArrayEquals(data, GzipUtils.decompress(GzipUtils.compress(data)));
    }

    @Test(expected = IOException.class)
    public void rejectsDataThatIsNotGzip() throws Exception {
        GzipUtils.decompress("plain".getBytes());
    }
}
