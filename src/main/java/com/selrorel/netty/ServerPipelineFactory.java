/*
 * Builds the netty pipeline for each connection to the sender's server. It starts from the
 * length-framed UTF-8 string codecs of jsonPipeline, then adds the hello handler and the logout
 * handler, both bound to the same CUserServer. The client side reuses jsonPipeline, so both ends
 * frame messages alike.
 */
package com.selrorel.netty;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.string.StringDecoder;
import org.jboss.netty.handler.codec.string.StringEncoder;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.Timer;

/**
 * The server's pipeline.
 */
public class ServerPipelineFactory implements ChannelPipelineFactory {
	private final CUserServer mServer;

	public ServerPipelineFactory(CUserServer server, Timer timer) {
		mServer = server;
	}

	/**
	 * Both ways, each message is one UTF-8 JSON string behind a 4-byte length.
	 */
	static ChannelPipeline jsonPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		// The length field sits at offset 0 and is 4 bytes long, with no adjustment, and 4 bytes
		// are stripped, so handlers receive the payload alone. For example, 00 00 00 05 followed
		// by five bytes decodes to that five-byte string.
		pipeline.addLast("frameDecoder", new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4));
		pipeline.addLast("stringDecoder", new StringDecoder(CharsetUtil.UTF_8));
		// Netty runs outbound handlers from the end of the pipeline backward. So stringEncoder
		// first turns the string into bytes, and frameEncoder then puts the 4-byte length in
		// front.
		pipeline.addLast("frameEncoder", new LengthFieldPrepender(4));
		pipeline.addLast("stringEncoder", new StringEncoder(CharsetUtil.UTF_8));
		return pipeline;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = jsonPipeline();
		// Inbound events reach msgHandler before logoutHandler.
		pipeline.addLast("msgHandler", new MSGServerHandler(mServer));
		pipeline.addLast("logoutHandler", new LogoutServerHandler(mServer));
		return pipeline;
	}
}
