/*
 * Stand-in for edtFTPj 2's FTPTransferType: binary or ASCII transfers.
 */
package com.enterprisedt.net.ftp;

public enum FTPTransferType {
	BINARY, ASCII
}
