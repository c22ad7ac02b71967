/*
 * Serves one download on an accepted socket. It reads the receiver's length-prefixed FileInfo
 * request and checks the requested path against ShareList. It then streams the file's bytes and
 * closes the socket to mark the end. Progress is added to the ClientAttacheObject of the peer's
 * control channel, and a success is reported through CUserServer.setResult and saved as an upload
 * record. When no control channel matches the peer, the constructor closes the socket and leaves
 * mClient null, so readFirstMsg fails at once and only logs.
 */
package com.selrorel.server;

import android.util.Log;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileUploadObj;
import com.selrorel.netty.CUserServer;
import com.selrorel.netty.ClientAttacheObject;
import com.selrorel.obj.FileInfo;
import com.selrorel.tools.MsgTools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.jboss.netty.channel.Channel;

/**
 * 文件传输服务
 */
public class FileTransferThread extends Thread {

	private static final String TAG = "MShare";

	private Socket mClient = null;
	private OutputStream dous = null;
	private FileInputStream fis = null;
	private CUserServer server;
	private Channel userClient;
	private ClientAttacheObject attaObject;

	public FileTransferThread(Socket socket, CUserServer server,Channel mUserClient) {
		if (mUserClient != null) {
			this.server = server;
			this.userClient = mUserClient;
			this.attaObject = (ClientAttacheObject)mUserClient.getAttachment();
			this.mClient = socket;
		}else{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		super.run();
		Log.d("MShareServer", "before running:" + System.currentTimeMillis());

		readFirstMsg(mClient);
	}

	/**
	 * Errors while reading the request are logged and end the thread without sending anything.
	 */
	private void readFirstMsg(Socket client) {
		try {
			DataInputStream dins = new DataInputStream(client.getInputStream());
			FileInfo fileinfo = reciveData(dins);
			Log.d("MShareServer", "before sendFile:" + System.currentTimeMillis());
			startSendFile(client, fileinfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * readFully blocks until all len bytes arrive or throws at end of stream, the framing
	 * FileReceiveClient writes.
	 */
	private FileInfo reciveData(DataInputStream dins) throws IOException {
		int len = dins.readInt();
		// the request is one FileInfo's JSON, far below a megabyte
		if (len < 0 || len > 1024 * 1024) {
			throw new IOException("Bad request length: " + len);
		}
		byte[] data = new byte[len];
		dins.readFully(data);
		return MsgTools.readFileObj(data);
	}

	/**
	 * The receiver detects the end of the file only by the socket closing, which the finally block
	 * does.
	 */
	public void startSendFile(Socket client, FileInfo fileInfo) {
		long currentLength =0;
		try {
			Log.d("MShareServer", "开始发送文件：" + fileInfo.fileName+ System.currentTimeMillis());
			File file = new File(fileInfo.filePath);
			// Only a path listed in ShareList, or one inside a shared folder, is sent.
			if (!isShared(file)) {
				throw new IOException("File is not shared: " + fileInfo.filePath);
			}
			fis = new FileInputStream(file);
			int len = 0;
			byte[] sendBytes = new byte[FileTransferServer.SOCKET_BUFFER];
			dous = client.getOutputStream();
			// Stops at end of file, or when close() has shut the socket.
			while (!((len = fis.read(sendBytes, 0, sendBytes.length)) == -1||mClient.isClosed())) {
				Log.d("MShareServer", "currentLength:"+currentLength+",length:"+len+":"+System.currentTimeMillis());
				currentLength+=len;
				// attaObject is null when the control channel has no attachment.
				if(attaObject!=null){
					attaObject.addCurrentTransferLength(len);
				}
				dous.write(sendBytes, 0, len);
				dous.flush();
			}
			fis.close();
			fileInfo.batchTime = System.currentTimeMillis();
			fileInfo.filePath = file.getAbsolutePath();
			server.setResult(userClient, fileInfo, true,currentLength);
			ShareFileUploadObj uploadObj = new ShareFileUploadObj();
			uploadObj.setName(fileInfo.fileName);
			uploadObj.setPath(fileInfo.filePath);
			uploadObj.setSize(currentLength);
			uploadObj.setTime(fileInfo.batchTime);
			shareFileUploadObj(uploadObj);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, the bytes already counted and the whole file size are taken back from
			// the channel's totals. A sumLength that reaches exactly 0 is set to -1.
			if(userClient!=null){
				attaObject.subtractCurrentTransferLength(currentLength);
				attaObject.sumLength-=fileInfo.fileSize;
				if(attaObject.sumLength==0){
					attaObject.sumLength =-1;
				}
			}
			fileInfo.canceled = true;
		} finally {
			try {
				if (dous != null)
					dous.close();
				if (client != null)
					client.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Compares canonical paths, so dot segments and links are resolved before matching. Example:
	 * with shared folder /s/A, the path /s/A/b.txt matches through the prefix /s/A/, but
	 * /s/AB/c.txt does not, because a separator is appended.
	 */
	private static boolean isShared(File file) throws IOException {
		String path = file.getCanonicalPath();
		for (java.util.Set<FileInfo> infos : ShareList.getShareInfoMap().values()) {
			for (FileInfo info : new java.util.ArrayList<FileInfo>(infos)) {
				if (info == null || info.filePath == null) {
					continue;
				}
				File shared = new File(info.filePath);
				String sharedPath = shared.getCanonicalPath();
				if (path.equals(sharedPath)) {
					return true;
				}
				if ((info.IsDir || shared.isDirectory())
						&& path.startsWith(sharedPath.endsWith(File.separator) ? sharedPath : sharedPath + File.separator)) {
					return true;
				}
			}
		}
		return false;
	}
	private void shareFileUploadObj(ShareFileUploadObj shareFileUploadObj){
		MShareApplication.db.save(shareFileUploadObj);
	}
	/**
	 * Called by FileTransferServer.clearAllClient from another thread. Closing mClient ends the
	 * send loop at its next check or makes the blocked write throw.
	 */
	public void close() {
		try {
			if (mClient != null)
				mClient.close();
			if (dous != null)
				dous.close();
			if (fis != null)
				fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
