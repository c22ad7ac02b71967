/*
 * Handles a client leaving the server, whether by disconnect or by error. Either way the channel
 * is removed from ServerChannelGroup and its finished files are saved through getResult. Its
 * userFiles entry is then dropped, and an EventBus Message with what 12 carries the channel to
 * subscribers.
 */
package com.selrorel.netty;

import android.os.Message;
import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class LogoutServerHandler extends SimpleChannelUpstreamHandler {
	private final CUserServer mServer;
	private static final String TAG = LogoutServerHandler.class.getName();

	public LogoutServerHandler(CUserServer server) {
		mServer = server;
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx,
			ChannelStateEvent e) throws Exception {
		Log.v(TAG, "断开一个连接，该连接的channelID:" + e.getChannel().getId());
		ServerChannelGroup.romoveChannelByChannelId(ctx.getChannel().getId());
		handleLLogout(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.v(TAG, "服务器端异常，关闭[" + e.getChannel().getId() + "]通道");
		handleLLogout(ctx);
		// If the channel was still connected, this close fires channelDisconnected and the logout
		// runs again; by then its userFiles entry is gone, so no file is saved twice.
		e.getChannel().close();
	}

	private void handleLLogout(ChannelHandlerContext ctx) {
		ServerChannelGroup.romoveChannelByChannelId(ctx.getChannel().getId());
		// Must run before the remove below, which deletes the results it reads.
		mServer.getResult(ctx.getChannel());
		CUserServer.userFiles.remove(ctx.getChannel());

		Message msg = new Message();
		msg.obj = ctx.getChannel();
		msg.what = 12;
		mServer.mEventBus.post(msg);
	}
}
