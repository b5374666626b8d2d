/*
 * Runs the listener's onTaskExecuting on a background thread and hands its Boolean result to
 * onTaskFinish on the main thread. As with any AsyncTask, one instance can be executed only once.
 */
package com.mellario.iptv.android.netutil;

import android.content.Context;
import android.os.AsyncTask;

public class CommonAsyncTask extends AsyncTask<Void, Void, Boolean> {

    public interface asyncTaskListener {
        Boolean onTaskExecuting();

        void onTaskFinish(Boolean success);
    }

    private final asyncTaskListener listener;

    /**
     * Only the listener is kept; the context and showProgress are ignored.
     */
    public CommonAsyncTask(Context context, boolean showProgress, asyncTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return listener.onTaskExecuting();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onTaskFinish(success);
    }
}
