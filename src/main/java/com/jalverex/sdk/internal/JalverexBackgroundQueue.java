/*
 * Runs posted tasks one at a time on its own thread through an Android Looper, and serves as an
 * Executor. The constructor starts the thread and blocks until run() has created the Handler, so
 * execute and executeDelayed can be used as soon as it returns. requestStop posts a final task
 * that ends the loop and then runs an optional callback on that thread.
 */
package com.jalverex.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.jalverex.sdk.JalverexUtils;

import java.util.concurrent.Executor;

public class JalverexBackgroundQueue extends Thread implements Executor {
    private String tag = "";
    private final Object looperStartedEvent =  new Object();
    private Handler handler = null;
    private long threadId;
    private boolean running = false;

    public JalverexBackgroundQueue(String name) {
        if(name!=null)
            setName(name);
        tag = name;
        requestStart();
    }
    public JalverexBackgroundQueue() {
        this(null);
    }

    @Override
    public void run() {
        // Must come before new Handler(), which binds to the calling thread's Looper and throws if
        // none is prepared.
        Looper.prepare();

        synchronized (looperStartedEvent) {
            JalverexLog.VDLog(tag, "New thread started with ID: " + Thread.currentThread().getId());
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            // Wakes the thread waiting in requestStart; handler and threadId are set under the
            // same lock, so the waiter sees both.
            looperStartedEvent.notify();
        }

        // Blocks here running posted runnables until the quit task from requestStop ends the loop.
        Looper.loop();
    }
    public void requestStart() {
        if(running) return;
        running = true;
        // With handler cleared, the wait loop below blocks until run() publishes the new Handler.
        handler = null;
        this.start();
        // Wait until the looper thread has created its handler
        synchronized (looperStartedEvent) {
            // Loops until run() has published the handler. An interrupt is kept for the caller
            // once the handler is set.
            boolean interrupted = false;
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    JalverexLog.VDLog(tag, "Interrupted while starting looper thread");
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
    public void requestStop(final Runnable done) {
        if(!running) {
            JalverexLog.VDLog(tag, "Stopping thread... not running " + getName());
            return;
        }
        running = false;
        JalverexLog.VDLog(tag, "Stopping thread... " + getName());
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // quitSafely still runs messages that are already due before ending, while quit
                // drops all pending ones; done then runs on the looper thread.
                if (JalverexUtils.isApiLevelAtLeast(18))
                    Looper.myLooper().quitSafely();
                else Looper.myLooper().quit();
                if(done!=null) done.run();
                JalverexLog.VDLog(tag, "Looper thread finished " + getName());
            }
        });
    }

    public void requestStop() {
        requestStop(null);
    }
    public boolean checkOnLooperThread() {
        // threadId is only set once run() starts, so this is meaningful after requestStart
        // returns.
        return Thread.currentThread().getId() == threadId;
    }

    @Override
    public void execute(Runnable runnable) {
        // When not running, the runnable is only logged and never runs; executeDelayed's delay is
        // in milliseconds.
        if(!running) JalverexLog.VDLog(tag, "Running looper executor without calling requestStart()" + getName());
        else this.handler.post(runnable);
    }
    public void executeDelayed(Runnable runnable, int delay) {
        if(!running) JalverexLog.VDLog(tag, "Running looper executor without calling requestStart()" + getName());
        else this.handler.postDelayed(runnable, delay);
    }
}
