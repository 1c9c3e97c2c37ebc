/*
 * A LinkedList paired with a fair read/write lock that callers take and release themselves; the
 * inherited list methods do no locking, so each access must be bracketed by read(true)/read(false)
 * or write(true)/write(false).
 */
package com.valririx.remudadiagnostics;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LinkedListMT extends LinkedList {

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);
    private final Lock read  = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

    public void read(boolean set) {
        if (set) read.lock();
        else read.unlock();
    }
    public void write(boolean set) {
        if (set) write.lock();
        else write.unlock();
    }
    /**
     * Returns false on timeout or interrupt; unlock only after a true result.
     */
    public boolean read(long time_out_ms) {
        boolean locked = false;
        try {
            locked = read.tryLock(time_out_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt(); // the caller can still see the interrupt
        }
        return locked;
    }
    public boolean write(long time_out_ms) {
        boolean locked = false;
        try {
            locked = write.tryLock(time_out_ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt(); // the caller can still see the interrupt
        }
        return locked;
    }


}
