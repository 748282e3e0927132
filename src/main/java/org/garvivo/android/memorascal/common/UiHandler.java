package org.garvivo.android.memorascal.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread after a delay.
 */
public class UiHandler {
    public interface UiRunnable {
        void run();
    }

    public static void postDelayed(UiRunnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable::run, delayMillis);
    }
}
