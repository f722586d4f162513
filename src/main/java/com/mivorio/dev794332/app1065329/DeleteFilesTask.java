/*
 * Deletes the given paths in an AsyncTask and reports one combined result to the callback on the
 * main thread.
 */
package com.mivorio.dev794332.app1065329;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them were deleted.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFilesTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= still tries every later path after a failure. The result is
			// true only if every delete succeeded, and it is also true when no paths are given.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteResult(success);
	}
}
