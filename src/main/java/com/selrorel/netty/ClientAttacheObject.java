/*
 * Per-channel attachment holding the client's user info and byte counts for transfers; adding and
 * subtracting lock on the object, while reset and read do not.
 */
package com.selrorel.netty;

import com.selrorel.obj.MsgUserInfo;

public class ClientAttacheObject {
	public MsgUserInfo userInfo;

	private long currentTransferLength = 0;
	public long sumLength = 0;

	public synchronized void addCurrentTransferLength(long length) {
		currentTransferLength += length;
	}

	public synchronized void subtractCurrentTransferLength(long length) {
		currentTransferLength -= length;
	}

	public void resetCurrentLength() {
		currentTransferLength = 0;
	}

	public long getCurrentLength() {
		return currentTransferLength;
	}

}
