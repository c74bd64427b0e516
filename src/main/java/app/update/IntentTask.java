/*
 * Packages an intent launch as a Callable so it can be scheduled like any other task. When called,
 * it starts the intent from the manager's context, cast to an Activity, and returns null.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

/**
 * Starts the intent from the manager's activity; run on the main thread.
 */
public final class IntentTask implements Callable {
    public final int type;
    public final Intent intent;
    public final UpdateManager manager;

    public IntentTask(int i, Intent intent, UpdateManager manager) {
        this.type = i;
        this.intent = intent;
        this.manager = manager;
    }

    @Override
    public final Object call() {
        ((Activity) manager.context).startActivity(intent);
        return null;
    }
}
