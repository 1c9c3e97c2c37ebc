/*
 * Stand-in for a USB-attached Fender amplifier under Robolectric. It is not the device and knows
 * nothing of it beyond what USBDevice and FirstFragment expect: it attaches one HID device to
 * Robolectric's UsbManager and answers the reports that the app writes. Its shadows (named in
 * src/test/resources/robolectric.properties) replace Robolectric's UsbDeviceConnection,
 * UsbRequest and UsbManager ones, so that what USBDevice writes with UsbRequest.queue reaches the
 * amp and what the amp sends comes back through bulkTransfer on the IN endpoint.
 */
package com.valririx.remudadiagnostics.amp;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInAmp {
    private static final int REPORT_SIZE = 64;
    // The one amplifier on the bus; attach replaces the one before, of this test or an earlier one.
    private static volatile StandInAmp attached;

    // The stand-in's own firmware and preset store.
    public int firmwareMajor = 2;
    public int firmwareMinor = 4;
    public String firmwareText = "Stand-in amp";
    public int presets = 3;

    public final UsbDevice device;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final AtomicInteger sent = new AtomicInteger();
    private final AtomicInteger taken = new AtomicInteger();
    private volatile boolean unplugged;
    private PendingIntent permissionRequest;

    private StandInAmp(int vendorId, int productId) {
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "amp", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "Stand-in", "Amplifier", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs an amplifier in, in place of any other, with or without the app's permission. */
    public static StandInAmp attach(int vendorId, int productId, boolean permitted) {
        if (attached != null) usbManager().removeUsbDevice(attached.device);
        attached = new StandInAmp(vendorId, productId);
        usbManager().addOrUpdateUsbDevice(attached.device, permitted);
        return attached;
    }

    /** Unplugs it: gone from the device list, and the system's detach broadcast is sent. */
    public void detach() {
        unplugged = true;
        usbManager().removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** Sends the system's attach broadcast for it. */
    public void announce() {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Answers the app's pending permission request as the system's dialog does. */
    public void answerPermission(boolean granted) throws PendingIntent.CanceledException {
        if (granted) context().getSystemService(UsbManager.class).grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        permissionRequest.send(context(), 0, answer);
    }

    /**
     * Runs the main looper while the app's clock passes the given time, giving the app's poller
     * thread real time to hand on each reply that the amp sends.
     */
    public static void pass(Duration time) throws InterruptedException {
        Duration step = Duration.ofMillis(250);
        for (Duration left = time; !left.isNegative(); left = left.minus(step)) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            StandInAmp amp = attached;
            for (int i = 0; amp != null && i < 100 && amp.taken.get() < amp.sent.get(); i++) {
                Thread.sleep(10);
            }
            Thread.sleep(50);
        }
    }

    // A report from the app: wakeup, status request, preset request, or a reset that gets no reply.
    private void receive(byte[] report) {
        int command = ((report[0] & 0xFF) << 8) | (report[1] & 0xFF);
        switch (command) {
            case 0x00C3:
                reply(new byte[]{0x00, 0x00});
                break;
            case 0x1A03:
            case 0x1AC1:
                byte[] text = firmwareText.getBytes();
                byte[] status = Arrays.copyOf(new byte[]{0x01, 0x00, (byte) firmwareMajor, (byte) firmwareMinor}, 4 + text.length);
                System.arraycopy(text, 0, status, 4, text.length);
                reply(status);
                break;
            case 0xFFC1:
                for (int i = 1; i <= presets; i++) reply(("Preset " + i).getBytes());
                reply(new byte[]{(byte) 0xFF, 0x01});
                break;
        }
    }

    private void reply(byte[] start) {
        sent.incrementAndGet();
        replies.add(Arrays.copyOf(start, REPORT_SIZE));
    }

    // Waits up to the timeout for the next reply, as a device read does; -1 when none came.
    private int send(byte[] buffer, int length, int timeout) {
        try {
            byte[] next = unplugged ? null : replies.poll(timeout, TimeUnit.MILLISECONDS);
            if (next == null) return -1;
            taken.incrementAndGet();
            int size = Math.min(length, next.length);
            System.arraycopy(next, 0, buffer, 0, size);
            return size;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    private void broadcast(Intent intent) {
        context().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowUsbManager usbManager() {
        return shadowOf(context().getSystemService(UsbManager.class));
    }

    /** The connection that UsbManager.openDevice gives for the amp. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private StandInAmp amp = attached;
        private volatile boolean open = true; // closed on the main thread, read by the poller

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return open;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return open;
        }

        @Implementation
        protected void close() {
            open = false;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (!open || amp == null) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) return amp.send(buffer, length, timeout);
            amp.receive(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    /** A request on the amp's OUT endpoint hands its report to the amp. */
    @Implements(UsbRequest.class)
    public static class Request {
        private Connection connection;
        private UsbEndpoint endpoint;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            this.endpoint = endpoint;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return false;
            byte[] report = new byte[length];
            buffer.duplicate().get(report);
            return connection.bulkTransfer(endpoint, report, length, 0) == length;
        }
    }

    /** Keeps the app's permission request for the amp to answer, as the system's dialog would. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            if (attached != null) attached.permissionRequest = pi;
        }
    }
}
