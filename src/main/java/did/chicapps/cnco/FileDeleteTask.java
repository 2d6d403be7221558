/*
 * Runs file deletions on an AsyncTask background thread and reports one combined result to an
 * optional callback on the main thread.
 */
package did.chicapps.cnco;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths given to execute off the main thread, then tells the callback on the main
 * thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for ( String path : paths ) {
			// &= doesn't short-circuit, so every path is tried even after a failure. With no
			// paths, the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// With a null callback, the result is simply dropped.
		if ( callback != null ) {
			callback.onComplete(success);
		}
	}
	
}
