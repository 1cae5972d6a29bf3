/*
 * Shows an AppDialog built from AbsDialog.Builder on a plain activity and checks that it is
 * displayed: title, message, a negative button labelled from a string resource id, and a positive
 * button from literal text. It also checks that a click on the positive button reaches its
 * listener with BUTTON_POSITIVE, and that the dialog stops showing once the listener dismisses it.
 */
package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {

    /**
     * Looks the view up by resource name; the cast is inferred from the return type.
     */
    private static TextView view(Dialog dialog, String id) {
        return dialog.findViewById(ResUtils.getIdRes(id));
    }

    @Test
    public void builderTitleMessageAndButtonsShowAndClick() {
        new Support.Options(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        new AppDialog(activity, new AbsDialog.Builder()
                .setTitle("Update")
                .setMessage("A new version is out")
                .setNegativeButton(ResUtils.getStringId("m4399_ope_nav_close"), null)
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records which button fired so the test can check it was BUTTON_POSITIVE.
                        clicks.add(which);
                        dialog.dismiss();
                    }
                })).show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", view(dialog, "m4399_id_tv_dialog_title").getText().toString());
        assertEquals("A new version is out", view(dialog, "m4399_id_tv_message").getText().toString());
        assertEquals("Close", view(dialog, "m4399_id_tv_negative").getText().toString());
        TextView positive = view(dialog, "m4399_id_tv_positive");
        assertEquals(View.VISIBLE, positive.getVisibility());

        positive.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        // The dialog is closed after the click, which the listener's dismiss call brings about.
        assertTrue(!dialog.isShowing());
    }
}
