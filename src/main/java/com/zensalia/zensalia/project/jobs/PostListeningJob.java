/*
 * Queues a job that is persisted, needs the network and sends listening data for one song through
 * ApiManager. The constructor deep-copies the map and onRun posts it. shouldReRunOnThrowable
 * cancels the job on a 4xx ANError and retries on any other throwable.
 */
package com.zensalia.zensalia.project.jobs;

import android.support.annotation.Nullable;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.zensalia.zensalia.project.Network.ApiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostListeningJob extends Job {

    private Map<String, List<Integer>> listeningData = new HashMap<>();
    private int songId;

    public PostListeningJob(int songId, Map<String, List<Integer>> data) {
        super(new Params(1).requireNetwork().persist());
        // data must be a HashMap at runtime or this cast throws; copying the lists means later
        // edits to the caller's map do not reach the queued job.
        this.listeningData = copy((HashMap) data);
        this.songId = songId;
    }

    /**
     * Each list is copied into a new ArrayList, so the key strings are shared but the lists are
     * not; a null list value makes the ArrayList constructor throw.
     */
    public static HashMap<String,List<Integer>> copy(HashMap<String,List<Integer>> original)
    {
        HashMap<String,List<Integer>> copy = new HashMap<>();
        for (Map.Entry<String, List<Integer>> entry : original.entrySet())
        {
            copy.put(entry.getKey(),
                    new ArrayList<Integer>(entry.getValue()));
        }
        return copy;
    }

    @Override
    public void onAdded() {
        Log.d("POSTLISTENING", "new postlistening");
    }

    @Override
    public void onRun() throws Throwable {
        Log.d("POSTLISTENING", "run postlistening");
        ApiManager.getInstance().postListeningData(getApplicationContext(), songId, listeningData);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        Log.d("POSTLISTENING", "postlistening retry func");
        if(throwable instanceof ANError) {
            Log.d("POSTLISTENING", "postlistening AnError catched");
            // Example: 404 gives CANCEL, and 500 gives RETRY.
            int errorCode = ((ANError) throwable).getErrorCode();
            return errorCode >= 400 && errorCode <= 499 ? RetryConstraint.CANCEL : RetryConstraint.RETRY;
        }

        return RetryConstraint.RETRY;
    }
}
