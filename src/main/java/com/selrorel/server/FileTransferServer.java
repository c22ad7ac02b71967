/*
 * Accepts download connections on one port and runs each in its own FileTransferThread. run binds
 * the ServerSocket and loops on accept until close() shuts the socket, which makes accept throw
 * and ends the thread. Each socket is paired with the control channel for the same IP from
 * ServerChannelGroup.
 */
package com.selrorel.server;

import android.util.Log;

import com.selrorel.netty.CUserServer;
import com.selrorel.netty.ServerChannelGroup;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jboss.netty.channel.Channel;

public class FileTransferServer extends Thread {
	private ServerSocket sSocket = null;
	private List<FileTransferThread> clients = new ArrayList<FileTransferThread>();
	/**
	 * 32 KB; also the chunk size FileTransferThread reads the file in.
	 */
	static final int SOCKET_BUFFER = 32 * 1024;
	private CUserServer userServer;
	private int mPort;
	public FileTransferServer(CUserServer server,int port) {
		this.userServer = server;
		this.mPort = port;
	}
	
	public void close(){
		if(sSocket!=null){
			try {
				sSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Closing each thread's socket makes its send loop stop or its write throw.
	 */
	public void clearAllClient(){
		for(FileTransferThread ft:clients){
			ft.close();
		}
		clients.clear();
	}
	public boolean isClosed(){
		return sSocket ==null?true:sSocket.isClosed();
	}
	public void run() {
		super.run();
		Log.d("MShareServer", "文件服务器启动:"+mPort);
		try {
			sSocket = new ServerSocket(mPort);
			// Runs until close() is called from another thread.
			while (!sSocket.isClosed()&&sSocket!=null) {
				Socket socket = sSocket.accept();
				socket.setSendBufferSize(SOCKET_BUFFER);
				socket.setTcpNoDelay(true);
				socket.setTrafficClass(0x08);
				Channel channel = ServerChannelGroup.getChannelByIp(socket.getInetAddress().getHostAddress());
				FileTransferThread fileTransferThread = new FileTransferThread(socket,userServer,channel);
				// Finished threads are dropped on each accept, so the list does not keep growing
				// with completed transfers.
				for (Iterator<FileTransferThread> it = clients.iterator(); it.hasNext();) {
					if (!it.next().isAlive()) it.remove(); // a finished transfer
				}
				clients.add(fileTransferThread);
				fileTransferThread.start();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d("MShareServer", "文件服务器退出:"+mPort);
	}

}
