/*
 * Runs a USB diagnostic of an attached amplifier and shows each step as a coloured line in a
 * results list. Tapping the test button calls testUsb, which logs app and phone details and
 * connects a new USBDevice. onConnect then picks a model-specific listener from the product id,
 * pushes this fragment as data listener and schedules the kicker, which sends the wakeup report.
 * Each reply comes in through onReceive, is dumped as hex and passed to the chosen listener, which
 * advances the shared mAmpState and writes the next request. A 15 second timeout then disconnects,
 * and the floating button emails the collected lines.
 */
package com.valririx.remudadiagnostics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.nio.ByteBuffer;

public class FirstFragment extends Fragment implements USBDevice.USBDeviceStatusListener, AmpIODevice.AmpIODeviceDataListener, AmpIODevice.AmpIODeviceStatusListener {

    private static final String TAG = "RX";
    /**
     * Product ids are the values onConnect switches on; model_unsupported (0x63) sits in the
     * supported list too, so a device with that id falls to the default branch, labelled Unknown
     * with loadStateUnk.
     */
    public final int vendor_id = 0x1ed8, fender_vid = 0x1ed8, model_unsupported = 0x63, model_g_dec_3 = 0x2, model_mustang_I_II = 4, model_mustang_III_IV_V = 5,
            model_bronco_40 = 10, model_superchamp_x2 = 14, model_mustang_mini = 16, model_mustang_floor = 18, model_mustang_I_II_v2 = 20,
            model_mustang_III_IV_V_v2 = 22;
    // pairs of vendor id and product id
    public int[] mSupportedDevices = new int[]{fender_vid, model_g_dec_3, fender_vid, model_mustang_I_II, fender_vid, model_mustang_III_IV_V, fender_vid, model_bronco_40,
            fender_vid, model_superchamp_x2, fender_vid, model_mustang_mini, fender_vid,  model_mustang_floor, fender_vid, model_mustang_I_II_v2, fender_vid,
            model_mustang_III_IV_V_v2, fender_vid, model_unsupported};
    // Loading state machine
    static final int AMP_STATE_DISCONNECTED = 0;
    /**
     * The Super Champ listener walks WAKEUP, GETTING_STATUS, CONNECTED; the Mustang listener walks
     * WAKEUP, GETTING_VERSION, CONNECTED; the other listeners jump from WAKEUP straight to
     * CONNECTED.
     */
    static final int AMP_STATE_WAKEUP = 1;
    static final int AMP_STATE_GETTING_VERSION = 2;
    static final int AMP_STATE_GETTING_STATUS = 3;
    static final int AMP_STATE_GETTING_PRESETS = 4;
    static final int AMP_STATE_LOADING_CURRENT = 5;
    static final int AMP_STATE_LOADING_REMAINDER = 6;
    static final int AMP_STATE_CONNECTED = 7;

    /**
     * Volatile because the kicker, the model listeners and onDisconnect all write it; each
     * listener acts only on the states its switch names.
     */
    private volatile int mAmpState = AMP_STATE_DISCONNECTED; // current step of the loading state machine
    private volatile int mAmpStatePacketsReceived = 0;
    String mFirmwareVersion;
    String mAmplifierType;
    AmpIODevice mDevice;
    int mVendorId;
    int mProductId;

    /**
     * Null from view creation until onConnect picks one, so packets arriving before then are only
     * dumped, not interpreted.
     */
    private AmpIODevice.AmpIODeviceDataListener mLocalLoadState; // loading state machine for the connected amplifier model

    /**
     * Numbers the hex dump lines; loadState resets it to 0 at the start of each load.
     */
    private volatile int mPacketsReceived = 0;


    @Override
    public void onDisconnect() {
        // The device is gone, so nothing pending may write to it or disconnect it again.
        timeoutHandler.removeCallbacks(timeout);
        kickerHandler.removeCallbacks(kicker);
        // DISCONNECTED matches no case in any model listener, so packets arriving after this are
        // ignored by them.
        mAmpState = AMP_STATE_DISCONNECTED;
    }

