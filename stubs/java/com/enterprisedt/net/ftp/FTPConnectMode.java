/*
 * Stand-in for edtFTPj 2's FTPConnectMode: passive or active data connections.
 */
package com.enterprisedt.net.ftp;

public enum FTPConnectMode {
	PASV, ACTIVE
}
