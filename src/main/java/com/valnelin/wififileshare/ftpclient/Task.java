/*
 * Holds one queued file transfer: the remote name and working directory, the local file and
 * directory, the direction and the size, plus progress fields. A new task starts out not running.
 */
package com.valnelin.wififileshare.ftpclient;

import java.io.File;

// task object
public class Task {
	public File file;
	public String ftpFile;
	public String ftpWorkingDir;
	public String localDir;
	public Direction direction;
	public long completedFileSize;
	public long transfered;
	public String Speed;
	public String time;
	public long size;
	public boolean isRunning;

	public Task(String ftpFile, File file, long size, Direction direction,   
			String ftpWorkingDir, String localDir) { 
		this.ftpFile = ftpFile;
		this.file = file;
		this.direction = direction;
		this.isRunning = false;
		this.size = size;
		this.ftpWorkingDir = ftpWorkingDir;
		this.localDir = localDir;
	}
}
