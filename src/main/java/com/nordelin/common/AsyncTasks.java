package com.nordelin.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so requests and downloads run side by side.
 */
public class AsyncTasks {

    @SafeVarargs
    public static <P> void safeExecuteOnExecutor(AsyncTask<P, ?, ?> asyncTask, P... params) {
        // The default serial executor would queue each task behind the one before it.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
