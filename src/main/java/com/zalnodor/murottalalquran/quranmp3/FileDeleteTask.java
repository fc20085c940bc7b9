/*
 * The AsyncTask's doInBackground deletes each path, and onPostExecute hands the combined result to
 * the callback on the UI thread.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports on the UI thread whether all of them are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteTaskCallback {
		void onFinished(boolean success);
	}

	private final FileDeleteTaskCallback callback;

	public FileDeleteTask(FileDeleteTaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A path that is already missing counts as deleted. Only a failed delete makes the
			// result false, and the loop still tries the remaining paths.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onFinished(success);
	}
}
