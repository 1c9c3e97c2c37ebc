/*
 * Connects to a supported amplifier over USB, then moves fixed 64-byte HID reports to and from it
 * for the AmpIODevice base class. connect scans attached devices against vendor/product pairs and,
 * once permission is held, hands the match to doConnect, which claims the HID interface and its
 * two interrupt endpoints and starts a USBPoller thread. The poller either queues each incoming
 * report in mDataReadBuffer for readReport or posts it to USBHandler, which gives it to the first
 * data listener. mAsyncIO and mUSBPollerLock coordinate the poller with setAsyncOperation and
 * disconnect, whose one-second pauses match the poller's one-second read timeout.
 */
package com.valririx.remudadiagnostics;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Talks to a supported amplifier over its USB HID interface.
 * It finds and connects to the device, polls for incoming reports and
 * writes outgoing reports on behalf of AmpIODevice.
 */
public class USBDevice extends AmpIODevice
{
    private static final String TAG = "USB";
    /**
     * Every read and write moves exactly this many bytes; a read shorter than this is logged and
     * dropped.
     */
    private final int PACKET_SIZE = 64;

    // USB vendor ID and product IDs of the known amplifiers
	public static final int fender_vid 					=  0x1ED8;
	public static final int model_g_dec_3 				=  0x2;
	public static final int model_mustang_I_II 			=  0x4;
	public static final int model_mustang_III_IV_V 		=  0x5;
	public static final int model_bronco_40 		    =  0xA;
	public static final int model_superchamp_x2 		=  0xE;
	public static final int model_mustang_mini 		    =  0x10;
    public static final int model_mustang_floor         =  0x12;
    public static final int model_mustang_I_II_v2   	=  0x14;
	public static final int model_mustang_III_IV_V_v2   =  0x16;
    public static final int model_unsupported           =  0x63;

    /**
     * Flattened vendor/product pairs: connect reads index j as vendor and j + 1 as product,
     * stepping by two, so an array passed there must have even length.
     */
    public static int[] SupportedDevices = {
            fender_vid, model_g_dec_3,
            fender_vid, model_mustang_I_II,
            fender_vid, model_mustang_III_IV_V,
            fender_vid, model_bronco_40,
            fender_vid, model_superchamp_x2,
            fender_vid, model_mustang_mini,
            fender_vid, model_mustang_floor,
            fender_vid, model_mustang_I_II_v2,
            fender_vid, model_mustang_III_IV_V_v2,
            fender_vid, model_unsupported
    };
    private static final String ACTION_USB_PERMISSION = "com.valririx.usbtooth.USB_PERMISSION";
	/**
	 * Fair, so waiting lock calls are granted in arrival order; the poller takes and drops the
	 * write lock once per loop as a checkpoint, and holding it pauses the poller there.
	 */
	private final ReadWriteLock mUSBPollerLock = new ReentrantReadWriteLock(true);

	private final int USB_CMD = 1;
	private final int USB_CMD_CONNECT = 1;
	private final int USB_CMD_DISCONNECT = 2;
	private final int USB_DATA = 2;

    public final int VENDOR_ANY = -1;
    public final int PRODUCT_ANY = -1;

    public String mDeviceName;
    public int mProductID;
    public int mVendorID;

    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private PendingIntent mAttachIntent;
    private PendingIntent mDetachIntent;
    private BroadcastReceiver mUsbReceiver;

    protected Activity mActivity = null;
    private USBDeviceStatusListener mDeviceListener;

    /**
     * mReady becomes true only after doConnect has opened the connection and started the poller;
     * mAttached means a supported device was found, even if permission is still pending.
     */
    private boolean mReady = false;
    private boolean mAttached = false;

	private UsbInterface mInterface;
    private UsbDeviceConnection mConnection;
	private UsbEndpoint mReadEndpoint;
	private UsbEndpoint mWriteEndpoint;

	/**
	 * Volatile because the poller thread reads it on every loop pass; true means reports come
	 * through the poller, false means readReport reads the endpoint directly.
	 */
	private volatile boolean mAsyncIO = true;
	private USBPoller mUSBPoller;
	private USBHandler mUSBHandler;

