/*
 * The start: runs the app under Robolectric with the amplifier stand-in plugged in, taps Run Test
 * and prints each line of the results list with the colour it shows in. Kept out of the default
 * test run; `mvn -q test -Dtest=RunApp -Damp=4` starts it (README.md).
 *   -Damp=PID       product id of the stand-in amp (decimal or 0x hex); none: nothing attached
 *   -Dvid=VID       its vendor id, Fender's 0x1ED8 unless given
 *   -Dpermitted=B   whether the app already has USB permission for it, true unless given
 */
package com.valririx.remudadiagnostics.amp;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.valririx.remudadiagnostics.MainActivity;
import com.valririx.remudadiagnostics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String amp = System.getProperty("amp");
        if (amp != null && !amp.isEmpty()) {
            StandInAmp.attach(Integer.decode(System.getProperty("vid", "0x1ED8")), Integer.decode(amp),
                    Boolean.parseBoolean(System.getProperty("permitted", "true")));
        }
        activity.findViewById(R.id.test_system).performClick();
        StandInAmp.pass(Duration.ofSeconds(16)); // past the app's 15 s timeout

        int pass = activity.getColor(R.color.colorPass);
        LinearLayout results = activity.findViewById(R.id.usb_test_results);
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView line = (TextView) results.getChildAt(i);
            String colour = line.getCurrentTextColor() == pass ? "colorPass" : "colorFail";
            System.out.println("[" + colour + "] " + line.getText());
        }
    }
}
