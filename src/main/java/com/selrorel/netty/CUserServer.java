/*
 * Runs the Netty 3 server that accepts clients, together with a file transfer server on
 * Constant.FILE_SERVER_PORT that starts only after the bind succeeds. sendMessage sends a file
 * head to one client from a shared pool and records its files in userFiles, keyed by channel. The
 * file server reports each file through setResult, and getResult, run when a client leaves, saves
 * finished files to history and reports them to analytics. userFiles is static, so every server
 * instance and LogoutServerHandler share it. close shuts the file server, the channels, the
 * channel group and the bootstrap, ignoring any failure.
 */
package com.selrorel.netty;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.FileResult;
import com.selrorel.obj.MsgFileHead;
import com.selrorel.server.FileTransferServer;
import com.selrorel.tools.Constant;
import com.selrorel.tools.DBUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CUserServer {
	private ChannelGroup allChannels = new DefaultChannelGroup();
	EventBus mEventBus = EventBus.getDefault();

	private static final String TAG = "MShare";
	// 线程池
	public static final ExecutorService serverExector = Executors.newCachedThreadPool();
	private Timer timer = new HashedWheelTimer();
	// 端口号
	private final int port;
	private ServerBootstrap bootstrap;
	static {
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				System.setProperty("java.net.preferIPv4Stack", "true");
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Holds one FileResult per channel; a new send replaces the older entry.
	 */
	static ConcurrentHashMap<Channel, FileResult> userFiles = new ConcurrentHashMap<Channel, FileResult>(4);
	private FileTransferServer fileServer;

	public CUserServer(int port) {
		this.port = port;
		// 实例化一个Netty服务器端启动器
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// 设置一个处理客户端消息和各种消息事件的类(Handler)
		bootstrap.setPipelineFactory(new ServerPipelineFactory(this, timer));
		// The child. prefix applies these options to each accepted connection, not to the
		// listening socket.
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setOption("child.keepAlive", true);

		// Created here but started only in run, after the bind.
		fileServer = new FileTransferServer(this, Constant.FILE_SERVER_PORT); // 文件服务器
	}

	public void close() {
		try {
			fileServer.close();
			if (allChannels != null) {
				allChannels.close().awaitUninterruptibly();
			}
			ServerChannelGroup.close();
			if (bootstrap != null) {
				bootstrap.releaseExternalResources();
			}

		} catch (Exception ex) {
		}
	}

	public static void sendMessage(Channel connection, Object obj) {
		// A closed channel or a null object is dropped without notice.
		if (connection != null && connection.isConnected() && obj != null) {
			serverExector.execute(new SendMessageRunnable(connection, obj));
		}
	}

	private static class SendMessageRunnable implements Runnable {
		private Object mObj;
		private Channel mConnnection;

		public SendMessageRunnable(Channel connection, Object obj) {
			mObj = obj;
			mConnnection = connection;
		}

		@Override
		public void run() {
			if (mConnnection != null) {
				// obj must be a MsgFileHead; any other type throws ClassCastException on the pool
				// thread, and nothing is sent.
				MsgFileHead msg = (MsgFileHead) mObj;
				FileResult result = new FileResult();
				result.addInfos(msg.fileInfo);
				// Recorded before the write, so the entry exists before the client can answer the
				// head.
				userFiles.put(mConnnection, result);
				String jstr = JSON.toJSONString(mObj);
				Log.v(TAG, "SendMessageRunnable：" + jstr);
				mConnnection.write(jstr);
			}
		}
	}

	/**
	 * 启动服务
	 */
	public void run() {
		try {
			// bind throws on failure, so neither the analytics event nor the file server follows a
			// failed bind.
			bootstrap.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Log.v(TAG, "Netty服务器端接收消息服务开启成功,端口号为：" + port);
		MobclickAgent.onEvent(MShareApplication.getInstance(), "CREATE_SERVER_SUCCESS");
		fileServer.start();
	}

	public void setResult(Channel channel, FileInfo info, boolean success, long receiveLength) {
		FileResult result = userFiles.get(channel);
		if (result != null) {
			// Reports for a channel with no recorded send are dropped.
			result.setResult(info, success, receiveLength);
		}
	}

	public FileResult getResult(Channel channel) {
		FileResult result = userFiles.get(channel);
		if (result != null) {
			Collection<FileResult.FileState> states = result.results.values();
			FileResult.FileState state;
			for (Iterator<FileResult.FileState> itr = states.iterator(); itr.hasNext();) {
				state = itr.next();
				FileInfo fileInfo = state.info;
				String relativePath = fileInfo.relativePath;
				// a folder has no file request of its own, so it is saved as the receiver saves it
				if (state.done || fileInfo.IsDir) { // 文件发送成功，自动存入到数据库里
					Log.e(TAG, "getResult：" + state.info.fileName);
					// Only top-level entries are saved. For example, relativePath "a.jpg" with
					// fileName "a.jpg" is saved, while "photos/a.jpg" with fileName "a.jpg" is
					// not; an empty path counts as top level.
					if (TextUtils.isEmpty(relativePath)) {
						ShareFileHistroyObj fileHistory = DBUtils.buildShareFileHistroyObj(fileInfo, 1);
						DBUtils.saveFileHistoryInfo(fileHistory);
					} else if (relativePath.equals(fileInfo.fileName)) {
						ShareFileHistroyObj fileHistory = DBUtils.buildShareFileHistroyObj(fileInfo, 1);
						DBUtils.saveFileHistoryInfo(fileHistory);
					}

					// 友盟统计
					Map<String, String> map = new HashMap<String, String>();
					map.put("filename", state.info.fileName);
					MobclickAgent.onEvent(MShareApplication.getInstance(), "SEND_SUCCESS", map);

				}
			}
		}
		// Null when the channel never received a file head.
		return result;
	}
}
