package com.valnelin.wififileshare.ftpclient;

/**
 * Transfer direction of a queued task; this browser only queues UP.
 */
public enum Direction {
	UP, // upload
	DOWN // download
}
