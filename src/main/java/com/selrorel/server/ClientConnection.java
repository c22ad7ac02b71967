/*
 * Declares callbacks for a client connection's close, received file list and server readiness.
 */
package com.selrorel.server;

import com.selrorel.obj.FileInfo;

import java.util.List;

public class ClientConnection {

	public static interface IClientConnectionListener {
		public void onClose();

		public void onReceiveFiles(List<FileInfo> files);

		void onServerReady();
	}

}
