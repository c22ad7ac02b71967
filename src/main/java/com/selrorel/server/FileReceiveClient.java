/*
 * Downloads a list of files from a sharing peer, one socket per file, on a shared two-thread pool.
 * startReceiveFile clears the previous results and queues one ReceiveRunnable per FileInfo. Each
 * runnable resolves its target under Constant.APPFOLDER, sends the length-prefixed FileInfo
 * request and streams the reply bytes to disk. It then records history and running totals. The
 * static clients and runnables lists let closeAllClient, called from another thread, stop queued
 * runnables and close open sockets, while result collects completed files for getRecentlyReceived.
 */
package com.selrorel.server;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.selrorel.MShareApplication;
import com.selrorel.db.ShareFileHistroyObj;
import com.selrorel.fragment.adapter.FileCategory;
import com.selrorel.obj.FileInfo;
import com.selrorel.obj.FileResult;
import com.selrorel.tools.Constant;
import com.selrorel.tools.DBUtils;
import com.selrorel.tools.MediaScanner;
import com.selrorel.tools.MsgTools;
import com.selrorel.tools.Utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileReceiveClient {
	/**
	 * At most two files download at once; further runnables wait in the pool's queue.
	 */
	public static ExecutorService RECEIVE_EXECUTOR = Executors
			.newFixedThreadPool(2);
	private static final String TAG = FileReceiveClient.class.getName();

	/**
	 * Copy-on-write, so closeAllClient can iterate while worker threads add sockets.
	 */
	private static List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private static List<ReceiveRunnable> runnables  =new CopyOnWriteArrayList<FileReceiveClient.ReceiveRunnable>();
	/**
	 * Keyed by file path, so a path received twice in one batch keeps only its last state; it is
	 * cleared at the start of each batch.
	 */
	private static FileResult result = new FileResult();

	/**
	 * Synchronized with getRecentlyReceived, so the map is not read while a worker thread writes
	 * it.
	 */
	public static synchronized void saveFileHistoryInfo(ShareFileHistroyObj shareFileHistroyObj,FileInfo info){
		MShareApplication.db.save(shareFileHistroyObj);
		result.results.put(info.filePath, new FileResult.FileState(info, true,info.lastProgressLength));
	}
	/**
	 * Adds one file, and size bytes, to the running totals persisted through Utils.
	 */
	private static void saveTransferFiles(long size){
		int filesNumbers = Utils.getFilesNumber(MShareApplication.mContext);
		filesNumbers++;
		Utils.setFilesNumber(MShareApplication.mContext, filesNumbers);
		
		Long totalSize = Utils.getAllTotalNumber(MShareApplication.mContext);
		totalSize += size;
		Utils.setAllTotalNumber(MShareApplication.mContext, totalSize);
	}
	/**
	 * Returns a new list, so callers can iterate it while downloads keep adding states.
	 */
	public static synchronized ArrayList<FileInfo> getRecentlyReceived(){
		Collection<FileResult.FileState> states = result.results.values();
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		for(FileResult.FileState state:states){
			files.add(state.info);
		}
		return files;
	}
	/**
	 * Setting isStop only stops runnables that have not started yet. A runnable already reading is
	 * ended by closing its socket: the blocked read throws, and the file is marked canceled.
	 */
	public static void closeAllClient(){
		for(ReceiveRunnable runnable:runnables){
			runnable.isStop = true;
		}
		runnables.clear();
		for (Socket s : clients) {
			if (s != null) {
				try {
					s.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		clients.clear();
	}
	/**
	 * Runnables are queued in list order, so with the two-thread pool the first two files start
	 * first. mServerIp must answer on Constant.FILE_SERVER_PORT.
	 */
	public static void startReceiveFile(String mServerIp,
			List<FileInfo> fileInfos) {
		result.results.clear();
		for (FileInfo fileInfo : fileInfos) {
			Log.e(TAG, "receive:" + fileInfo.fileName + " path:"
					+ fileInfo.filePath);
			ReceiveRunnable runnable = new ReceiveRunnable(fileInfo, mServerIp);
			RECEIVE_EXECUTOR.execute(runnable);
			runnables.add(runnable);
		}
	}

	/**
	 * Creates missing parents too, and does nothing if the folder already exists.
	 */
	public static void mkDir(FileInfo fileInfo) {
		File rootDirectory = new File(Constant.APPFOLDER, fileInfo.relativePath);
		if (!rootDirectory.exists()) {
			rootDirectory.mkdirs();
		}
	}

	private static class ReceiveRunnable implements Runnable {
		private FileInfo fileInfo;
		private String mServerIp;
		/**
		 * Read only at the start of run, so setting it after a download has begun has no effect on
		 * that download.
		 */
		public boolean isStop = false; 

		public ReceiveRunnable(FileInfo info, String serverIp) {
			this.mServerIp = serverIp;
			this.fileInfo = info;
		}

		@Override
		public void run() {
			if (isStop) {
				return;
			}
			File rootDirectory = null;
			Socket client = null;
			BufferedInputStream bis = null;
			DataOutputStream dous = null;
			FileOutputStream fileOut = null;
			try {
				// Only the last segment of the sender's path is kept; the folders come from
				// relativePath instead.
				String fileName = new File(fileInfo.filePath).getName();
				// Apks named base.apk are saved under the app's name instead, e.g. applicationName
				// Maps gives Maps.apk, so several such apps do not overwrite one file.
				if (fileName.equalsIgnoreCase("base.apk")
						&& fileInfo.fileType == FileCategory.Apk) {
					fileName = fileInfo.applicationName + ".apk";
				}
				if (fileInfo.relativePath != null) {
					rootDirectory = new File(Constant.APPFOLDER,
							fileInfo.relativePath);
				} else {
					rootDirectory = new File(Constant.APPFOLDER);
				}
				// a received file or folder goes under the app folder only
				String appFolder = new File(Constant.APPFOLDER).getCanonicalPath() + File.separator;
				// Both the folder and the final file are compared as canonical paths, with a
				// trailing separator on the app-folder side. Example: with app folder /x/App,
				// relativePath ../Other resolves to /x/Other/, which does not start with /x/App/
				// and is refused. The separator also keeps /x/AppB from matching.
				if (!(rootDirectory.getCanonicalPath() + File.separator).startsWith(appFolder)
						|| !new File(rootDirectory, fileName).getCanonicalPath().startsWith(appFolder)) {
					throw new IOException("Outside the app folder: " + fileInfo.relativePath + "/" + fileName);
				}
				if (!rootDirectory.exists()) {
					rootDirectory.mkdirs();
				}
				File file = null;
				if (fileInfo.IsDir) {
					file = rootDirectory;
					// nothing is downloaded for a folder: once made, it is complete
					fileInfo.setFileProgressLength(fileInfo.fileSize);
				} else {
					file = new File(rootDirectory, fileName);
					// An earlier copy is removed before downloading.
					if (file.exists()) {
						file.delete();
					}
				}
				// Folders open no socket; they go straight to media scan and history.
				if (!fileInfo.IsDir) {
					client = new Socket(mServerIp, Constant.FILE_SERVER_PORT);
					// Matches the 32 KB read buffer below and the sender's SOCKET_BUFFER.
					client.setReceiveBufferSize(32768);
					client.setTrafficClass(0x08);
					// Registered before any I/O, so closeAllClient can close it while it blocks.
					clients.add(client);
					bis = new BufferedInputStream(client.getInputStream(),
							32768);
					dous = new DataOutputStream(client.getOutputStream());
					Log.d(TAG, "write:" + System.currentTimeMillis());
					// Request framing is a 4-byte big-endian length followed by the encoded
					// FileInfo, the format FileTransferThread.reciveData reads.
					byte[] bytes = MsgTools.write(fileInfo);
					dous.writeInt(bytes.length);
					dous.write(bytes);
					dous.flush();
					fileOut = new FileOutputStream(file);
					int lengths = 0;
					byte[] sendBytes = new byte[32768];
					Log.d(TAG, "read start:" + System.currentTimeMillis());
					// The reply carries no length, so the end of the stream marks the end of the
					// file. canceled is tested after each read, so a buffer read once canceled is
					// set is discarded unwritten.
					while (!((lengths = bis.read(sendBytes)) == -1
							|| (fileInfo.canceled))) {
						// Progress counts bytes written, e.g. three full reads give 98304.
						fileInfo.setFileProgressLength(fileInfo
								.getFileProgressLength() + lengths);
						fileOut.write(sendBytes, 0, lengths);
						fileOut.flush();
					}
					fileOut.close();

					// When external storage is not mounted, the file is opened to every user:
					// through File permission methods on API 9 and later, or through chmod before
					// that.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							file.setExecutable(true, false);
							file.setReadable(true, false);
							file.setWritable(true, false);
						} else {
							String command = "chmod 777 " + file.getAbsolutePath();
							Utils.excuteCommand(command);
						}
					}
				}
				Log.d(TAG, "scannFile start:" + System.currentTimeMillis());
				// Runs for folders too, with the folder's path.
				MediaScanner.INSTANCE.scannFile(file.getAbsolutePath());
				// A canceled download keeps its partial file but gets no history or totals.
				if (!fileInfo.canceled) {
					fileInfo.batchTime = System.currentTimeMillis();
					fileInfo.filePath = file.getAbsolutePath();

					ShareFileHistroyObj shareFileHistroyObj = DBUtils
							.buildShareFileHistroyObj(fileInfo, 0);
					// History is saved only for top-level entries: a file with an empty
					// relativePath, or a folder whose relativePath equals its name, as
					// ShareList.getSendFiles sets for a shared folder. Files inside a folder are
					// counted but not listed.
					String relativePath = shareFileHistroyObj.getRelativePath();
					if (TextUtils.isEmpty(relativePath)) {
						saveFileHistoryInfo(shareFileHistroyObj, fileInfo);
					}else if(shareFileHistroyObj.getFileType().equals(FileCategory.FileDir.toString())){
						if(relativePath.equals(shareFileHistroyObj.getName())){
							saveFileHistoryInfo(shareFileHistroyObj, fileInfo);
						}
					}
					// Only files add to the totals; a folder has no bytes of its own.
					if(!shareFileHistroyObj.getFileType().equals(FileCategory.FileDir.toString())){
						saveTransferFiles(shareFileHistroyObj.getSize());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a socket closed by closeAllClient or a refused path,
				// marks the file canceled for whoever holds this FileInfo.
				fileInfo.canceled = true;
			} finally {
				// fileOut may already be closed on the normal path; closing it again is harmless.
				try {

					if (fileOut != null) {
						fileOut.close();
					}
					if (dous != null) {
						dous.close();
					}
					if (bis != null) {
						bis.close();
					}
					if (client != null) {
						client.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
