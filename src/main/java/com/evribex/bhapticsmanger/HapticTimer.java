package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs callback.onCheck every interval ms (default 40) on one executor thread. Each run schedules
 * the next, so the delay counts from when the callback returns.
 */
public class HapticTimer implements Runnable {

  public static final String TAG = LogUtils.makeLogTag(HapticTimer.class);
  private int interval = 40;
  private Callback callback;
  private ScheduledThreadPoolExecutor exec;
  private AtomicBoolean isRunning = new AtomicBoolean(false);
  private AtomicBoolean waitingForNext = new AtomicBoolean(false);


  public HapticTimer(Callback callback) {
    this.callback = callback;
    exec = new ScheduledThreadPoolExecutor(1);
  }

  public HapticTimer(Callback callback, int interval) {
    this.callback = callback;
    this.exec = new ScheduledThreadPoolExecutor(1);
    this.interval = interval;
  }


  @Override
  public void run() {
    // After stop(), the pending run ends the chain and clears waitingForNext so start() can
    // schedule again. start() holds the same lock, so it never finds a chain that is ending.
    synchronized (this) {
      if (!isRunning.get()) {
        waitingForNext.set(false);
        return;
      }
    }
    // A failing check is logged, and the chain goes on.
    try {
      callback.onCheck();
    } catch (Exception e) {
      Log.e(TAG, "run: " + e.getMessage(), e);
    }
    waitingForNext.set(true);
    exec.schedule(this, interval, TimeUnit.MILLISECONDS);
  }

  public synchronized void start() {
    if (isRunning.get()) {
      return;
    }
    isRunning.set(true);
    Log.d(TAG, "HapticTimer start: ");
    // A run is still pending from before stop(). It will continue the chain, and scheduling
    // another would double the rate.
    if (waitingForNext.get()) {
      return;
    }

    waitingForNext.set(true);
    exec.schedule(this, interval, TimeUnit.MILLISECONDS);
  }

  public void stop() {
    Log.d(TAG, "HapticTimer stop: ");
    isRunning.set(false);
  }

  public interface Callback {

    void onCheck();
  }
}
