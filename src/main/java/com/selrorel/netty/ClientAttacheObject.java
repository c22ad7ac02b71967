package com.selrorel.netty;

import com.selrorel.obj.MsgUserInfo;

public class ClientAttacheObject {
	public MsgUserInfo userInfo;

	private long currentTransferLength = 0;
	public long sumLength = 0;

	public synchronized void setCurrentTransferLength(long transferRang) {
		currentTransferLength += transferRang;
	}

	public synchronized void minCurrentTransferLength(long transferRang) {
		currentTransferLength -= transferRang;
	}

	public void resetCurrentLength() {
		currentTransferLength = 0;
	}

	public long getCurrentLength() {
		return currentTransferLength;
	}

}
