package com.valririx.remudadiagnostics;

import java.nio.ByteBuffer;
import java.util.Stack;

public abstract class AmpIODevice {


    public interface AmpIODeviceDataListener {
        void onReceive(byte rx[]);
    }

    public interface AmpIODeviceStatusListener {
        void onConnect(boolean success, int vendor_id, int product_id);
        void onDisconnect();
    }

    /**
     * Entries alternate vendor id then product id, so the array length is even, e.g. {vid, pid,
     * vid, pid}.
     */
    public abstract boolean connect(int vendor_id_list[]); // list of vendor id / product id pairs
    public abstract boolean isReady();
    public abstract void disconnect();
    public abstract ByteBuffer readReport(int timeoutms);
    public abstract boolean writeReport(byte tx[], int size, int timeout);
    public abstract boolean setAsyncOperation(boolean isOn);

    protected AmpIODeviceStatusListener mStatusListener;
    /**
     * The top of the stack is the active data listener. The constructor seeds it with the initial
     * listener, so popping down to that one is always possible.
     */
    protected Stack<AmpIODeviceDataListener> mDataListeners = new Stack<>();

    protected AmpIODevice(AmpIODeviceStatusListener status_listener, AmpIODeviceDataListener data_listener) {
        mStatusListener = status_listener;
        mDataListeners.push(data_listener);
    }

    public void pushAmpIODeviceDataListener(AmpIODeviceDataListener l) { // used to switch listeners in state machine
        // The listener stack is guarded by mDataReadBuffer's write lock. Both buffers are left
        // null by this class, so a subclass must create them before any push, pop or pending
        // check.
        mDataReadBuffer.write(true); // lock to modify the listener stack
        mDataListeners.push(l);
        mDataReadBuffer.write(false); // done modifying the listener stack
    }
    public void popAmpIODeviceDataListener() { // used to restore the previous listener
        mDataReadBuffer.write(true); // lock to modify the listener stack
        mDataListeners.pop();
        mDataReadBuffer.write(false);// done modifying the listener stack
    }
    public boolean hasPendingWrite() {
        mDataWriteBuffer.write(true); // lock to inspect the buffer
        boolean res = (mDataWriteBuffer.size() > 0);
        mDataWriteBuffer.write(false); // done inspecting
        return res;
    }
    public boolean hasPendingRead() {
        mDataReadBuffer.write(true); // lock to inspect the buffer
        boolean res = (mDataReadBuffer.size() > 0);
        mDataReadBuffer.write(false); // done inspecting
        return res;
    }

    // Data buffers (protected by locks)
    protected LinkedListMT mDataReadBuffer;
    protected LinkedListMT mDataWriteBuffer;

    // for debug
    public int mPacketsSent = 0;
    public int mPacketsReceived = 0;
    public String mLastResult = "";
}
