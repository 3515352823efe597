/*
 * Stand-in for edtFTPj 2's WriteMode: OVERWRITE writes the target from the start, RESUME continues
 * it (a download from the local file's length, an upload from the remote file's size).
 */
package com.enterprisedt.net.ftp;

public enum WriteMode {
	OVERWRITE, RESUME
}
