/*
 * Holds one history record, passed between Android components as a Parcelable, plus a play state
 * used only by the history list. writeToParcel and CREATOR write and read the same eleven fields
 * in the same order. playState is not among them, so a record rebuilt from a parcel starts at
 * INIT_STATE. updatePlayState and updatePlayView work together: a tap advances the state, then the
 * view method draws it on the row's icon and play mark.
 */
package com.selrorel.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.selrorel.sharing.R;

/**
 * One row of the transfer history. type is 0 for a received file and 1 for a shared one; files
 * sent or received together share a batchTime. The play state of a song is kept only while the
 * history screen shows it.
 */
public class ShareFileHistroyObj implements Parcelable {

    public enum PLAYSTATE {
        INIT_STATE, PLAY_STATE, PAUSE_STATE
    }

    private int _id;
    private String name;
    private long size;
    private String path;
    private long time;
    private String fileType;
    private String packageName;
    private String version;
    private String relativePath;
    private int type;
    private long batchTime;
    /**
     * transient has no effect on Parcel writing; what keeps this state out of parcels is that
     * writeToParcel skips it.
     */
    private transient PLAYSTATE playState = PLAYSTATE.INIT_STATE;

    public ShareFileHistroyObj() {
    }

    /**
     * Within this class _id is set only in createFromParcel, so a record made with the constructor
     * has 0.
     */
    public int get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getBatchTime() {
        return batchTime;
    }

    public void setBatchTime(long batchTime) {
        this.batchTime = batchTime;
    }

    public PLAYSTATE getPlayState() {
        return playState;
    }

    public void setPlayState(PLAYSTATE playState) {
        this.playState = playState;
    }

    /** A tap moves a song from not started to playing, and then between playing and paused. */
    public void updatePlayState() {
        // Any state other than PLAY_STATE goes to PLAY_STATE, so both INIT and PAUSE start
        // playing, and PLAY goes to PAUSE.
        playState = playState == PLAYSTATE.PLAY_STATE ? PLAYSTATE.PAUSE_STATE : PLAYSTATE.PLAY_STATE;
    }

    /**
     * Shows the state: the disk turns while playing, and the play or pause mark stands on it once
     * the song has been started.
     */
    public void updatePlayView(View icon, ImageView playAction, Animation rotate) {
        // The disk image is set only when icon is an ImageView; other views get only the animation
        // handling below.
        if (icon instanceof ImageView) {
            ((ImageView) icon).setImageResource(R.drawable.cshare_history_ringtones_disk);
        }
        if (playState == PLAYSTATE.INIT_STATE) {
            // INVISIBLE keeps the mark's space, so the row layout does not shift when the song
            // starts.
            playAction.setVisibility(View.INVISIBLE);
        } else {
            playAction.setImageResource(playState == PLAYSTATE.PLAY_STATE
                    ? R.drawable.cshare_history_ringtones_play : R.drawable.cshare_history_ringtones_pause);
            playAction.setVisibility(View.VISIBLE);
        }
        if (playState == PLAYSTATE.PLAY_STATE && rotate != null) {
            // A null rotate leaves the disk still even while the song plays.
            icon.startAnimation(rotate);
        } else {
            // clearAnimation also stops a spin left over from an earlier record, which matters
            // when the same view shows another record.
            icon.clearAnimation();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel exactly, so a new field
        // has to be added in both places at the same position.
        dest.writeInt(_id);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(path);
        dest.writeLong(time);
        dest.writeString(fileType);
        dest.writeString(packageName);
        dest.writeString(version);
        dest.writeString(relativePath);
        dest.writeInt(type);
        dest.writeLong(batchTime);
    }

    public static final Creator<ShareFileHistroyObj> CREATOR = new Creator<ShareFileHistroyObj>() {
        @Override
        public ShareFileHistroyObj createFromParcel(Parcel in) {
            // Fields are assigned directly, bypassing the setters, and playState keeps its
            // INIT_STATE initializer.
            ShareFileHistroyObj obj = new ShareFileHistroyObj();
            obj._id = in.readInt();
            obj.name = in.readString();
            obj.size = in.readLong();
            obj.path = in.readString();
            obj.time = in.readLong();
            obj.fileType = in.readString();
            obj.packageName = in.readString();
            obj.version = in.readString();
            obj.relativePath = in.readString();
            obj.type = in.readInt();
            obj.batchTime = in.readLong();
            return obj;
        }

        @Override
        public ShareFileHistroyObj[] newArray(int size) {
            return new ShareFileHistroyObj[size];
        }
    };
}