    /**
     * Records the ids, then chooses the label and listener only when the vendor is fender_vid;
     * with another vendor both keep their earlier values. For example product id 14 selects Super
     * Champ X2 and loadSuperChamp, which also makes the kicker send its reset first. The 15 second
     * timeout posted at the end disconnects the device whether or not loading finished.
     */
    @Override
    public void onConnect(boolean success, int vendor_id, int product_id) {

        onUsbStatusUpdate("Connected", true);
        mVendorId = vendor_id;
        mProductId = product_id;
        // Determine DSP type
        if (mVendorId == fender_vid) {
            switch(mProductId) {
            case model_g_dec_3:
                mAmplifierType = "G-Dec 3";
                mLocalLoadState = loadStateGDec;
                break;
            case model_mustang_I_II:
                 mAmplifierType = "Mustang I or II";
                mLocalLoadState = loadStateMustang;
                break;
            case model_mustang_III_IV_V:
                mAmplifierType = "Mustang III, IV, or V";
                mLocalLoadState = loadStateMustang;
                break;
            case model_bronco_40:
                mAmplifierType = "Bronco Forty";
                mLocalLoadState = loadStateBronco;
                break;
            case model_superchamp_x2:
                mAmplifierType = "Super Champ X2";
                mLocalLoadState = loadSuperChamp;
                break;
            case model_mustang_mini:
                mAmplifierType = "Mustang Mini";
                mLocalLoadState = loadStateMustang;
                break;
            case model_mustang_floor:
                mAmplifierType = "Mustang Floor";
                mLocalLoadState = loadStateMustang;
                break;
            case model_mustang_I_II_v2:
                mAmplifierType = "Mustang I or II (V2.0)";
                mLocalLoadState = loadStateMustang;
                break;
            case model_mustang_III_IV_V_v2:
                mAmplifierType = "Mustang III, IV, or V (V2.0)";
                mLocalLoadState = loadStateMustang;
                break;
            default: // mostly unknown...
                mAmplifierType = "Unknown";
                mLocalLoadState = loadStateUnk;
            }
        }
        // Passing this makes the fragment itself the pushed data listener, so its onReceive dumps
        // each packet before forwarding it to mLocalLoadState.
        loadState(this); // mLocalLoadState needs to be set up before this gets invoked

        // amount of time to wait for success
        timeoutHandler.postDelayed(timeout, 15 * 1000);
    }

    /**
     * Created with no Looper argument, so it runs timeout on the looper of the thread that built
     * the fragment.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeout = new Runnable() {
        @Override

        public void run() {
            // Cancels a kicker that has not run yet so it cannot write to the device after the
            // disconnect.
            kickerHandler.removeCallbacks(kicker);
            mDevice.disconnect();
        }
    };

    private Handler kickerHandler = new Handler(); // used to kick off loading delayed (so views update)
    /**
     * Blocks the kicker handler's thread for one second after each write, so a Super Champ run
     * holds it about two seconds and other models about one.
     */
    private Runnable kicker = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Loading state...");
            final byte[] wakeupReportReset = { 0x00 };
            final byte[] wakeupReport = { 0x00, (byte)0xc3 };
            // Set before any write so the reply to the wakeup report finds the listener in WAKEUP;
            // each model listener treats the first packet in this state as the wakeup answer.
            mAmpState = AMP_STATE_WAKEUP;
            // Only the Super Champ X2 gets the single zero-byte reset, followed by a one second
            // pause before the wakeup.
            if (mProductId == model_superchamp_x2) {
                onUsbStatusUpdate("Sending Super Champ X2 reset...", true);
                mDevice.writeReport(wakeupReportReset, wakeupReportReset.length, 1000);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // Send the report
            onUsbStatusUpdate("Sending wakeup...", true);
            mDevice.writeReport(wakeupReport, wakeupReport.length, 1000);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    };

