package vdo.player.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.crash.ViewIds;
import testing.Loopers;
import testing.StandInRule;

/** The about and feedback dialogs the control view's settings open. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aboutShowsTheVersionAndFeedbackIsPostedToTheReportServer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        Dialog about = PlayerUtils.INSTANCE.showAboutDialog(activity);
        // The expected text is the fixed version string and must follow it when it changes.
        assertEquals("1.28.6", ((TextView) about.findViewById(ViewIds.playerVersionText)).getText().toString());

        // The report below must carry the third argument as playbackInfo.
        AlertDialog feedback = (AlertDialog) PlayerUtils.INSTANCE.showFeedbackDialog(activity, "otp-1", "info-1");
        EditText text = findEditText(feedback.getWindow().getDecorView());
        text.setText("the picture stutters");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report is posted after the click returns, so the loop idles until the server has
        // one.
        Loopers.idleUntil(() -> !standIn.server().reports.isEmpty());

        JSONObject report = new JSONObject(standIn.server().reports.get(0));
        assertEquals("info-1", report.getString("playbackInfo"));
        assertEquals("the picture stutters", report.getJSONObject("app").getString("feedback"));
    }

    /** The feedback text field (the resolution picker holds an EditText of its own). */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first, and the first match wins; NumberPicker is not entered, so its inner
        // EditText is never returned.
        if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null if the subtree has none; the caller's setText then throws NullPointerException.
        return null;
    }
}
