/*
 * Stand-in for Manticore's executor (com.paypal.manticore, part of the PayPal Retail SDK, which is
 * not served). The SDK runs JavaScript work on its engine thread; here the work runs on the calling
 * thread, one caller at a time, since the J2V8 stand-in keeps its values in memory.
 */
package com.paypal.manticore;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class JsExecutor {
    private final ReentrantLock lock = new ReentrantLock();

    public void run(Runnable work) {
        lock.lock();
        try {
            work.run();
        } finally {
            lock.unlock();
        }
    }

    /** The SDK queues this work on its engine thread without waiting; here it runs at once. */
    public void runNoWait(Runnable work) {
        run(work);
    }

    public <T> T run(Callable<T> work) {
        lock.lock();
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
    }
}
