/*
 * A bound service that wraps one MediaPlayer behind the IMusicService binder. openAsync releases
 * any earlier player and builds a new one. It forwards the new player's prepared and completion
 * events to the callback stored by setCallBack, then starts asynchronous preparation. play and
 * pause act on the current player, while stop and onDestroy release it. The binder calls and the
 * player's listeners all share the player and callback fields.
 */
package com.selrorel.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Plays one song at a time for the history screen, which binds to it. openAsync prepares the
 * file and reports onPrepared (the caller then calls play); the end of the song is reported by
 * onCompletion.
 */
public class PlayerService extends Service {
    private MediaPlayer mPlayer;
    private IMusicCallBack mCallBack;

    private final IMusicService.Stub mBinder = new IMusicService.Stub() {

        @Override
        public void openAsync(String path) throws RemoteException {
            // Releasing first keeps at most one player alive at a time.
            release();
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        // The callback is read when the event fires, so a callback set after
                        // openAsync still hears it; with no callback set, the event is dropped.
                        if (mCallBack != null) {
                            mCallBack.onPrepared();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try {
                        if (mCallBack != null) {
                            mCallBack.onCompletion();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            // If setDataSource throws an IOException, prepareAsync is never called, so onPrepared
            // never reaches the caller.
            try {
                mPlayer.setDataSource(path);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void play() throws RemoteException {
            // The player is null before any openAsync and after stop, and then play does nothing.
            if (mPlayer != null) {
                mPlayer.start();
            }
        }

        @Override
        public void pause() throws RemoteException {
            // Pause only acts on a player that is playing.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }

        @Override
        public void stop() throws RemoteException {
            release();
        }

        @Override
        public void setCallBack(IMusicCallBack callBack) throws RemoteException {
            mCallBack = callBack;
        }
    };

    /**
     * Frees the player and clears the field, so later play and pause calls do nothing until the
     * next openAsync.
     */
    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
