/*
 * Stand-in for edtFTPj 2's FTPFile: one entry of a remote listing, with the remote folder it was
 * listed in as its path.
 */
package com.enterprisedt.net.ftp;

import java.util.Date;

public class FTPFile {

	private final String name;
	private final String path;
	private final long size;
	private final Date lastModified;
	private final boolean dir;
	private final boolean file;

	FTPFile(org.apache.commons.net.ftp.FTPFile file, String path) {
		this.name = file.getName();
		this.path = path;
		this.size = file.getSize();
		this.lastModified = file.getTimestamp() == null ? null : file.getTimestamp().getTime();
		this.dir = file.isDirectory();
		this.file = file.isFile();
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public long size() {
		return size;
	}

	public Date lastModified() {
		return lastModified;
	}

	public boolean isDir() {
		return dir;
	}

	public boolean isFile() {
		return file;
	}
}
