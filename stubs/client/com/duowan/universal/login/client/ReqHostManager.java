/*
 * Stand-in for the auth server's client package, which is not available: only the members this
 * library calls. Requests start on the master host; a network failure moves new requests to the
 * backup host for a while.
 */
package com.duowan.universal.login.client;

import java.io.IOException;

public class ReqHostManager {

	private static final long BACKUP_PERIOD = 5 * 60 * 1000;

	private static final ReqHostManager instance = new ReqHostManager();

	private volatile long backupUntil = 0;

	public static ReqHostManager getInstance() {
		return instance;
	}

	public boolean isMasterHost() {
		return System.currentTimeMillis() >= backupUntil;
	}

	/** A failure with an IOException in its cause chain is retryable, and turns requests to the backup host. */
	public boolean isNeedRetryException(Exception e) {
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException) {
				backupUntil = System.currentTimeMillis() + BACKUP_PERIOD;
				return true;
			}
		}
		return false;
	}
}
