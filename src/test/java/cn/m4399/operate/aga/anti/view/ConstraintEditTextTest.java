/*
 * Checks that a ConstraintEditText refuses input its rule rejects, whether the text is committed
 * through an input connection or pasted from the clipboard. In both cases the field is expected to
 * keep its old content and to toast the rule's message. setUp initialises the Sdk, builds a real
 * activity to host the view and installs a rule allowing at most four characters in all. Each test
 * then feeds input through a different path.
 */
package cn.m4399.operate.aga.anti.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.operate.support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConstraintEditTextTest {
    private ConstraintEditText edit;

    @Before
    public void setUp() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        edit = new ConstraintEditText(activity, null);
        edit.setConstraints(new ConstraintRule() {
            @Override
            protected String getErrorMessage(Editable current, int cursor, String incoming) {
                // The rule returns a message to refuse and null to accept, and it judges by the
                // current length plus the incoming length. With "abc" present, "de" gives 3 + 2 =
                // 5 and is refused, while "d" gives 4 and passes.
                return current.length() + incoming.length() > 4 ? "At most 4" : null;
            }
        });
    }

    @Test
    public void committedTextPastTheRuleIsRefused() {
        InputConnection connection = edit.onCreateInputConnection(new EditorInfo());
        assertTrue(connection.commitText("abc", 1));

        // A refused commit makes commitText return false, and the text already in the field stays
        // as it was.
        assertFalse(connection.commitText("de", 1));
        assertEquals("abc", edit.getText().toString());
        assertEquals("At most 4", ShadowToast.getTextOfLatestToast());

        assertTrue(connection.commitText("d", 1));
        assertEquals("abcd", edit.getText().toString());
    }

    @Test
    public void pastedTextPastTheRuleIsRefused() {
        edit.setText("abc");
        edit.setSelection(3);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Pasting "xy" after "abc" would make 5 characters, one over the rule's limit.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "xy"));

        // The paste action still reports the menu item as handled, even though the text itself is
        // refused.
        assertTrue(edit.onTextContextMenuItem(android.R.id.paste));
        assertEquals("abc", edit.getText().toString());
        assertEquals("At most 4", ShadowToast.getTextOfLatestToast());
    }
}
