/*
 * Checks how ConfirmDialog maps DialogParams onto its layout. A full set of params must show the
 * title, the message and both buttons and route clicks to the listeners. Empty params must hide
 * the title and the button row.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.R;
import cn.m4399.operate.support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private Activity activity;
    /**
     * Click log shared by every listener from record(), in click order.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        Sdk.init(new Sdk.Options(RuntimeEnvironment.getApplication()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Logs the listener's name with the button constant it was given, so one entry shows both
     * which listener ran and which slot it sat in.
     */
    private DialogInterface.OnClickListener record(final String name) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(name + which);
            }
        };
    }

    private String text(ConfirmDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTitleMessageAndButtonsAndCallsListeners() {
        // The positive text is a literal string, while the negative text comes from a string
        // resource, which resolves to "Cancel".
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogParams()
                .setTitle("Upgrade")
                .setPositiveButton("Later", record("positive"))
                .setNegativeButton(R.string.m4399_action_cancel, record("negative")), "New version");
        dialog.show();

        assertEquals("Upgrade", text(dialog, R.id.m4399_id_tv_dialog_title));
        assertEquals("New version", text(dialog, R.id.m4399_component_tv_message));
        // The positive params fill the left (negative) slot and vice versa.
        assertEquals("Later", text(dialog, R.id.m4399_id_tv_negative));
        assertEquals("Cancel", text(dialog, R.id.m4399_id_tv_positive));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.m4399_id_dialog_actions_container).getVisibility());

        // The left slot is clicked first, so the positive listener is logged first.
        dialog.findViewById(R.id.m4399_id_tv_negative).performClick();
        dialog.findViewById(R.id.m4399_id_tv_positive).performClick();
        // Because the slots are swapped, the positive listener receives BUTTON_NEGATIVE and the
        // negative listener receives BUTTON_POSITIVE.
        assertEquals("[positive" + DialogInterface.BUTTON_NEGATIVE + ", negative"
                + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
    }

    @Test
    public void withoutTitleOrButtonsHidesThem() {
        // No title, no buttons and an empty message.
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.DialogParams(), "");
        dialog.show();

        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_id_tv_dialog_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.m4399_id_dialog_actions_container).getVisibility());
        // The button and message views are absent from the layout here, not merely hidden, so
        // findViewById returns null.
        assertNull(dialog.findViewById(R.id.m4399_id_tv_positive));
        assertNull(dialog.findViewById(R.id.m4399_component_tv_message));
    }
}
