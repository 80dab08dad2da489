/*
 * Receives the outcome of a URL fetch, logs it, and reports to the target's callback. A returned
 * set goes to onUrlUpdated with the URL. A plain response, an error or completion each go to
 * onUrlNotUpdated.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class UrlResponseHandler implements RequestCallback<Set<String>> {
	final UrlFetchTask task;
	private static final String[] strings = {
			decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// undoes the XOR masking of the string table
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 36;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 5;
					break;
				default:
					mask = 38;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	UrlResponseHandler(UrlFetchTask task) {
		this.task = task;
	}

	@Override
	public void onSetResponse(Set<String> lastSet, HttpURLConnection connection) {
		ApptimizeLogger.infoRemote(ExperimentRegistry.logTag, strings[3]);
		// lastSet must be non-null here because toString is called on it.
		ApptimizeLogger.debugRemote(ExperimentRegistry.logTag, strings[2] + this.task.target.url + strings[1] + lastSet.toString());
		this.task.target.callback.onUrlUpdated(this.task.target.url, lastSet);
	}

	@Override
	public void onResponse(HttpURLConnection connection) {
		ApptimizeLogger.infoRemote(ExperimentRegistry.logTag, strings[4]);
		// A response without a set counts as no update.
		this.task.target.callback.onUrlNotUpdated(this.task.target.url);
	}

	@Override
	public void onError() {
		ApptimizeLogger.errorRemote(ExperimentRegistry.logTag, strings[0]);
		// An error is reported the same way as no update, after a remote error log.
		this.task.target.callback.onUrlNotUpdated(this.task.target.url);
	}

	@Override
	public void onComplete() {
		ApptimizeLogger.info(ExperimentRegistry.logTag, strings[5]);
		// Completion also reports no update, and is logged only locally, not remotely.
		this.task.target.callback.onUrlNotUpdated(this.task.target.url);
	}
}
