package com.selrorel.netty;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.util.Timer;

/**
 * The client's pipeline, framed as the server's: a 4-byte length, then a UTF-8 JSON string.
 */
public class CUserClientPipelineFactory implements ChannelPipelineFactory {
	private final CUserClient mClient;

	public CUserClientPipelineFactory(CUserClient client, Timer timer) {
		mClient = client;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = ServerPipelineFactory.jsonPipeline();
		pipeline.addLast("clientHandler", new CUserClientHandler(mClient));
		return pipeline;
	}
}