	@Override
	public boolean setAsyncOperation(boolean async)
	{
		// Only a real change of mode does any work, and the method returns the mode in force
		// afterwards.
		if(mAsyncIO != async)
		{
			// there can only be one reader so use a lock to serialize access
			mUSBPollerLock.writeLock().lock();
			if(async)
			{
				// An older poller is told to stop before the flag is set while holding the write
				// lock, so it exits at its next lock step and only the new poller reads.
				if(mUSBPoller != null) mUSBPoller.running = false;
				mAsyncIO = async;

				mUSBPoller =  new USBPoller();
				(new Thread(mUSBPoller)).start();
			}
			else {
				// Clearing the flag makes the poller leave its loop after its current read, which
				// lasts at most one second; sleeping while holding the lock keeps that read from
				// overlapping the caller's first direct read, and the poller then sees the cleared
				// flag once it passes its lock step.
				mAsyncIO = async;

				try {
					Thread.sleep(1000); // allow other thread to terminate before continuing
				}
				catch(InterruptedException ex) {ex.printStackTrace();}
			}
			mUSBPollerLock.writeLock().unlock();
		}
		return mAsyncIO;
	}

	/**
	 * Built in doConnect, so messages are handled on the thread that called doConnect rather than
	 * on the poller thread.
	 */
	private class USBHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// arg1 picks the message kind and arg2 its detail; the command and data codes overlap
			// numerically but sit in different fields, so arg1 USB_DATA (2) is data while arg1
			// USB_CMD with arg2 2 is a disconnect.
			switch(msg.arg1)
			{
				case USB_CMD:
				{
					switch(msg.arg2)
					{
						case USB_CMD_CONNECT:
							mStatusListener.onConnect(true, mVendorID, mProductID);
							break;
						case USB_CMD_DISCONNECT:
							mStatusListener.onDisconnect();
							break;
					}
				}
				break;
				case USB_DATA:
					mPacketsReceived++;
					// Only the listener at the head of mDataListeners receives the report; with
					// none registered the packet is counted and discarded.
					if(mDataListeners.peek() != null) mDataListeners.peek().onReceive((byte[])msg.obj);
			}
    	}
	}

	private class USBPoller implements Runnable
	{
		/**
		 * Cleared only by setAsyncOperation when a replacement poller starts; stop and the
		 * synchronous switch end the loop through mAsyncIO instead.
		 */
		public boolean running = true;

		@Override
		public void run() 
		{
			final ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE);
			int transfered = 0;
			// Each read blocks for at most this long, so a stop takes effect within about one
			// second. The one-second pauses in disconnect and setAsyncOperation match this.
			int periodMS = 1000;

			while(mAsyncIO && running)
			{
				// bulkTransfer fills the backing array without moving the buffer's position, so
				// the get below copies from index 0.
				transfered = mConnection.bulkTransfer(mReadEndpoint, buffer.array(), buffer.capacity(), periodMS);
				if(buffer.capacity() == transfered)
				{
					byte[] data = new byte[PACKET_SIZE];
					// get advances the position to 64; the clear after it resets it to 0 so the
					// next copy again starts at the beginning.
					buffer.get(data);
					
					// Reports are queued for readReport only when no data listener is registered;
					// otherwise they go to the handler.
					if(isReadDataBuffered())
					{
						mDataReadBuffer.write(true);
						mDataReadBuffer.addLast(data);
						mDataReadBuffer.write(false);
					}
					else
					{
						Message message = new Message();
						message.arg1 = USB_DATA;
						message.arg2 = data.length;
						message.obj = data;
						mUSBHandler.sendMessage(message);
					}
			    	buffer.clear();
				}
				else if(transfered > 0 && transfered < PACKET_SIZE)
				{
					// Zero or negative results, as on a timed-out read, fall through silently and
					// the loop just retries.
					Log.e(TAG, "USB partial read:" + transfered);
				}

		    	// check for the stop signal
				mUSBPollerLock.writeLock().lock();
				mUSBPollerLock.writeLock().unlock();
			}

			Log.d(TAG, "Exiting async USB thread");
		}

		private void send()
		{
			mDataWriteBuffer.write(true);
			while(mDataWriteBuffer.size() > 0)
			{
				byte[] dataOut = (byte[])mDataWriteBuffer.removeFirst();
				int transfered = mConnection.bulkTransfer(mWriteEndpoint, dataOut, PACKET_SIZE, 1000);
				if(PACKET_SIZE != transfered) Log.e(TAG, "Buffered data did not write!");
			}
			mDataWriteBuffer.write(false);
		}
		
		/**
		 * Clearing mAsyncIO under the write lock ends this loop at its next checkpoint and also
		 * switches readReport to direct reads.
		 */
		public void stop()
		{
			mUSBPollerLock.writeLock().lock();
			mAsyncIO = false;
			mUSBPollerLock.writeLock().unlock();
		}
	}

    USBDevice(Activity activity, AmpIODeviceStatusListener status, AmpIODeviceDataListener dataListener, USBDeviceStatusListener statusListener)
    {
        super(status, dataListener);

        mActivity = activity;
        mVendorID = 0;
        mProductID = 0;

        mReady = false;
        mAttached = false;

        mUsbReceiver = null;
        mDeviceListener = statusListener;
    }

    @Override
    public boolean connect(int[] arrDevices)
    {
        mReady = false;
        mAttached = false;
        // Fresh queues on every connect, so reports left over from an earlier session cannot reach
        // readReport.
        mDataReadBuffer = new LinkedListMT();
        mDataWriteBuffer = new LinkedListMT();

        HashMap<String, UsbDevice> deviceMap = null;

        mUsbManager = (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);

        if(mUsbManager != null) {

            mDeviceListener.onUsbStatusUpdate("Created USB manager", true);

            try {
                deviceMap = mUsbManager.getDeviceList();
                mDeviceListener.onUsbStatusUpdate("Obtained USB device list.", true);
            } catch (Exception ex) {
                mDeviceListener.onUsbStatusUpdate("Error creating USB device list.", false);
                Log.e(TAG, ex.toString());
            }
        }

        // drop out if there is no USB manager
        if(mUsbManager == null || deviceMap == null) {

            mLastResult = "This Android device does not appear to support USB host mode!";
            mDeviceListener.onUsbStatusUpdate(mLastResult, false);
            mUsbManager = null;
            // Returns false here, since mAttached was reset at the top.
            return mAttached;
        }

        // One receiver serves all three actions and is registered three times, each with its own
        // filter; disconnect unregisters it, so a detach event also ends attach and permission
        // handling.
        mUsbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // listen for device attach events
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {

                        mDeviceListener.onUsbStatusUpdate("USB device has just been attached.", true);

                        // check for permission
                        if (mUsbManager.hasPermission(device)) {
                            // doConnect returns early when a device is already ready, so a second
                            // amp attached mid-session is ignored while mAttached still becomes
                            // true.
                            doConnect(device);
                            mAttached = true;
                        }
                    }
                }

                // listen for device detach events
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && device.getDeviceName().equals(mDeviceName)) {

                        mDeviceListener.onUsbStatusUpdate("USB device was just detached.", true);

                        disconnect();
                        mStatusListener.onDisconnect();
                        mAttached = false;
                    }
                }

                // respond to permission request dialog
                if (ACTION_USB_PERMISSION.equals(action)) {
                    UsbDevice usbdevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(usbdevice != null) {
                            mDeviceListener.onUsbStatusUpdate("Received USB_PERMISSION for device.", true);
                            // This is where a device found by the scan below but lacking
                            // permission is finally opened, after the user answers the system
                            // dialog.
                            doConnect(usbdevice);
                        }
                    } else {
                        mDeviceListener.onUsbStatusUpdate("permission denied for device:" + usbdevice, true);
                    }
                }

            }
        };

        // get permission to connect
        mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
        mActivity.registerReceiver(mUsbReceiver, permissionFilter);

        // check for device attach events
        mAttachIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
        IntentFilter attachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mActivity.registerReceiver(mUsbReceiver, attachFilter);

        // check for device detach events
        mDetachIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), 0);
        IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mActivity.registerReceiver(mUsbReceiver, detachFilter);


        Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
        if (!deviceIterator.hasNext()) {

            mLastResult = "No USB device(s) are attached!";
            mDeviceListener.onUsbStatusUpdate(mLastResult, false);
            return mAttached;
        }

        // The vendor, product and name fields are overwritten for each device inspected, so when
        // nothing matches they hold the last device's values.
        while (!mAttached && deviceIterator.hasNext()) {

            mDeviceListener.onUsbStatusUpdate("Checking attached USB device(s)", true);

            UsbDevice device  = deviceIterator.next();
            mVendorID  = device.getVendorId();
            mProductID = device.getProductId();
            mDeviceName = device.getDeviceName();

            // check for a matching vendor/product pair
            for (int j = 0; j < arrDevices.length; j += 2) {
                mLastResult = (mDeviceName + ":" + mVendorID + ":" + mProductID);

                if (mVendorID == arrDevices[j] && mProductID == arrDevices[j + 1]) {

                    // Set before permission is known, so a true return means a supported device
                    // was recognized, not that it is open; isReady reports the latter.
                    mAttached = true;
                    mLastResult = (mDeviceName + ":" + mVendorID + ":" + mProductID);
                    mDeviceListener.onUsbStatusUpdate("Recognized USB device:" + mLastResult, true);

                    if (mUsbManager.hasPermission(device)) {
                        mDeviceListener.onUsbStatusUpdate("USB permission previously obtained.", true);
                        doConnect(device);
                        // This break leaves only the inner pair loop; the outer loop then stops
                        // because mAttached is true.
                        break;
                    } else {
                        mDeviceListener.onUsbStatusUpdate("Requesting USB permission. Please grant permission to proceed. This is normal behavior.", false);
                        mUsbManager.requestPermission(device, mPermissionIntent);
                        break;
                    }
                }
            }
        }

        if(!mAttached)
        {
            mLastResult = "No supported USB device/amplifier was detected!";
            mDeviceListener.onUsbStatusUpdate(mLastResult, false);
        }

        return mAttached;
    }

	private boolean doConnect(UsbDevice device)
	{
		// Only one amp is served at a time; another found or attached while connected is left alone.
		if(mReady) return false;
		mVendorID  = device.getVendorId();
		mProductID = device.getProductId();
		mDeviceName = device.getDeviceName();

        mDeviceListener.onUsbStatusUpdate("Scanning USB interfaces...", true);
        int interfacesFound = 0;
        int endpointsFound = 0;

        // Only the first HID interface is used; later interfaces are not examined once one is
        // found.
        for (int i=0; i<device.getInterfaceCount() && interfacesFound < 1; i++)
        {
            UsbInterface intf =  device.getInterface(i);

            // pick out the HID interface
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
            {
                mDeviceListener.onUsbStatusUpdate("Found a USB HID interface", true);
                mInterface = intf;
                interfacesFound++;
                endpointsFound = 0;

                // The scan stops after two interrupt endpoints match, and endpointsFound restarts
                // at zero for the chosen interface.
                for (int j=0; j<intf.getEndpointCount() && endpointsFound < 2; j++)
                {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_IN)
                    {
                        mReadEndpoint = ep;
                        mDeviceListener.onUsbStatusUpdate("Found a USB read endpoint", true);
                        endpointsFound++;
                    }

                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && ep.getDirection() == UsbConstants.USB_DIR_OUT)
                    {
                        mWriteEndpoint = ep;
                        mDeviceListener.onUsbStatusUpdate("Found a USB write endpoint", true);
                        endpointsFound++;
                    }
                }
            }
        }

        if(endpointsFound == 2)
        {
            mConnection = mUsbManager.openDevice(device);

            if(mConnection != null)
            {
                // Passing true forces the kernel driver off the interface so this app can claim
                // it.
                mConnection.claimInterface(mInterface, true);
                mDeviceListener.onUsbStatusUpdate("Claimed the USB interface.", true);

                try { Thread.sleep(100); } catch( InterruptedException e) {e.printStackTrace();}

                // start the poller and bring on the data
                Log.d(TAG, "Starting poller on new thread");

                mUSBHandler = new USBHandler();
                mDeviceListener.onUsbStatusUpdate("Starting a connection thread...", true);
                // Set before the poller starts because its loop exits at once if mAsyncIO is
                // false.
                mAsyncIO = true;
                mUSBPoller =  new USBPoller();
                (new Thread(mUSBPoller)).start();

                Thread.yield();

                try { Thread.sleep(10); } catch( InterruptedException e) {e.printStackTrace();}

                //  send a ready
                mReady = true;

                if(mStatusListener != null) {
                    mStatusListener.onConnect(true, mVendorID, mProductID);
                    mDeviceListener.onUsbStatusUpdate("Received a connect status.", true);
                }
                return true;
            }
            else
            {
                mDeviceListener.onUsbStatusUpdate("Can't open a connection to the device.", false);
                Log.i(TAG, "The USBConnection object is null!");
            }
        }

		return false;
	}
	
	@Override
	public void disconnect()
	{
        mDeviceListener.onUsbStatusUpdate("Releasing USB resources...", true);

		if(mUSBPoller != null)
		{
            mDeviceListener.onUsbStatusUpdate("Stopping connection thread.", true);

	    	// stop only clears the flag; the poller may still be inside a read lasting up to one
	    	// second, which the sleep below waits out before the connection is closed.
	    	mUSBPoller.stop();
		}

        if(mUsbReceiver != null) {
            mActivity.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;

            mDeviceListener.onUsbStatusUpdate("Unregistering USB event receiver.", true);
        }

		// give the poller thread time to exit before the connection is closed
		try { Thread.sleep(1000); } catch( InterruptedException e) {}

		if(mConnection != null)
		{
            // The interface is released before closing; mConnection is nulled so a repeated
            // disconnect skips this block.
            mConnection.releaseInterface(mInterface);
			mConnection.close();
			mConnection = null;

            mDeviceListener.onUsbStatusUpdate("Releasing the USB interface.", true);
        }

		if(mReady)
		{
			mReady = false;
            mDeviceListener.onUsbStatusUpdate("Disconnecting from USB device.", true);
        }

        // mAttached is not cleared here; the detach branch of the receiver clears it after calling
        // this.
        mDeviceListener.onUsbStatusUpdate("Test complete.", false);
	}

	@Override
	public boolean isReady()
	{
		return mReady;
	}

    public boolean isAttached()
    {
        return mAttached;
    }

	public boolean isReadDataBuffered()
	{
		// Buffered reading applies only while the poller runs and no data listener would take
		// reports directly.
		return mDataListeners.peek() == null && mAsyncIO;
	}
	
	public boolean isWriteDataBuffered()
	{
		return mAsyncIO;
	}

    @Override
    public ByteBuffer readReport(int timeout)
    {
        ByteBuffer buffer = null;

        // Buffered mode polls the queue every 5 ms until a report arrives or the timeout is used
        // up; with timeout 20 that is at most five checks, and a timeout of zero or less checks
        // once. The result is null if nothing arrived.
        if(isReadDataBuffered())
        {
            do{
                mDataReadBuffer.write(true);

                if(mDataReadBuffer.size() > 0)
                {
                    byte[] data = (byte[])mDataReadBuffer.removeFirst();
                    buffer = ByteBuffer.wrap(data, 0, data.length);
                    buffer.position(0);
                }

                mDataReadBuffer.write(false);

                if(buffer == null && timeout > 0)
                {
                    try {
                        Thread.sleep(5);
                        timeout -= 5;
                    }
                    catch(InterruptedException ex) {}
                }
            } while( buffer == null && timeout > 0);
        }
        else
        {
            // Direct mode always returns a 64-byte buffer, never null; the transfer count is not
            // checked, so the contents are whatever the read left.
            buffer = ByteBuffer.allocate(PACKET_SIZE);
            mConnection.bulkTransfer(mReadEndpoint, buffer.array(), buffer.capacity(), timeout);
        }

        return buffer;
    }

	@Override
	public boolean writeReport(byte[] values, int length, int timeout)
	{
		ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE);

	    // length must not exceed 64 or values.length, since put(i, ...) on either array past its
	    // end throws.
	    for(int i = 0; i < length; i++) buffer.put(i, values[i]);
	    for(int i = length; i < buffer.capacity(); i++) buffer.put(i, (byte)0);

	    // need to make certain these are zeroed out if not used, as garbage
	    // will likely lead to incorrect packet encoding

        buffer.clear();

        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mWriteEndpoint);
        // The request is only queued asynchronously; true means it was accepted for sending, not
        // that it reached the device.
        return request.queue(buffer, PACKET_SIZE);
	}

	public int flushReadReports(int tries)
	{
		int tryInterval = 100;
		
		while(tries > 0 && readReport(tryInterval) != null) tries--;
		return tries;
	}


    /**
     * Receives progress text from connect, doConnect, disconnect and the receiver; inProgress is
     * false on the messages that end a step or wait on the user, such as failures, the permission
     * request and the final disconnect message.
     */
    interface USBDeviceStatusListener
    {
        public void onUsbStatusUpdate(String message, boolean inProgress);
    }
}
