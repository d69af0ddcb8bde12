package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader API's background work, one task at a time in the order given, on a daemon
 * thread.
 */
public class Runner {

    private static final Runner instance = new Runner();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "rua-runner");
        thread.setDaemon(true);
        return thread;
    });

    private Runner() {
    }

    public static Runner getInstance() {
        return instance;
    }

    public void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
