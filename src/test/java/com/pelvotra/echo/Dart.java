/*
 * Test-side ResultCallback that records whichever of success, error or notImplemented arrives,
 * with answered telling a reply apart from a pending call. call sends one request through the
 * activity's messenger and returns the recorder at once. await is needed only when the reply is
 * posted to the main looper later.
 */
package com.pelvotra.echo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import results.ResultCallback;

/**
 * Plays Dart's side of one method call through the stand-in messenger and keeps its reply.
 */
public final class Dart implements ResultCallback {
    public boolean answered;
    public Object value;
    public String code;
    public String message;

    public static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart reply = new Dart();
        activity.messenger.call(channel, method, arguments, reply);
        return reply;
    }

    /** Idles the main looper until the reply comes, for 10 s at most. */
    public Dart await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The main looper runs posted tasks only when idled, so the loop idles it, then sleeps to
        // let executor threads post their replies.
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Returns after the deadline even with no reply; callers then see answered still false.
        return this;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        answered = true;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        // Recorded as the error code notImplemented with no message.
        error("notImplemented", null, null);
    }

    @Override
    public String toString() {
        // An error prints as code and message, e.g. "error busy: Updates are closed".
        return !answered ? "no reply" : code == null ? String.valueOf(value) : "error " + code + ": " + message;
    }
}
