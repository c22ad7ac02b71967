package com.selrorel.netty;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.channel.Channel;

/**
 * The channels of the receivers that said hello, by channel id. The file server finds a
 * receiver's channel by the IP its file socket comes from.
 */
public class ServerChannelGroup {
	private static Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	public static void addChannel(Channel channel) {
		channels.put(channel.getId(), channel);
	}

	public static Channel getChannelByIp(String ip) {
		for (Channel channel : channels.values()) {
			SocketAddress address = channel.getRemoteAddress();
			if (address instanceof InetSocketAddress
					&& ((InetSocketAddress) address).getAddress().getHostAddress().equals(ip)) {
				return channel;
			}
		}
		return null;
	}

	public static void romoveChannelByChannelId(Integer channelId) {
		channels.remove(channelId);
	}

	public static void close() {
		for (Channel channel : channels.values()) {
			channel.close().awaitUninterruptibly();
		}
		channels.clear();
	}
}
