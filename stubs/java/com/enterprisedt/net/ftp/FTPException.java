/*
 * Stand-in for edtFTPj 2's FTPException (no registry here serves edtFTPj 2): the checked
 * exception that FileTransferClient throws when the server refuses a command.
 */
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {

	public FTPException(String message) {
		super(message);
	}
}
