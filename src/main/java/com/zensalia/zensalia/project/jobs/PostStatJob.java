/*
 * Queues a job that is persisted, runs only with the network and reports one song action through
 * ApiManager.putSongStat. Its result handler only logs. Retries follow the same rule as the
 * listening job: a 4xx ANError cancels the job and anything else retries it.
 */
package com.zensalia.zensalia.project.jobs;

import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zensalia.zensalia.project.Network.ApiManager;
import com.zensalia.zensalia.project.interfaces.CompletionHandlerInterface;

public class PostStatJob extends Job {

    private String action;
    private String songId;

    public PostStatJob(String action, String songId) {
        super(new Params(1).requireNetwork().persist());
        this.action = action;
        this.songId = songId;
    }

    @Override
    public void onAdded() {
        Log.d("POSTSTAT", "new postat");
    }

    @Override
    public void onRun() throws Throwable {
        Log.d("POSTSTAT", "run postat");
        // The handler does not throw, so a failure it receives is only logged and brings no retry;
        // it unboxes success, so a null success throws.
        ApiManager.getInstance().putSongStat(songId, action, new CompletionHandlerInterface() {
            @Override
            public void handle(Boolean success, ANError error) {
                super.handle(success, error);
                if(success && error == null)
                    Log.d("POSTSTAT", "postat success");
                else
                    Log.d("POSTSTAT", "postat error");
            }
        }, getApplicationContext());
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.d("POSTSTAT", "postat retry func");
        if(throwable instanceof ANError) {

            Log.d("POSTSTAT", "postat AnError catched");
            int errorCode = ((ANError) throwable).getErrorCode();
            // Example: 401 gives CANCEL, while 503 gives RETRY, as does any throwable that is not
            // an ANError.
            return errorCode >= 400 && errorCode <= 499 ? RetryConstraint.CANCEL : RetryConstraint.RETRY;
        }

        return RetryConstraint.RETRY;
    }
}
