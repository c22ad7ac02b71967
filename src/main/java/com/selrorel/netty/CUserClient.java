/*
 * Netty 3 client that connects to a given host and port and sends this device's user info as JSON
 * once connected. connect hands the work to a thread pool, where run builds the bootstrap with
 * CUserClientPipelineFactory and blocks until the connect attempt ends. The handler built there
 * also stores the channel and sends the hello. Messages are written from the same pool, so a send
 * issued before the channel exists fails and is only printed. The handler reads the connection
 * listener set here to report a close or received file heads.
 */
package com.selrorel.netty;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.selrorel.obj.MsgUserInfo;
import com.selrorel.server.ClientConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

public class CUserClient {
	Channel channel;
	private ClientBootstrap bootstrap;
	private ExecutorService exector = Executors.newCachedThreadPool();
	/**
	 * Shared with the pipeline factory; onClose stops it.
	 */
	Timer timer = new HashedWheelTimer();
	private MsgUserInfo mInfo;
	private String mHost;

	static {
		// On Android 2.2 and earlier the VM is told to prefer IPv4; any failure while setting the
		// properties is ignored.
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
				System.setProperty("java.net.preferIPv4Stack", "true");
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}
		} catch (Throwable e) {
		}
	}

	public CUserClient(MsgUserInfo info, String host) {
		mInfo = info;
		mHost = host;
	}

	public String getHost() {
		return mHost;
	}

	public void setConnectionListener(ClientConnection.IClientConnectionListener l) {
		mConnectionListener = l;
	}

	ClientConnection.IClientConnectionListener mConnectionListener;

	/**
	 * 连接服务器 netty client
	 * 
	 * @param port
	 */
	public void connect(int port) {
		exector.execute(new ConnectRunnable(this, port));
	}

	public boolean isClose() {
		// True both before any connect and after the link drops.
		return !(channel != null && channel.isConnected());
	}

	private class ConnectRunnable implements Runnable {
		int mPort;
		CUserClient mClient;

		public ConnectRunnable(CUserClient client, int port) {
			mPort = port;
			mClient = client;
		}

		@Override
		public void run() {
			try {
				// Uses the outer client's host, so the host is fixed when the client is
				// constructed.
				mClient.run(mHost, mPort);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendMessage(String message) {
		exector.execute(new SendMessageRunnable(this, message));
	}

	public void sendUserMessage() {
		if (mInfo != null) {
			// Serialised with fastjson; nothing is sent when no info was given.
			sendMessage(JSON.toJSONString(mInfo));
		}
	}

	private static class SendMessageRunnable implements Runnable {
		private String mMessage;
		private CUserClient mClient;

		public SendMessageRunnable(CUserClient client, String msg) {
			mMessage = msg;
			mClient = client;
		}

		@Override
		public void run() {
			try {
				// A null channel, before connecting, throws here, and the error is only printed.
				mClient.channel.write(mMessage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void onClose() {
		// Called by the handler after an exception; it also stops the timer that the pipeline was
		// given.
		timer.stop();
		if (channel != null)
			channel.close();
	}

	public void close() {
		// Releasing external resources shuts down the bootstrap's thread pools; a later connect
		// builds a fresh bootstrap in run.
		if (channel != null)
			channel.close();
		if (bootstrap != null)
			bootstrap.releaseExternalResources();
	}

	private void run(String host, int port) throws IOException {
		// Client服务启动器
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// 设置一个处理服务端消息和各种消息事件的类(Handler)
		bootstrap.setPipelineFactory(new CUserClientPipelineFactory(this, timer));
		// awaitUninterruptibly returns on success and failure alike. After a failure the channel
		// is still stored but is not connected, which isClose reports.
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));

		// 等待连接创建成功
		channel = future.awaitUninterruptibly().getChannel();
	}
}
