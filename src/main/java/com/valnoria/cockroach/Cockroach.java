package com.valnoria.cockroach;

/**
 * Sends uncaught exceptions to a handler instead of letting them end the app.
 */
public final class Cockroach {

    public interface ExceptionHandler {
        void handleException(Thread thread, Throwable throwable);
    }

    public static void install(final ExceptionHandler handler) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handler.handleException(thread, throwable);
            }
        });
    }
}
