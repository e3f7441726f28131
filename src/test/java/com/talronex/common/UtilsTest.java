/*
 * Tests three helpers: the three-button question dialog of MessageUtils, screenshots taken by
 * ScreenUtils, and its sp conversions under a changed font scale. The dialog test runs the
 * question on a thread with its own looper, because the dialog blocks in a nested loop until it is
 * answered.
 */
package com.talronex.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.talronex.common.utils.MessageUtils;
import com.talronex.common.utils.ScreenUtils;
import com.talronex.emsmaster.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(AppTestRunner.class)
public class UtilsTest {

    @Test
    public void yesCancelNoDialogOffersCancel() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the lambda pass its result out, since a local variable it uses
        // cannot be assigned.
        int[] result = {0};
        // The dialog waits in a nested loop, so it is asked on a thread with its own looper (as DevicePlayer does).
        Thread asker = new Thread(() -> {
            Looper.prepare();
            // The answer is posted before the dialog opens, so it runs once the dialog's nested
            // loop starts taking messages from this looper.
            new Handler(Looper.myLooper()).post(() -> {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // If the cancel button is hidden in this layout, the negative button is tapped
                // instead.
                Button cancel = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                (cancel.getVisibility() == View.VISIBLE ? cancel : dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
            });
            result[0] = MessageUtils.showDialogWithMode(activity, "?", "", MessageUtils.DialogMode.MODE_YES_CANCEL_NO);
        });
        asker.start();
        // If the dialog is never answered, the join gives up after 5 s, result stays 0 and the
        // assert below fails.
        asker.join(5000);
        assertEquals(MessageUtils.DialogResult.CANCEL, result[0]);
    }

    @Test
    public void screenshotIsSavedOnlyFromADrawnWindow() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots");
        // Before its first layout the window has no size, so no drawing cache can be built.
        ScreenUtils.takeScreenshot(Robolectric.buildActivity(AppCompatActivity.class).create().get());
        // The folder may not exist yet if nothing was ever saved.
        assertEquals(0, dir.exists() ? dir.list().length : 0);
        ScreenUtils.takeScreenshot(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // setup() runs the activity to its resumed, laid-out state, so exactly one file must now
        // be there.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void spFollowsTheUserFontScale() {
        RuntimeEnvironment.setFontScale(1.5f);
        Context context = RuntimeEnvironment.getApplication();
        float density = context.getResources().getDisplayMetrics().density;
        // With density d, 20 sp becomes round(20 × d × 1.5); at a density of 1 that is 30 px.
        assertEquals(Math.round(20 * density * 1.5f), ScreenUtils.spToPx(context, 20));
        // The reverse conversion must give back the 20 sp.
        assertEquals(20, ScreenUtils.pxToSp(context, 20 * density * 1.5f));
    }
}
