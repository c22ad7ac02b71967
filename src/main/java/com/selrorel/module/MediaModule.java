/*
 * Drives playback of one song at a time through PlayerService and keeps that song's play state and
 * views in step. bindService connects, and once connected a callback is registered on the
 * IMusicService. From then on, openAsync sends the song's path, the service reports onPrepared and
 * the callback starts playing, and onCompletion resets the song. Until the connection arrives, the
 * remote calls are skipped, but the song and its views are still recorded. getInstance keeps one
 * shared instance, built with the Context of its first call.
 */
package com.selrorel.module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.service.IMusicCallBack;
import com.selrorel.service.IMusicService;
import com.selrorel.service.PlayerService;

public class MediaModule {
	private Context mCtx;
	private ShareFileHistroyObj mCurrentEntity;
	private static MediaModule mMediaModule;
	private View mPlayView;
	private ImageView mBgView;
	private Animation mRotateAnimation;
	private IMusicService mIService;
	public MediaModule() {

	}

	public MediaModule(Context ctx) {
		mCtx = ctx;
		mCurrentEntity = null;
	}

	/**
	 * Makes playback run on its own: a prepared song plays at once, and a finished one goes back
	 * to its first state with its views updated.
	 */
	private IMusicCallBack.Stub mCallBack = new IMusicCallBack.Stub() {

		@Override
		public void onPrepared() throws RemoteException {
			mIService.play();
		}

		@Override
		public void onCompletion() throws RemoteException {
			resetCurrent();
		}
	};
	private ServiceConnection mConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mIService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Because the callback is registered here, onPrepared and onCompletion only arrive
			// after the service is connected.
			mIService = IMusicService.Stub.asInterface(service);
			try {
				mIService.setCallBack(mCallBack);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	public void bindService() {
		Intent it = new Intent(mCtx, PlayerService.class);
		// Prints whether the bind request was accepted; the service itself arrives later in
		// onServiceConnected.
		System.out.println(mCtx.bindService(it, mConn, Context.BIND_AUTO_CREATE));
	}

	public void unbindService() {
		mCtx.unbindService(mConn);
		resetCurrent();
	}

	/**
	 * Puts the current song back to its first state once its player is gone (played to the end,
	 * stopped or unbound), so the next tap plays it again.
	 */
	private void resetCurrent() {
		if (mCurrentEntity != null) {
			mCurrentEntity.setPlayState(ShareFileHistroyObj.PLAYSTATE.INIT_STATE);
			mCurrentEntity.updatePlayView(mPlayView, mBgView, mRotateAnimation);
			mCurrentEntity = null;
		}
	}

	/**
	 * A Context passed to any later call is ignored, since the instance already exists.
	 */
	public static MediaModule getInstance(Context ctx) {
		if (mMediaModule == null) {
			mMediaModule = new MediaModule(ctx);
		}
		return mMediaModule;
	}

	public ShareFileHistroyObj getCurrentEntity() {
		return mCurrentEntity;
	}

	public void stop() {
			try {
				// Until the service is connected nothing plays, so only the song's state is reset.
				if (mIService != null) {
					mIService.stop();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			resetCurrent();
	}

	public void openAsync(ShareFileHistroyObj ringtoneEntity, View playView,
			ImageView bgView, Animation rotateAnimation) {
		// The old song's views must be cleared before they are replaced below, because afterwards
		// only the new song's views are held.
		if (mCurrentEntity != null) {
			mCurrentEntity.setPlayState(ShareFileHistroyObj.PLAYSTATE.INIT_STATE);
			mPlayView.clearAnimation();
			mBgView.setVisibility(View.INVISIBLE);
			mRotateAnimation.cancel();
		}
		mCurrentEntity = ringtoneEntity;
		mPlayView = playView;
		mBgView = bgView;
		mRotateAnimation = rotateAnimation;
		try {
			if (mIService != null) {
				// Playback starts later, from onPrepared in the callback.
				mIService.openAsync(mCurrentEntity.getPath());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		try {
			if (mIService != null) {
				mIService.pause();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes through the same play call that the callback uses after onPrepared.
	 */
	public void continuePlay() {
		try {
			if (mIService != null) {
				mIService.play();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
