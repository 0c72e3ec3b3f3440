package com.zensalia.zensalia.project;

import android.app.Application;
import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.danikula.videocache.HttpProxyCacheServer;
import com.zensalia.zensalia.project.player.CCPlayer;

/**
 * The app's Application (named in the manifest). It sets up the player once at start and holds
 * the one JobManager and the one track cache proxy, each made the first time it is asked for.
 */
public class ZensaLiaApplication extends Application {

    private JobManager jobManager;
    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        CCPlayer.getInstance().init(this);
    }

    /**
     * The application's job queue (for PostStatJob, PostListeningJob).
     */
    public static JobManager getJobManager(Context context) {
        ZensaLiaApplication app = (ZensaLiaApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.jobManager == null) {
                app.jobManager = new JobManager(new Configuration.Builder(app).build());
            }
            return app.jobManager;
        }
    }

    /**
     * The proxy that CCPlayer plays cached tracks through and CachingManager downloads into.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        ZensaLiaApplication app = (ZensaLiaApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.proxy == null) {
                app.proxy = new HttpProxyCacheServer(app);
            }
            return app.proxy;
        }
    }
}
