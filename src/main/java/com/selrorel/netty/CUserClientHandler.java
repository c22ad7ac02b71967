/*
 * Handles the client side of the link: on connect it stores the channel and sends the user info,
 * and it turns incoming JSON strings into actions. A message of type 2 is read as a file head. Its
 * file list starts a download from the server's host through FileReceiveClient and is then passed
 * to the connection listener. Disconnects and errors are each reported to the listener once; an
 * error also closes the channel and calls the client's onClose.
 */
package com.selrorel.netty;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrorel.obj.MsgFileHead;
import com.selrorel.server.FileReceiveClient;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class CUserClientHandler extends SimpleChannelUpstreamHandler {
	private static final String TAG = CUserClientHandler.class.getName();
	private CUserClient mClient;

	public CUserClientHandler(CUserClient client) {
		mClient = client;
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);
		Log.w(TAG, "服务器主动断开");
		if (mClient.mConnectionListener != null) {
			mClient.mConnectionListener.onClose();
		}
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelConnected(ctx, e);
		// The hello can go out before connect() has kept the channel.
		mClient.channel = ctx.getChannel();
		mClient.sendUserMessage();
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		try {
			Channel channel = ctx.getChannel();
			if (channel != null) {
				String ipAddress = mClient.getHost();
				// The message arrives as a String, so the pipeline has decoded it before this
				// handler.
				String jstr = (String) e.getMessage();
				Log.v(TAG, "ipAddress:" + ipAddress);
				Log.v(TAG, "messageReceived jsonString:" + jstr);
				JSONObject jsonObject = JSON.parseObject(jstr);

				Integer type = jsonObject.getInteger("type");

				// A message without a type unboxes null here and throws, which is caught below;
				// other types are ignored.
				if (type == 2) {
					MsgFileHead msgFileHead = JSON.parseObject(jstr, MsgFileHead.class);
					if (msgFileHead != null) {
						// Files are fetched from the same host this client connected to.
						FileReceiveClient.startReceiveFile(ipAddress, msgFileHead.fileInfo);
						if (mClient.mConnectionListener != null) {
							mClient.mConnectionListener.onReceiveFiles(msgFileHead.fileInfo);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.v(TAG, "Netty客户端异常,通道Id：" + e.getChannel());
		e.getCause().printStackTrace();
		// closing a connected channel tells the listener in channelDisconnected
		boolean connected = e.getChannel().isConnected();
		e.getChannel().close();

		// Without this, a channel that failed before connecting would close without the listener
		// ever hearing of it.
		if (!connected && mClient.mConnectionListener != null) {
			mClient.mConnectionListener.onClose();
		}
		mClient.onClose();
	}
}
