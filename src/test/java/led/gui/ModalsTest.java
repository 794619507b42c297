/*
 * Starts a program that opens modals, alerts and a waiting alert, and answers them through their
 * buttons. clickDialogButton presses a button on the latest dialog and then runs the main looper,
 * so the dismissal and the program's handler have happened before the caller checks them. The
 * cancel button text set by one program is shared process-wide, so an @After step puts it back
 * after every test. This keeps the first test's "Cancel" check from depending on which test ran
 * before it.
 */
package led.gui;

import static led.gui.Screen.click;
import static led.gui.Screen.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import led.android.LedApp;
import led.android.clubsaul.ClubSaulActivity;

/** Modals and alerts. */
@RunWith(RobolectricTestRunner.class)
public class ModalsTest {

    private static AlertDialog clickDialogButton(int which) {
        // Only the newest dialog is reachable here, so each call must come right after the click
        // that opens the dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned even after dismissal, so its message can still be read.
        return dialog;
    }

    @Test
    public void showsAndDismissesAModalAndRunsTheChosenAlertAction() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j29.led");
        View root = app.get().getWindow().getDecorView();
        assertTrue(shown(root).contains("Home page"));
        click(root, "Open");
        // The modal page replaces the home page on screen instead of stacking over it, so only one
        // of the two texts shows.
        assertTrue(shown(root).contains("Modal page"));
        assertFalse(shown(root).contains("Home page"));
        click(root, "Close");
        assertTrue(shown(root).contains("Home page"));
        assertFalse(shown(root).contains("Modal page"));

        click(root, "Ask");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Question", shadowOf(dialog).getTitle().toString());
        assertEquals("Go on?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The neutral "Later" button both dismisses the alert and sets "answer" to "later".
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(dialog.isShowing());
        assertEquals("later", LedApp.appVariable("answer"));

        click(root, "Directions");
        dialog = clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        // The message is compared with its trailing space, so it has to match exactly.
        assertEquals("Navigate with: ", shadowOf(dialog).getMessage().toString());
        // The neutral choice starts a maps navigation view with the destination's coordinates in
        // the daddr parameter.
        Intent maps = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=32.0853,34.7818&navigate=yes", maps.getDataString());
    }

    @Test
    public void aWaitingAlertShowsProgressUntilDismissedAndTheCancelTextCanBeChanged() {
        ActivityController<ClubSaulActivity> app = LedApp.start("j29.led");
        View root = app.get().getWindow().getDecorView();
        click(root, "Load");
        ProgressDialog waiting = (ProgressDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Please wait", shadowOf(waiting).getTitle().toString());
        // The waiting alert is a ProgressDialog showing the program's progress value of 42.
        assertEquals(42, waiting.getProgress());

        // Loaded closes the waiting alert and opens an alert whose cancel button reads the changed
        // text "Not now".
        click(root, "Loaded");
        assertFalse(waiting.isShowing());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Not now", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ask.isShowing());
        // The negative button runs no answer action, so the variable stays unset and reads null.
        assertNull(LedApp.appVariable("answer"));
    }

    /** The cancel text is shared by all alerts of the process. */
    @After
    public void restoreCancelText() {
        // Resetting after every test gives the next test the default "Cancel" text, whatever order
        // the tests run in.
        Alert.setCancelButtonText("Cancel");
    }
}
