/*
 * Drives MainActivity under Robolectric with StandInAmp registered on the shadow UsbManager, taps
 * Run Test and checks the lines that the run adds to the results list. Each test attaches one
 * device with a vendor id, a product id and a permission state. It then advances the main looper
 * with StandInAmp.pass, so the app's timeouts fire and its poller thread has real time to take
 * each queued reply. Lines and colours are read through MainActivityTest.lines and colorOf, mostly
 * with assertInOrder. The last test drives USBDevice directly, in async and then sync mode.
 */
package com.valririx.remudadiagnostics;

import static com.valririx.remudadiagnostics.MainActivityTest.colorOf;
import static com.valririx.remudadiagnostics.MainActivityTest.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valririx.remudadiagnostics.amp.StandInAmp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's runs with the amplifier stand-in (stubs/) plugged in. */
@RunWith(RobolectricTestRunner.class)
public class AmplifierTest {
    /**
     * Sixteen seconds runs the clock past the app's 15 s run timeout, so a run has ended, by
     * completing or by timing out, before its lines are read.
     */
    private static final Duration PAST_TIMEOUT = Duration.ofSeconds(16);
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so the fragment and its Run
        // Test button exist before a test clicks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Attaches with permission already granted, so the run connects without asking. attach removes
     * any amp attached before, which lets unsupportedAmplifiersAreNamed call this twice in one
     * test.
     */
    private List<String> run(int vendorId, int productId) throws InterruptedException {
        StandInAmp.attach(vendorId, productId, true);
        activity.findViewById(R.id.test_system).performClick();
        StandInAmp.pass(PAST_TIMEOUT);
        return lines(activity);
    }

