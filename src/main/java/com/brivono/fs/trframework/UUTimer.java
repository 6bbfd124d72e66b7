package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Named timers on one background thread. Starting a timer replaces an active timer with the same
 * id; a delay of 0 or less fires at once. Callbacks run on the timer thread.
 */
final class UUTimer {

    interface TimerDelegate {
        void onTimer(UUTimer timer, Object userInfo);
    }

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "UUTimer");
        thread.setDaemon(true);
        return thread;
    });
    private static final HashMap<String, UUTimer> activeTimers = new HashMap<>();

    private final String timerId;
    private final long interval;
    private final boolean repeat;
    private final Object userInfo;
    private final TimerDelegate delegate;
    private ScheduledFuture<?> future;

    UUTimer(String timerId, long interval, boolean repeat, Object userInfo, TimerDelegate delegate) {
        this.timerId = timerId;
        this.interval = interval;
        this.repeat = repeat;
        this.userInfo = userInfo;
        this.delegate = delegate;
    }

    /**
     * Starts the timer.
     */
    void start() {
        synchronized (activeTimers) {
            UUTimer previous = activeTimers.put(timerId, this);
            if (previous != null) {
                previous.future.cancel(false);
            }
            future = repeat
                    ? executor.scheduleAtFixedRate(this::fire, interval, Math.max(1, interval), TimeUnit.MILLISECONDS)
                    : executor.schedule(this::fire, interval, TimeUnit.MILLISECONDS);
        }
    }

    private void fire() {
        if (!repeat) {
            synchronized (activeTimers) {
                activeTimers.remove(timerId, this);
            }
        }
        try {
            delegate.onTimer(this, userInfo);
        } catch (Exception e) {
            Logger.error(UUTimer.class, timerId, e);
        }
    }

    /**
     * The active timer with this id, or null.
     */
    static UUTimer findActiveTimer(String timerId) {
        synchronized (activeTimers) {
            return activeTimers.get(timerId);
        }
    }

    /**
     * Starts a one-shot timer under this id.
     */
    static void startTimer(String timerId, long delay, Object userInfo, TimerDelegate delegate) {
        new UUTimer(timerId, delay, false, userInfo, delegate).start();
    }

    /**
     * Cancels every timer whose id starts with the prefix (a peripheral's address).
     */
    static void cancelAll(String prefix) {
        synchronized (activeTimers) {
            for (String timerId : new ArrayList<>(activeTimers.keySet())) {
                if (timerId.startsWith(prefix)) {
                    cancelActiveTimer(timerId);
                }
            }
        }
    }

    /**
     * Cancels the timer with this id, if any.
     */
    static void cancelActiveTimer(String timerId) {
        synchronized (activeTimers) {
            UUTimer timer = activeTimers.remove(timerId);
            if (timer != null) {
                timer.future.cancel(false);
            }
        }
    }
}
