/*
 * Drives the sender's side of a transfer on the main thread. EventBus delivers hello and leave
 * messages; each hello puts the receiver's channel into ServerChannelGroup, shows its head, sends
 * it the file list as a MsgFileHead and starts a 500 ms timer. Each timer tick posts to mHandler,
 * which reads every receiver's sent bytes from its channel attachment and moves its ring. Once
 * every receiver with something to send has all of it, the timer stops and SendCompleteActivity
 * opens with the count, size and elapsed time. The fragment also writes to the host activity's
 * title, More button and file-count views.
 */
package com.selrorel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrorel.SendCompleteActivity;
import com.selrorel.netty.CUserServer;
import com.selrorel.netty.ClientAttacheObject;
import com.selrorel.netty.ServerChannelGroup;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.MsgFileHead;
import com.selrorel.server.ShareList;
import com.selrorel.sharing.R;
import com.selrorel.tools.Constant;
import com.selrorel.tools.Utils;
import com.selrorel.view.MoreClientHeadView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jboss.netty.channel.Channel;

import de.greenrobot.event.EventBus;

/**
 * The sending screen: waits for receivers, sends each one the list of the files in ShareList and
 * shows its progress. The host activity runs the server and owns the title bar.
 */
public class WIFISendFragment extends Fragment {
    /**
     * The only message mHandler acts on; the timer posts it every 500 ms.
     */
    private static final int MSG_REFRESH_PROGRESS = 1;