    /** Plugs in a Mustang that the app has no permission for and taps Run Test. */
    private StandInAmp askedForPermission() throws InterruptedException {
        // Without permission, the run asks for it, and the Manager shadow keeps the PendingIntent
        // for answerPermission. One second is enough for the request but well short of the
        // timeout, so the run is still waiting when the test answers.
        StandInAmp amp = StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, false);
        activity.findViewById(R.id.test_system).performClick();
        StandInAmp.pass(Duration.ofSeconds(1));
        return amp;
    }

    /** Fails unless each line stands in the list, in this order. */
    private void assertInOrder(List<String> lines, String... expected) {
        // Index just past the previous match; each expected line is searched only from there. For
        // lines [a, b, a, c] and expected a, c: a is found at 0 and from becomes 1, then c is at
        // offset 2 of [b, a, c] and from becomes 4. A line expected twice must appear twice.
        int from = 0;
        for (String line : expected) {
            int at = lines.subList(from, lines.size()).indexOf(line);
            assertTrue(line + " in order in " + lines, at >= 0);
            from += at + 1;
        }
    }

    private static long hexRows(List<String> lines) {
        // Counts hex dump rows, such as the preset row expected below: "- ", four digits, then a
        // colon. The other log lines never match this pattern.
        return lines.stream().filter(l -> l.matches("- \\d{4}:.*")).count();
    }

    @Test
    public void mustangReportsModelFirmwareAndPresets() throws InterruptedException {
        StandInAmp amp = StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, true);
        // These replace StandInAmp's defaults of 2, 4 and its own text, so the status reply
        // carries them and the firmware line reads 1.9.
        amp.firmwareMajor = 1;
        amp.firmwareMinor = 9;
        amp.firmwareText = "2026-12-17";
        activity.findViewById(R.id.test_system).performClick();
        StandInAmp.pass(PAST_TIMEOUT);
        List<String> lines = lines(activity);

        // The preset row is the dump of the first preset reply: hex bytes, then the same bytes as
        // text, with dots for the zero bytes that pad each reply to 64.
        assertInOrder(lines, "- Connected", "- Sending wakeup...", "- Requesting Mustang Status...",
                "- Amplifier Model:Mustang I or II", "- Firmware Date:1.9 - 2026-12-17",
                "- Requesting Mustang Presets...", "- 0002:50 72 65 73 65 74 20 31 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00  - Preset 1........................",
                "- Received end-of-load packet", "- Releasing USB resources...", "- Test complete.");
        // wakeup, status, three presets and the end: two rows each
        assertEquals(12, hexRows(lines));
        // The end-of-load line shows in the pass colour.
        assertEquals(activity.getColor(R.color.colorPass), colorOf(activity, "- Received end-of-load packet"));
    }

    @Test
    public void superChampIsResetThenLoaded() throws InterruptedException {
        // For this model the app sends a reset before the wakeup. StandInAmp gives no reply to it,
        // and the firmware line shows StandInAmp's default values.
        List<String> lines = run(USBDevice.fender_vid, USBDevice.model_superchamp_x2);

        assertInOrder(lines, "- Connected", "- Sending Super Champ X2 reset...", "- Sending wakeup...",
                "- Amplifier Model:Super Champ X2", "- Firmware Date:2.4 - Stand-in amp",
                "- Received end-of-load packet", "- Test complete.");
        // This model is never sent the Mustang status request, yet its row count matches the
        // Mustang run, because the reset adds no reply.
        assertFalse(lines.contains("- Requesting Mustang Status..."));
        assertEquals(12, hexRows(lines));
    }

    @Test
    public void unsupportedAmplifiersAreNamed() throws InterruptedException {
        // A known but unsupported model still connects and is woken, then is named as unsupported
        // in the fail colour.
        List<String> lines = run(USBDevice.fender_vid, USBDevice.model_bronco_40);
        assertInOrder(lines, "- Connected", "- Sending wakeup...", "- Bronco 40 is not supported.", "- Test complete.");
        assertEquals(activity.getColor(R.color.colorFail), colorOf(activity, "- Bronco 40 is not supported."));

        // A vendor id outside the supported list never reaches Connected; the run stops at device
        // detection.
        lines = run(0x1234, USBDevice.model_mustang_I_II);
        assertInOrder(lines, "- Checking attached USB device(s)",
                "- No supported USB device/amplifier was detected!", "- Test complete.");
        assertFalse(lines.contains("- Connected"));
    }

    @Test
    public void gDec3IsRecognised() throws InterruptedException {
        assertInOrder(run(USBDevice.fender_vid, USBDevice.model_g_dec_3),
                "- Connected", "- G-Dec amplifier is not supported.", "- Test complete.");
    }

    @Test
    public void productIdOf0x63IsUnknown() throws InterruptedException {
        // A product id under the known vendor that the app maps to no model connects and then gets
        // the unknown-model line.
        assertInOrder(run(USBDevice.fender_vid, USBDevice.model_unsupported),
                "- Connected", "- Unknown amplifier model.", "- Test complete.");
    }

    @Test
    public void permissionAskedThenAllowedConnects() throws Exception {
        StandInAmp amp = askedForPermission();
        String ask = "- Requesting USB permission. Please grant permission to proceed. This is normal behavior.";
        // While the request is pending, the ask line is the last one shown, in the fail colour.
        assertEquals(ask, lines(activity).get(lines(activity).size() - 1));
        assertEquals(activity.getColor(R.color.colorFail), colorOf(activity, ask));

        // Grants permission in the shadow manager and then sends the kept PendingIntent with
        // EXTRA_PERMISSION_GRANTED, as the system dialog's answer would.
        amp.answerPermission(true);
        StandInAmp.pass(PAST_TIMEOUT);
        assertInOrder(lines(activity), ask, "- Received USB_PERMISSION for device.", "- Connected",
                "- Received end-of-load packet", "- Test complete.");
    }

    @Test
    public void permissionDeniedLeavesTheAmpAlone() throws Exception {
        StandInAmp amp = askedForPermission();

        amp.answerPermission(false);
        StandInAmp.pass(PAST_TIMEOUT);
        List<String> lines = lines(activity);
        // The denial line ends with the UsbDevice's toString, and the app never opens the device.
        assertEquals("- permission denied for device:" + amp.device, lines.get(lines.size() - 1));
        assertFalse(lines.contains("- Connected"));
    }

    @Test
    public void attachAnnouncedWhileWaitingConnects() throws InterruptedException {
        askedForPermission();
        // While the first request is still unanswered, a permitted amp replaces the first one, and
        // the attach broadcast alone is enough for the run to connect.
        StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, true).announce();
        StandInAmp.pass(PAST_TIMEOUT);
        assertInOrder(lines(activity), "- USB device has just been attached.", "- Connected",
                "- Received end-of-load packet", "- Test complete.");
    }

    @Test
    public void detachDuringRunReleasesTheAmp() throws InterruptedException {
        StandInAmp amp = StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, true);
        activity.findViewById(R.id.test_system).performClick();
        // Three seconds is enough for the presets to load; before marks where the detach lines
        // start.
        StandInAmp.pass(Duration.ofSeconds(3));
        assertTrue(lines(activity).contains("- Received end-of-load packet"));
        int before = lines(activity).size();

        // Sets unplugged, so reads return -1, removes the device from the list and sends the
        // detach broadcast. The expected tail is the whole teardown in exact order, with nothing
        // else between.
        amp.detach();
        StandInAmp.pass(PAST_TIMEOUT);
        List<String> lines = lines(activity);
        assertEquals(Arrays.asList("- USB device was just detached.", "- Releasing USB resources...",
                "- Stopping connection thread.", "- Unregistering USB event receiver.",
                "- Releasing the USB interface.", "- Disconnecting from USB device.", "- Test complete."),
                lines.subList(before, lines.size()));
    }

    @Test
    public void emailDuringRunReleasesTheAmpWithTheScreen() throws InterruptedException {
        // Keeps its own controller, so the test can take the screen through pause, stop and
        // destroy itself.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, true);
        screen.get().findViewById(R.id.test_system).performClick();
        StandInAmp.pass(Duration.ofSeconds(3));
        // Held so that the fragment's device can still be checked after the screen is gone.
        FirstFragment fragment = (FirstFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        screen.get().findViewById(R.id.fab).performClick(); // the email button finishes the screen
        screen.pause().stop().destroy();
        // Destroying the screen must have released the device.
        assertFalse(fragment.mDevice.isReady());
        StandInAmp.pass(PAST_TIMEOUT); // the run's timeout must not reach the screen that is gone
    }

    @Test
    public void usbDeviceReadsReportsWithoutADataListener() throws InterruptedException {
        StandInAmp.attach(USBDevice.fender_vid, USBDevice.model_mustang_I_II, true);
        List<String> status = new ArrayList<>();
        List<byte[]> handed = new ArrayList<>();
        // Built without the fragment: the data callback collects into handed, and the status
        // listener keeps only each message.
        USBDevice device = new USBDevice(activity, null, handed::add, (message, inProgress) -> status.add(message));
        assertTrue(device.connect(USBDevice.SupportedDevices));
        assertTrue(device.isReady());

        // Async with a null data listener on top: the poller queues each report for readReport.
        device.pushAmpIODeviceDataListener(null);
        // With a null listener on top, the data is buffered, so readReport takes the poller's
        // queued reports instead of the callback getting them.
        assertTrue(device.isReadDataBuffered());
        device.writeReport(new byte[]{0x00, (byte) 0xc3}, 2, 1000);
        ByteBuffer wakeup = device.readReport(2000);
        // StandInAmp answers the wakeup with two zero bytes padded to 64, so the whole report is
        // available and its first short is 0.
        assertEquals(64, wakeup.remaining());
        assertEquals(0, wakeup.getShort(0));
        // Only one reply was sent, so a second read waits 100 ms and returns null.
        assertNull(device.readReport(100));

        // Sync: readReport reads the IN endpoint itself.
        assertFalse(device.setAsyncOperation(false));
        Thread.sleep(1100); // the poller's last read runs out
        device.writeReport(new byte[]{0x1a, 0x03}, 2, 1000);
        ByteBuffer version = device.readReport(1000);
        // The status reply begins 0x01, 0x00, then the major and minor firmware numbers, so the
        // first big-endian short is 0x0100.
        assertEquals(0x0100, version.getShort(0));
        // The firmware text starts at offset 4; StandInAmp's default text is 12 bytes long.
        assertEquals("Stand-in amp", Util.bytesToString(version.array(), 4, 12));
        // Both reports went through readReport, so the data callback from the constructor got
        // nothing.
        assertTrue(handed.isEmpty());

        device.disconnect();
        // disconnect ends with the same final status as a full run.
        assertEquals("Test complete.", status.get(status.size() - 1));
        assertFalse(device.isReady());
    }
}
