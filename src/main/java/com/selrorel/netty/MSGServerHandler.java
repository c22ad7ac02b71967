/*
 * Reads the messages clients send to the server, each a string of JSON. The heartbeat "==" is
 * skipped. A type 1 message is a user joining: its MsgUserInfo goes into a new ClientAttacheObject
 * attached to the channel, and an EventBus Message with what 11 then carries the channel to
 * subscribers. An error inside a message is printed and the channel stays open, while an exception
 * event closes it.
 */
package com.selrorel.netty;

import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selrorel.obj.MsgUserInfo;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class MSGServerHandler extends SimpleChannelUpstreamHandler {
	private final static String TAG = MSGServerHandler.class.getName();
	private CUserServer mServer;

	public MSGServerHandler(CUserServer server) {
		mServer = server;

	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		try {
			String jstr = (String) e.getMessage();
			if (jstr.equals("==")) { // 如果是心跳消息，不用记录
				return;
			}

			JSONObject jsonObject = JSON.parseObject(jstr);
			Log.d("gggl", "messageReceived jstr = " + jstr);
			if (jsonObject != null) {
				// A missing type throws when unboxed and is caught below.
				Integer type = jsonObject.getInteger("type");
				if (type == 1) {// 用户进入
					MsgUserInfo info = JSON.parseObject(jstr, MsgUserInfo.class);
					if (info != null) {
						ClientAttacheObject obj = new ClientAttacheObject();
						obj.userInfo = info;
						// Replaces any attachment set earlier, so a second join resets the
						// transfer counts.
						ctx.getChannel().setAttachment(obj);

						Message msg = new Message();
						msg.obj = ctx.getChannel();
						msg.what = 11;
						mServer.mEventBus.post(msg);
					}
				}
				if (type == 3) {

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		Log.v(TAG, "服务器端异常，关闭[" + e.getChannel().getId() + "]通道");
		e.getChannel().close();
	}
}
