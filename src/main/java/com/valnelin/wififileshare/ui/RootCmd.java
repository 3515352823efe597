package com.valnelin.wififileshare.ui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs the Busybox FTP server's commands in a root shell (su) and keeps the started server's
 * process id, so that stopFTP kills that process only.
 */
public class RootCmd {

	private static String pid;

	/**
	 * Starts cmd as a background job of a root shell; 0 when the job is still alive a second later
	 * and its id came back.
	 */
	public static synchronized int startFTP(String cmd) {
		try {
			Process su = Runtime.getRuntime().exec("su");
			OutputStream os = su.getOutputStream();
			os.write((cmd.trim() + " </dev/null >/dev/null 2>&1 &\np=$!\nsleep 1\nkill -0 $p && echo $p\nexit\n").getBytes());
			os.flush();
			String line = new BufferedReader(new InputStreamReader(su.getInputStream())).readLine();
			su.waitFor();
			if (line == null || !line.trim().matches("[0-9]+")) {
				return 1;
			}
			pid = line.trim();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * Kills the process that startFTP started; 0 when it was killed.
	 */
	public static synchronized int stopFTP() {
		if (pid == null) {
			return 1;
		}
		try {
			Process su = Runtime.getRuntime().exec("su");
			OutputStream os = su.getOutputStream();
			os.write(("kill " + pid + "\nexit $?\n").getBytes());
			os.flush();
			int result = su.waitFor();
			if (result == 0) {
				pid = null;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