    private View mSendViewLayout;
    private View mMoreViewLayout;
    private ListView mFileListView;
    private LinearLayout mClientLayout;
    private TextView mTipTv;
    private TextView mTitleTv;
    // Touched on the main thread only.
    private Map<Channel, MoreClientHeadView> mClientViews = new LinkedHashMap<Channel, MoreClientHeadView>();
    /**
     * Non-null exactly while progress is being refreshed. startRefresh uses it to avoid a second
     * timer, and refreshProgress returns early when it is null.
     */
    private Timer refreshTimer;
    /**
     * The number of non-folder entries in ShareList, counted again at each hello and reported as
     * the file count on completion.
     */
    private int fileNum = 0;
    /**
     * Set each time a new timer starts; sendComplete measures the elapsed time from here.
     */
    private long mStartTime = -1;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The isAdded check makes a message that was queued before the fragment detached do
            // nothing.
            if (msg.what == MSG_REFRESH_PROGRESS && isAdded()) {
                refreshProgress();
            }
        }
    };

    public static WIFISendFragment newInstance() {
        return new WIFISendFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events arrive for the whole
        // fragment lifetime and not only while the view exists; addClient checks isAdded for that
        // reason.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.server_header_view, container, false);
        mSendViewLayout = rootView.findViewById(R.id.sendViewLayout);
        mMoreViewLayout = rootView.findViewById(R.id.moreViewll);
        mFileListView = (ListView) rootView.findViewById(R.id.fileListView);
        mClientLayout = (LinearLayout) rootView.findViewById(R.id.more_head_layout);
        mTipTv = (TextView) rootView.findViewById(R.id.tipmessage);
        // These views belong to the activity, so they are looked up on getActivity() rather than
        // on rootView. The activity's content must already hold titleTextView, rightTextView and
        // numText.
        mTitleTv = (TextView) getActivity().findViewById(R.id.titleTextView);
        // The title bar's More button opens the list of files.
        getActivity().findViewById(R.id.rightTextView).setVisibility(View.VISIBLE);

        // Folders are left out of the count and the size. For example, a folder plus files of 1 MB
        // and 3 MB reads as 2 files, 4 MB.
        long size = 0;
        int count = 0;
        for (FileInfo info : ShareList.getSendFiles()) {
            if (!info.IsDir) {
                count++;
                size += info.fileSize;
            }
        }
        TextView numTv = (TextView) getActivity().findViewById(R.id.numText);
        numTv.setText(getString(R.string.cshare_send_files_info_string, count, Utils.convertStorage(size)));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // stopRefresh also removes any refresh message still queued, so none runs after
        // destruction.
        stopRefresh();
    }

    /**
     * 1 shows the list of the files being sent, 0 the send view. The activity's back button and
     * More button tell the two apart by the title.
     */
    public void updateSendView(int type) {
        if (type == 1) {
            List<String> names = new ArrayList<String>();
            for (FileInfo info : ShareList.getSendFiles()) {
                if (!info.IsDir) {
                    // A file inside a shared folder is shown with its path. For example,
                    // relativePath "Photos" and name "a.jpg" show as "Photos/a.jpg" followed by
                    // the size.
                    String folder = info.relativePath == null ? "" : info.relativePath + "/";
                    names.add(folder + info.fileName + "  " + Utils.convertStorage(info.fileSize));
                }
            }
            mFileListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
            mSendViewLayout.setVisibility(View.GONE);
            mMoreViewLayout.setVisibility(View.VISIBLE);
            mTitleTv.setText(R.string.more_text);
        } else {
            mMoreViewLayout.setVisibility(View.GONE);
            mSendViewLayout.setVisibility(View.VISIBLE);
            mTitleTv.setText(R.string.cshare_Send);
        }
    }

    /**
     * 11: a receiver said hello (MSGServerHandler), 12: a receiver left (LogoutServerHandler).
     * obj is the receiver's channel.
     */
    public void onEventMainThread(Message msg) {
        if (msg.what == 11) {
            addClient((Channel) msg.obj);
        } else if (msg.what == 12) {
            removeClient((Channel) msg.obj);
        }
    }

    private void addClient(Channel channel) {
        ClientAttacheObject attache = (ClientAttacheObject) channel.getAttachment();
        // A channel with no attachment has sent no user info yet. A channel already in the map
        // means a repeated hello. A detached fragment has no activity to inflate with.
        if (attache == null || mClientViews.containsKey(channel) || !isAdded()) {
            return;
        }
        // The file server serves only the channels in the group.
        ServerChannelGroup.addChannel(channel);

        MoreClientHeadView headView = (MoreClientHeadView) LayoutInflater.from(getActivity())
                .inflate(R.layout.more_head_view, mClientLayout, false);
        ((ImageView) headView.findViewById(R.id.head_view)).setImageResource(Utils.getHeadImage(attache.userInfo.headImage));
        ((TextView) headView.findViewById(R.id.head_text)).setText(attache.userInfo.userName);
        mClientLayout.addView(headView);
        mClientViews.put(channel, headView);
        mTipTv.setVisibility(View.GONE);

        List<FileInfo> files = ShareList.getSendFiles();
        long sumLength = 0;
        // Reset before counting so that repeated hellos don't pile up counts.
        fileNum = 0;
        for (FileInfo info : files) {
            if (!info.IsDir) {
                fileNum++;
                sumLength += info.fileSize;
            }
        }
        // Each receiver gets its own total on its attachment, which refreshProgress compares with
        // that receiver's sent bytes.
        attache.sumLength = sumLength;
        MsgFileHead head = new MsgFileHead();
        head.fileInfo = files;
        // Sent after the channel has joined ServerChannelGroup, so the receiver is already in the
        // group when it reads the list.
        CUserServer.sendMessage(channel, head);
        // Only the first receiver starts the timer and sets mStartTime; later receivers join the
        // refresh that is already running.
        startRefresh();
    }

    private void removeClient(Channel channel) {
        MoreClientHeadView headView = mClientViews.remove(channel);
        if (headView != null) {
            mClientLayout.removeView(headView);
        }
        // When the last receiver leaves, refreshing stops and the waiting tip shows again. A later
        // hello starts a new timer and a new start time.
        if (mClientViews.isEmpty()) {
            stopRefresh();
            mTipTv.setVisibility(View.VISIBLE);
        }
    }

    private void startRefresh() {
        if (refreshTimer != null) {
            return;
        }
        mStartTime = System.currentTimeMillis();
        refreshTimer = new Timer();
        // The TimerTask runs on the timer's own thread, so it only posts to mHandler. The views
        // are touched in handleMessage on the main thread, whose looper the Handler was created
        // on.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            }
        }, 0, 500);
    }

    private void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        mHandler.removeMessages(MSG_REFRESH_PROGRESS);
    }

    /**
     * Each receiver's ring follows the bytes sent to it. A sumLength of 0 or less leaves nothing
     * to send (the file server takes failed files off it, -1 when none is left).
     */
    private void refreshProgress() {
        // Does nothing for a message posted just before stopRefresh, or after all receivers have
        // left.
        if (refreshTimer == null || mClientViews.isEmpty()) {
            return;
        }
        // allSent starts true, so a receiver whose sumLength is 0 or less never holds completion
        // back. For example, with sumLength 1000 and current 400 the ring shows 0.4 and allSent
        // turns false. With current 1200 the ring is capped at 1.0.
        boolean allSent = true;
        long sentLength = 0;
        for (Map.Entry<Channel, MoreClientHeadView> entry : mClientViews.entrySet()) {
            ClientAttacheObject attache = (ClientAttacheObject) entry.getKey().getAttachment();
            long current = attache.getCurrentLength();
            // Adds every receiver's bytes, including those with nothing left to send; this total
            // is the size reported on completion.
            sentLength += current;
            if (attache.sumLength > 0) {
                entry.getValue().setProgress(Math.min(1.0f, (float) current / attache.sumLength));
                if (current < attache.sumLength) {
                    allSent = false;
                }
            }
        }
        if (allSent) {
            // The timer is stopped before sendComplete so the completion screen opens only once.
            stopRefresh();
            sendComplete(sentLength);
        }
    }

    private void sendComplete(long sentLength) {
        float costTime = (System.currentTimeMillis() - mStartTime) / (1000f);
        // Utils.caculateStorage returns the byte total as a value at index 0 and a unit at index
        // 1, which go into separate extras.
        String[] value = Utils.caculateStorage(sentLength);
        Intent intent = new Intent(getActivity(), SendCompleteActivity.class);
        intent.putExtra(Constant.SEND_FILE, String.valueOf(fileNum));
        intent.putExtra(Constant.SEND_SIZE, value[0]);
        intent.putExtra(Constant.SEND_UNIT, value[1]);
        String format = "%.2f ";
        // Past 100 seconds the decimals are dropped. For example, 12.345 s reads "12.35 " and
        // 150.6 s reads "151 ".
        if (costTime > 100) {
            format = "%.0f ";
        }
        intent.putExtra(Constant.SEND_TIME, String.format(format, costTime));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.cshare_activity_in, R.anim.cshare_activity_out);
    }
}