    @Override
    public void onReceive(byte[] rx) {
        // Each packet prints as two lines, bytes 0-31 and 32-63, and only the second increments
        // the counter, so both lines share a number: the first packet shows 0000 twice, the next
        // 0001.
        onUsbStatusUpdate(String.format("%04d:%s", mPacketsReceived, getHexAscii(rx, 0, 32)), true);
        onUsbStatusUpdate(String.format("%04d:%s", mPacketsReceived++, getHexAscii(rx, 32, 32)), true);

        // Pass the data on to the model-specific state machine
        if(mLocalLoadState != null)
            mLocalLoadState.onReceive(rx); // note this will update status which is a UI function

        ///Make sure view updates before we proceed
        Thread.yield();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onUsbStatusUpdate("Tap on RUN TEST -", false);

        mLocalLoadState = null; // this is used for the state machine... put current call back here
        // The button starts, and later restarts, a full run through testUsb.
        view.findViewById(R.id.test_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testUsb(view);
            }
        });

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Emailing test results to support@diagnostics.example", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                LinearLayout results = getActivity().findViewById(R.id.usb_test_results);
                String report = "";
                // Every child is a TextView because onUsbStatusUpdate is what fills this layout;
                // each line's text is followed by \n\r in the report.
                for (int i = 0; i < results.getChildCount(); i++) {
                    report = report.concat(((TextView) results.getChildAt(i)).getText().toString() + "\n\r");
                }
                sendEmailStack("Remuda Diagnostics", report);
            }
        });
    }

    @Override
    public void onDestroy() {
        // A run still going ends with the screen, so its timeout and device cannot reach it later.
        timeoutHandler.removeCallbacks(timeout);
        kickerHandler.removeCallbacks(kicker);
        // Disconnects only when the device reports ready.
        if (mDevice != null && mDevice.isReady()) mDevice.disconnect();
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    /**
     * Resets the screen for a new run, logs app and phone details, then creates a fresh USBDevice;
     * loading continues in onConnect once it connects.
     */
    private void testUsb(View view) {
        String app_version = "not available", app_build = app_version;
        // A re-run first ends the run before it: its timeout is dropped and a device still
        // connected is released, so neither can reach the new run.
        timeoutHandler.removeCallbacks(timeout);
        if (mDevice != null && mDevice.isReady()) mDevice.disconnect();
        LinearLayout results = getActivity().findViewById(R.id.usb_test_results);
        // Clears every earlier line so an emailed report holds only this run.
        results.removeAllViews();
        ((Button)view).setText("Re-run Test");

        // Application version
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            app_version = pinfo.versionName;
            app_build = "" + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup throws, both values stay "not available" and the test goes on.
            e.printStackTrace();
        }
        onUsbStatusUpdate("Test started.", false);
        onUsbStatusUpdate( "App version: " + app_version, true);
        onUsbStatusUpdate( "App build: " + app_build, true);
        onUsbStatusUpdate( "Android SDK level: " + Build.VERSION.SDK_INT, true);
        onUsbStatusUpdate( "Device Manufacturer: " + Build.MANUFACTURER, true);
        onUsbStatusUpdate( "Device Brand: " + Build.BRAND, true);
        onUsbStatusUpdate( "Device Model: " + Build.MODEL, true);

        // The fragment implements all three listener interfaces and is passed for each role.
        mDevice = new USBDevice(getActivity(), this, this, this);
        // When connect returns false the device is disconnected at once; no timeout is posted,
        // since that happens only in onConnect.
        if(!mDevice.connect(mSupportedDevices))
            mDevice.disconnect();
    }

    @Override
    public void onUsbStatusUpdate(final String msg, final boolean status) { // passthru for UI
        Log.d(TAG, msg);
        if (getView() == null) return; // the screen is gone, so the line is only logged
        LinearLayout results = getActivity().findViewById(R.id.usb_test_results);
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.test_result, null, false);
        tv.setTextColor(status ? getResources().getColor(R.color.colorPass) : getResources().getColor(R.color.colorFail));
        tv.setText("- " + msg);
        results.addView(tv);
    }

    // call this to start loading state machine
    public void loadState(AmpIODevice.AmpIODeviceDataListener use_callback) {
        // A null callback skips the push and only restarts the counter and kicker; a non-null one
        // goes on the device's listener stack under the read buffer's write lock.
        if(use_callback != null)
            mDevice.pushAmpIODeviceDataListener(use_callback);
        mPacketsReceived = 0;
        // The 10 ms delay lets onConnect return and the Connected line draw before the kicker
        // blocks its thread.
        kickerHandler.postDelayed(kicker, 10);
    }

    /**
     * Sends the report to the fixed address through the system chooser; when an app handles it the
     * activity finishes right after the chooser opens, and when none does a toast shows and the
     * screen stays.
     */
    protected void sendEmailStack(String subject, String body) {
        Log.i("Send email", "");
        String[] TO = { "support@diagnostics.example" };
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(Intent.createChooser(emailIntent, "Send E-mail..."));
            getActivity().finish();
            Log.i("CRASH","Diagnostics sent");
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats up to num bytes from start as hex, each followed by a space, then " - " and the same
     * bytes as text. For {0x41, 0x0A} with start 0 and num 2 it returns "41 0A  - A.".
     */
    public static String getHexAscii(byte bArray[], int start, int num) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char hexChars[] = new char[num * 3];
        String txt = " - ", s;
        int v;
        int count = 0;
        // Stops at the array end, so a short packet yields fewer bytes; the unfilled slots of
        // hexChars keep the char value 0.
        for ( int j = start ; j < bArray.length && j < start + num; j++ ) {
            v = bArray[j] & 0xFF;
            hexChars[count * 3 + 0] = hexArray[v >>> 4]; // upper
            hexChars[count * 3 + 1] = hexArray[v & 0x0F]; // lower
            hexChars[count * 3 + 2] = ' ';
            count++;
            // Only 0x20 to 0x7A print as themselves, so {, |, } and ~ show as dots like control
            // bytes.
            if (v >= 0x20 && v <= 0x7A) {
                txt = txt.concat(String.format("%c", v));
            } else {
                txt = txt.concat(".");
            }
        }
        s = new String(hexChars);
        return s + txt;
    }

    /**
     * Any packet in WAKEUP ends the run as an unknown model; res is not consulted.
     */
    AmpIODevice.AmpIODeviceDataListener loadStateUnk = new AmpIODevice.AmpIODeviceDataListener() {
        @Override
        public void onReceive(byte[] rx) {
            // res is the first two bytes read big-endian as an unsigned value, so {0xFF, 0x01}
            // gives 0xFF01; rx needs at least two bytes or getShort throws.
            long res = ByteBuffer.wrap(rx).getShort(0) &0xFFFF;
            switch(mAmpState) {
                case AMP_STATE_WAKEUP:
                    mAmpState = AMP_STATE_CONNECTED;
                    onUsbStatusUpdate("Unknown amplifier model.", false);
                    break;
            }
        }
    };
    /**
     * Same one-step path as loadStateUnk, reporting G-Dec as unsupported.
     */
    AmpIODevice.AmpIODeviceDataListener loadStateGDec = new AmpIODevice.AmpIODeviceDataListener() {
        @Override
        public void onReceive(byte[] rx) {
            long res = ByteBuffer.wrap(rx).getShort(0) &0xFFFF;
            switch(mAmpState) {
                case AMP_STATE_WAKEUP:
                    mAmpState = AMP_STATE_CONNECTED;
                    onUsbStatusUpdate("G-Dec amplifier is not supported.", false);
                    break;
            }
        }
    };

    /**
     * Same one-step path, reporting Bronco 40 as unsupported.
     */
    AmpIODevice.AmpIODeviceDataListener loadStateBronco = new AmpIODevice.AmpIODeviceDataListener() {
        @Override
        public void onReceive(byte[] rx) {
            long res = ByteBuffer.wrap(rx).getShort(0) &0xFFFF;
            switch(mAmpState) {
                case AMP_STATE_WAKEUP:
                    mAmpState = AMP_STATE_CONNECTED;
                    onUsbStatusUpdate("Bronco 40 is not supported.", false);
                    break;
            }
        }
    };

    /**
     * Two request/reply steps keyed on res: a 0x0000 reply to the wakeup triggers the status
     * request, and a 0x0100 reply carries the firmware line; any other reply leaves the state as
     * is.
     */
    AmpIODevice.AmpIODeviceDataListener loadSuperChamp = new AmpIODevice.AmpIODeviceDataListener() {
        @Override
        public void onReceive(byte[] rx) {
            long res = ByteBuffer.wrap(rx).getShort(0) &0xFFFF;
            final byte[] firstSuperStateReport = { 0x1a, (byte)0xc1 };
            final byte[] lastSuperStateReport = { (byte)0xff, (byte)0xc1 };
            switch (mAmpState) {
                case AMP_STATE_WAKEUP:
                    if (res == 0) { // successfully initiated loading reply received
                        mAmpState = AMP_STATE_GETTING_STATUS;
                        mAmpStatePacketsReceived = 0;
                        mDevice.writeReport(firstSuperStateReport, firstSuperStateReport.length, 1000);
                    }
                    break;
                case AMP_STATE_GETTING_STATUS:
                   // 0x100 means the packet starts with bytes 0x01, 0x00.
                   if(res == 0x100){
                        mAmpState = AMP_STATE_CONNECTED;
                        // Version is rx[2].rx[3] as unsigned numbers, e.g. 0x01 and 0x0A give
                        // "1.10", followed by the text Util.bytesToString builds from rx starting
                        // at index 4.
                        mFirmwareVersion = String.format("%d.%d - %s", rx[2] &0xFF, rx[3] &0xFF, Util.bytesToString(rx, 4, 12));
                        onUsbStatusUpdate(String.format("%s:%s", "Amplifier Model", mAmplifierType), true);
                        onUsbStatusUpdate(String.format("%s:%s", "Firmware Date", mFirmwareVersion), true);
                       // Follows up with the same report the Mustang path uses for presets, with a
                       // 100 ms write timeout.
                       mDevice.writeReport(lastSuperStateReport, lastSuperStateReport.length, 100);
                    }
                    break;
                case AMP_STATE_CONNECTED:
                    // Only a reply starting 0xFF 0x01 adds a line here; other packets in CONNECTED
                    // are just dumped by the fragment.
                    if (res == 0xFF01) { // last packet of state stream received
                        onUsbStatusUpdate("Received end-of-load packet", true);
                    }
                    break;
            }
        }
    };
    /**
     * Unlike loadSuperChamp this does not check res: the first packet after wakeup triggers the
     * status request, and whatever packet comes next is parsed as the version reply.
     */
    AmpIODevice.AmpIODeviceDataListener loadStateMustang = new AmpIODevice.AmpIODeviceDataListener() {
        @Override
        public void onReceive(byte[] rx) {
            long res = ByteBuffer.wrap(rx).getShort(0) &0xFFFF;
            final byte[] statusReport = { 0x1a, 0x3 };
            final byte[] presetReport = { (byte)0xff, (byte)0xc1 };

            switch(mAmpState) {
                case AMP_STATE_WAKEUP:
                    mAmpState = AMP_STATE_GETTING_VERSION;
                    onUsbStatusUpdate("Requesting Mustang Status...", true);
                    mDevice.writeReport(statusReport, statusReport.length, 1000);
                    mAmpStatePacketsReceived = 0;
                    break;
                case AMP_STATE_GETTING_VERSION:
                    mAmpState = AMP_STATE_CONNECTED; // no longer waiting for version packet to come back
                    // Same version layout as the Super Champ: rx[2] and rx[3] as major and minor,
                    // text from index 4.
                    mFirmwareVersion = String.format("%d.%d - %s", rx[2] &0xFF, rx[3] &0xFF, Util.bytesToString(rx, 4, 12));
                    onUsbStatusUpdate(String.format("%s:%s", "Amplifier Model", mAmplifierType), true);
                    onUsbStatusUpdate(String.format("%s:%s", "Firmware Date", mFirmwareVersion), true);
                    // after this, request ALL preset data
                    onUsbStatusUpdate("Requesting Mustang Presets...", true);
                    // Preset replies then arrive in CONNECTED, where only the 0xFF01 end packet
                    // adds a line.
                    mDevice.writeReport(presetReport, presetReport.length, 1000);
                    mAmpStatePacketsReceived = 0;
                    break;
                case AMP_STATE_CONNECTED:
                    if (res == 0xFF01) { // last packet of state stream received
                        onUsbStatusUpdate("Received end-of-load packet", true);
                    }
                    break;

            }
        }
    };

}
