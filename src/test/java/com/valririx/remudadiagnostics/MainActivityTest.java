/*
 * Robolectric tests of MainActivity's results screen with no USB device attached, plus the helpers
 * lines and colorOf that AmplifierTest also uses. Both helpers read the child TextViews of
 * usb_test_results in order, so a line's list index is its child index. The tests check the prompt
 * shown at start, the exact lines of a run when no device is attached and that a second run gives
 * the same list, and that the email button sends every line and finishes the activity.
 */
package com.valririx.remudadiagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The results list as shown, one entry a line. */
    static List<String> lines(MainActivity activity) {
        LinearLayout results = activity.findViewById(R.id.usb_test_results);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            // Every child must be a TextView, or the cast throws.
            lines.add(((TextView) results.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    /** The colour of the first line that reads text. */
    static int colorOf(MainActivity activity, String text) {
        LinearLayout results = activity.findViewById(R.id.usb_test_results);
        // indexOf returns the first matching line, so for duplicated text the colour of its first
        // occurrence is returned. A missing line fails with the text as its message.
        int line = lines(activity).indexOf(text);
        assertTrue(text, line >= 0);
        return ((TextView) results.getChildAt(line)).getCurrentTextColor();
    }

    @Test
    public void startShowsRunTestAndPrompt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Run Test", ((Button) activity.findViewById(R.id.test_system)).getText().toString());
        // Before any run, the list holds only the prompt.
        assertEquals(Arrays.asList("- Tap on RUN TEST -"), lines(activity));
        assertEquals(activity.getColor(R.color.colorFail), colorOf(activity, "- Tap on RUN TEST -"));
    }

    @Test
    public void runTestWithoutUsbDeviceListsFactsAndEnds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button run = activity.findViewById(R.id.test_system);
        // The build fields are read at run time, so the list matches whatever device Robolectric
        // reports.
        List<String> expected = Arrays.asList(
                "- Test started.",
                "- App version: 1.0",
                "- App build: 1",
                "- Android SDK level: 35",
                "- Device Manufacturer: " + Build.MANUFACTURER,
                "- Device Brand: " + Build.BRAND,
                "- Device Model: " + Build.MODEL,
                "- Created USB manager",
                "- Obtained USB device list.",
                "- No USB device(s) are attached!",
                "- Releasing USB resources...",
                "- Unregistering USB event receiver.",
                "- Test complete.");

        run.performClick();
        assertEquals("Re-run Test", run.getText().toString());
        assertEquals(expected, lines(activity));
        // Lines that report a failure show in the fail colour, and facts show in the pass colour.
        assertEquals(activity.getColor(R.color.colorFail), colorOf(activity, "- No USB device(s) are attached!"));
        assertEquals(activity.getColor(R.color.colorPass), colorOf(activity, "- App build: 1"));

        run.performClick();
        // A second run gives the same list again, so the list is cleared for each run rather than
        // added to.
        assertEquals(expected, lines(activity));
    }

    @Test
    public void emailButtonSendsEveryLineAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.test_system).performClick();
        // Built as the app is expected to build it: each line followed by "\n\r". For lines a and
        // b, the text is "a\n\rb\n\r".
        String report = String.join("\n\r", lines(activity)) + "\n\r";

        activity.findViewById(R.id.fab).performClick();
        // Runs the posted work, so the Snackbar is in the view tree when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull(snackbar);
        assertEquals("Emailing test results to support@diagnostics.example", snackbar.getText().toString());
        // The started activity is a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@diagnostics.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Remuda Diagnostics", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(report, email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }
}
