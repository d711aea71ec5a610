package com.pelviren.kshow.zxing;

import android.os.AsyncTask;

/**
 * Abstracts the method of executing an AsyncTask.
 */
public interface AsyncTaskExecInterface {
    <T> void execute(AsyncTask<T,?,?> task, T... args);
}
