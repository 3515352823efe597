/*
 * Stand-in for edtFTPj 2's FileTransferClient (no registry here serves edtFTPj 2), written from this
 * project's calls only. The FTP protocol itself is spoken by Apache Commons Net's FTPClient.
 */
package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FileTransferClient {

	private final FTPClient client = new FTPClient();
	private final AdvancedSettings advancedSettings = new AdvancedSettings();
	private final AdvancedFTPSettings advancedFTPSettings = new AdvancedFTPSettings();
	private String remoteHost;
	private int remotePort = 21;
	private String userName;
	private String password;
	private FTPConnectMode connectMode = FTPConnectMode.PASV;
	private FTPTransferType contentType = FTPTransferType.BINARY;
	private volatile EventListener listener;
	private volatile boolean cancelled;

	public class AdvancedSettings {
		public void setControlEncoding(String encoding) {
			client.setControlEncoding(encoding);
		}

		public void setTransferBufferSize(int size) {
			client.setBufferSize(size);
		}
	}

	public class AdvancedFTPSettings {
		/** Takes effect at the next connect. */
		public void setConnectMode(FTPConnectMode mode) {
			connectMode = mode;
		}
	}

	public FileTransferClient() {
		client.addProtocolCommandListener(new ProtocolCommandListener() {
			public void protocolCommandSent(ProtocolCommandEvent event) {
				EventListener l = listener;
				String cmd = event.getMessage().trim();
				if (cmd.startsWith("PASS ")) {
					cmd = "PASS ********";
				}
				if (l != null) {
					l.commandSent(connId(), cmd);
				}
			}

			public void protocolReplyReceived(ProtocolCommandEvent event) {
				EventListener l = listener;
				if (l != null) {
					l.replyReceived(connId(), event.getMessage().trim());
				}
			}
		});
	}

	private String connId() {
		return remoteHost + ":" + remotePort;
	}

	public AdvancedSettings getAdvancedSettings() {
		return advancedSettings;
	}

	public AdvancedFTPSettings getAdvancedFTPSettings() {
		return advancedFTPSettings;
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) throws FTPException {
		checkNotConnected();
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) throws FTPException {
		checkNotConnected();
		this.remotePort = remotePort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) throws FTPException {
		checkNotConnected();
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) throws FTPException {
		checkNotConnected();
		this.password = password;
	}

	/** Binary or ASCII transfers; takes effect at the next connect. */
	public void setContentType(FTPTransferType type) throws FTPException {
		checkNotConnected();
		this.contentType = type;
	}

	private void checkNotConnected() throws FTPException {
		if (client.isConnected()) {
			throw new FTPException("The connection settings can't change while connected");
		}
	}

	/** Connects, logs in and sets the connect mode and the transfer type. */
	public synchronized void connect() throws FTPException, IOException {
		client.connect(remoteHost, remotePort);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new FTPException(reply);
		}
		if (!client.login(userName, password)) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new FTPException(reply);
		}
		if (connectMode == FTPConnectMode.ACTIVE) {
			client.enterLocalActiveMode();
		} else {
			client.enterLocalPassiveMode();
		}
		check(client.setFileType(contentType == FTPTransferType.ASCII ? FTP.ASCII_FILE_TYPE
				: FTP.BINARY_FILE_TYPE));
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public synchronized void disconnect() throws FTPException, IOException {
		try {
			client.logout();
		} catch (IOException e) {
			// the connection is closed below all the same
		} finally {
			client.disconnect();
		}
	}

	private void check(boolean ok) throws FTPException, IOException {
		if (!client.isConnected()) {
			throw new FTPException("Not connected");
		}
		if (!ok) {
			throw new FTPException(client.getReplyString().trim());
		}
	}

	public synchronized String getRemoteDirectory() throws FTPException, IOException {
		check(client.isConnected());
		String dir = client.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public synchronized void changeDirectory(String dir) throws FTPException, IOException {
		check(client.isConnected() && client.changeWorkingDirectory(dir));
	}

	public synchronized void changeToParentDirectory() throws FTPException, IOException {
		check(client.isConnected() && client.changeToParentDirectory());
	}

	/** Lists the current remote folder; each entry's path is that folder. */
	public synchronized FTPFile[] directoryList() throws FTPException, IOException, ParseException {
		String dir = getRemoteDirectory();
		List<FTPFile> files = new ArrayList<FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile f : listCurrent()) {
			files.add(new FTPFile(f, dir));
		}
		return files.toArray(new FTPFile[files.size()]);
	}

	/** The entries of the current remote folder that commons-net could parse. */
	private List<org.apache.commons.net.ftp.FTPFile> listCurrent() throws FTPException, IOException {
		check(client.isConnected());
		org.apache.commons.net.ftp.FTPFile[] listed = client.listFiles();
		check(FTPReply.isPositiveCompletion(client.getReplyCode()));
		List<org.apache.commons.net.ftp.FTPFile> parsed = new ArrayList<org.apache.commons.net.ftp.FTPFile>();
		for (org.apache.commons.net.ftp.FTPFile f : listed) {
			if (f != null) {
				parsed.add(f);
			}
		}
		return parsed;
	}

	private org.apache.commons.net.ftp.FTPFile find(String name) throws FTPException, IOException {
		for (org.apache.commons.net.ftp.FTPFile f : listCurrent()) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** Whether the current remote folder holds a file or folder of that name. */
	public synchronized boolean exists(String name) throws FTPException, IOException {
		return find(name) != null;
	}

	public synchronized void createDirectory(String dir) throws FTPException, IOException {
		check(client.isConnected() && client.makeDirectory(dir));
	}

	public synchronized void deleteDirectory(String dir) throws FTPException, IOException {
		check(client.isConnected() && client.removeDirectory(dir));
	}

	public synchronized void deleteFile(String name) throws FTPException, IOException {
		check(client.isConnected() && client.deleteFile(name));
	}

	public synchronized void rename(String from, String to) throws FTPException, IOException {
		check(client.isConnected() && client.rename(from, to));
	}

	/**
	 * Returns nothing in this stub, whereas edtFTPj's uploadFile returns the remote file's name as
	 * a String. With RESUME, the stub takes the offset from the remote file's size in a full
	 * listing of the current remote folder, skips that many local bytes and appends the rest. A
	 * remote file that is missing starts the upload from byte 0.
	 */
	public synchronized void uploadFile(String localPath, String remoteFile, WriteMode mode)
			throws FTPException, IOException {
		long offset = 0;
		if (mode == WriteMode.RESUME) {
			org.apache.commons.net.ftp.FTPFile existing = find(remoteFile);
			offset = existing == null ? 0 : existing.getSize();
		}
		check(client.isConnected());
		cancelled = false;
		InputStream in = new FileInputStream(localPath);
		try {
			in.skip(offset);
			EventListener l = listener;
			if (l != null) {
				l.uploadStarted(localPath, remoteFile);
			}
			InputStream counted = counting(in, remoteFile);
			check(offset > 0 ? client.appendFile(remoteFile, counted)
					: client.storeFile(remoteFile, counted));
		} finally {
			in.close();
		}
		EventListener l = listener;
		if (l != null) {
			l.uploadCompleted(localPath, remoteFile);
		}
	}

	public synchronized void downloadFile(String localPath, String remoteFile, WriteMode mode)
			throws FTPException, IOException {
		check(client.isConnected());
		File local = new File(localPath);
		long offset = mode == WriteMode.RESUME && local.exists() ? local.length() : 0;
		cancelled = false;
		client.setRestartOffset(offset);
		OutputStream out = new FileOutputStream(local, offset > 0);
		try {
			EventListener l = listener;
			if (l != null) {
				l.downloadStarted(remoteFile, localPath);
			}
			check(client.retrieveFile(remoteFile, counting(out, remoteFile)));
		} finally {
			client.setRestartOffset(0);
			out.close();
		}
		EventListener l = listener;
		if (l != null) {
			l.downloadCompleted(remoteFile, localPath);
		}
	}

	/** Stops the running transfer: its call ends with an IOException. */
	public void cancelAllTransfers() {
		cancelled = true;
	}

	private void moved(String remoteFile, long count) throws IOException {
		if (cancelled) {
			throw new IOException("Transfer cancelled");
		}
		EventListener l = listener;
		if (l != null) {
			l.bytesTransferred(connId(), remoteFile, count);
		}
	}

	private InputStream counting(InputStream in, final String remoteFile) {
		return new FilterInputStream(in) {
			private long count;

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					moved(remoteFile, count += n);
				}
				return n;
			}
		};
	}

	private OutputStream counting(OutputStream out, final String remoteFile) {
		return new FilterOutputStream(out) {
			private long count;

			@Override
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				moved(remoteFile, count += len);
			}
		};
	}
}
