/*
 * Stand-in for edtFTPj 2's EventListener: told of each command sent and reply received on the
 * control connection, of the bytes moved during a transfer, and of each transfer's start and end.
 */
package com.enterprisedt.net.ftp;

public interface EventListener {

	void commandSent(String connId, String cmd);

	void replyReceived(String connId, String reply);

	void bytesTransferred(String connId, String remoteFilename, long bytesTransferred);

	void downloadStarted(String remoteFilename, String localFilename);

	void downloadCompleted(String remoteFilename, String localFilename);

	void uploadStarted(String localFilename, String remoteFilename);

	void uploadCompleted(String localFilename, String remoteFilename);
}
