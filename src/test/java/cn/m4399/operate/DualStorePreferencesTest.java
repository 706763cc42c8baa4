/*
 * Tests DualStorePreferences, which keeps a mirror of app preferences in XmlPrefs files on
 * external storage, and the XML reader behind that mirror. setUp marks external storage as mounted
 * so the mirror directory under it can be written. The first test writes a value and checks the
 * mirror. It then wipes the app's own SharedPreferences and shows a later construction refilling
 * them. The second test damages mirror files to show recovery from the backup and an empty result
 * for malformed XML.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DualStorePreferencesTest {
    private Context ctx;
    private String dir;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = new File(Environment.getExternalStorageDirectory(), "m4399").getPath();
    }

    @Test
    public void valueIsMirroredAndRestoredFromTheMirror() {
        DualStorePreferences prefs = new DualStorePreferences(ctx, "m4399", "ids", true, false);
        prefs.putString("uid", "42");
        assertTrue(prefs.commit());
        assertEquals("42", new XmlPrefs(dir).getPreferences("ids", 0).getString("uid", null));

        // next launch stamps the mirror; then the internal copy is lost and the newer mirror fills it
        new DualStorePreferences(ctx, "m4399", "ids", true, false);
        ctx.getSharedPreferences("ids", Context.MODE_PRIVATE).edit().clear().commit();
        // Constructing the object again is what restores the lost value; no read call on it is
        // needed.
        new DualStorePreferences(ctx, "m4399", "ids", true, false);
        assertEquals("42", ctx.getSharedPreferences("ids", Context.MODE_PRIVATE).getString("uid", null));
    }

    @Test
    public void unfinishedWriteFallsBackToBackupAndBadXmlToEmpty() throws Exception {
        FilePreferences store = new XmlPrefs(dir).getPreferences("cfg", 0);
        store.edit().putString("k", "v").putLong("t", 7L).commit();
        File file = new File(dir, "cfg.xml");
        // Moving the good file to the .bak name and writing a truncated main file imitates a write
        // cut short; the reader must fall back to the backup.
        assertTrue(file.renameTo(new File(dir, "cfg.xml.bak")));
        write(file, "<map><string name=\"k\">partial");
        FilePreferences reopened = new XmlPrefs(dir).getPreferences("cfg", 0);
        assertEquals("v", reopened.getString("k", null));
        // The long comes back as a long, so typed values survive the XML round trip.
        assertEquals(7L, reopened.getLong("t", 0));

        write(new File(dir, "bad.xml"), "<map><string name=\"k\">x</strin");
        // An unfinished end tag makes the whole file unreadable, giving an empty map rather than
        // partial entries or an exception.
        assertTrue(new XmlPrefs(dir).getPreferences("bad", 0).getAll().isEmpty());
    }

    private static void write(File f, String s) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(s.getBytes("UTF-8"));
        out.close();
    }
}
