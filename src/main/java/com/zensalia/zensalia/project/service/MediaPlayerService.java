/*
 * A started service that turns each start intent's action into one call on a controller kept in a
 * static field, so the controller must be set before actions arrive.
 */
package com.zensalia.zensalia.project.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zensalia.zensalia.project.interfaces.PlayerControllerInterface;
import com.zensalia.zensalia.project.player.CCPlayer;

/**
 * Receives the playback notification's actions (CCPlayer.ACTION_PLAY, ACTION_PAUSE, ACTION_NEXT,
 * ACTION_PREVIOUS) and passes them to the player controller, which MainActivity registers with
 * setController in onCreate.
 */
public class MediaPlayerService extends Service {

    /**
     * Static so that it outlives any one service instance; it stays null until setController runs.
     */
    private static PlayerControllerInterface controller;

    public static void setController(PlayerControllerInterface playerController) {
        controller = playerController;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action, with an unknown action, or arriving while no controller is
        // set are dropped without effect.
        if (intent != null && intent.getAction() != null && controller != null) {
            switch (intent.getAction()) {
                case CCPlayer.ACTION_PLAY:
                    controller.play();
                    break;
                case CCPlayer.ACTION_PAUSE:
                    controller.pause();
                    break;
                case CCPlayer.ACTION_NEXT:
                    controller.nextSong();
                    break;
                case CCPlayer.ACTION_PREVIOUS:
                    controller.prevSong();
                    break;
                default:
                    break;
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Returning null refuses binding, so the service is used only through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
