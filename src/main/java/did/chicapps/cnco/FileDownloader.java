/*
 * Downloads one URL per queued request on the IntentService worker thread, streaming it into a
 * .part file beside the target and renaming it into place only when it is complete. Progress and
 * results go out as local broadcasts through AudioCacheSaver.reply under this class's broadcast
 * prefix. Each broadcast carries the request's extras so receivers can match it to its request.
 */
package did.chicapps.cnco;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches extra.FROM_URI into extra.TO_PATH and broadcasts DOWNLOADING, PROGRESS while it reads,
 * then DOWNLOADED; ERROR with extra.ERROR_MESSAGE on an HTTP error, an unacceptable MIME type or
 * an I/O error, leaving no partial file. Without extra.OVERWRITE an existing file is kept and
 * DOWNLOADED follows at once. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader");
	}

	private void reply(final String result, final Intent request) {
		AudioCacheSaver.reply(this, "did.chicapps.cnco.FileDownloader.broadcast." + result, request);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final File file = new File(intent.getStringExtra("did.chicapps.cnco.extra.TO_PATH"));
		// OVERWRITE defaults to false, so a repeated request for an existing file costs no network
		// access.
		if ( file.exists() && !intent.getBooleanExtra("did.chicapps.cnco.extra.OVERWRITE", false) ) {
			reply("DOWNLOADED", intent);
			return;
		}
		reply("DOWNLOADING", intent);
		// Writing under a separate name means the target never holds half a download, and an older
		// copy stays in place until the new one is complete.
		final File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI")).openConnection();
			final String accept = intent.getStringExtra("did.chicapps.cnco.extra.ACCEPT_HEADER");
			if ( accept != null ) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// Any status outside 200 to 299 becomes an IOException, which the catch below turns
			// into ERROR.
			if ( code < 200 || code > 299 ) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			// Parameters and case are dropped, so audio/MPEG; charset=x becomes audio/mpeg;
			// entries in the unacceptable list must therefore be lower case to match. A response
			// without a Content-Type header gives an empty type.
			final String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("did.chicapps.cnco.extra.UNACCEPTABLE_MIME_TYPES");
			if ( unacceptable != null && unacceptable.contains(mimeType) ) {
				throw new IOException("Unacceptable MIME type " + mimeType);
			}
			// getContentLength returns -1 when the size is unknown, and TOTAL_BYTES then carries
			// -1.
			final long totalBytes = connection.getContentLength();
			file.getParentFile().mkdirs();
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Starting at 0 makes the first chunk report progress at once. After that, reports
				// come at most every 500 ms: chunks read at t, t+300 and t+600 report at t and
				// t+600.
				long lastProgressTime = 0;
				int count;
				while ( ( count = in.read(buffer) ) != -1 ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					final long now = System.currentTimeMillis();
					if ( now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS ) {
						lastProgressTime = now;
						// A copy keeps the progress extras out of the request, so the final
						// DOWNLOADED reply doesn't carry them.
						final Intent progress = new Intent(intent);
						progress.putExtra("did.chicapps.cnco.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("did.chicapps.cnco.extra.TOTAL_BYTES", totalBytes);
						reply("PROGRESS", progress);
					}
				}
			} finally {
				// Both streams are closed before the rename, so the whole file is written when it
				// moves.
				out.close();
				in.close();
			}
			// renameTo reports failure by returning false rather than by throwing.
			if ( !partFile.renameTo(file) ) {
				throw new IOException("Unable to write " + file);
			}
			reply("DOWNLOADED", intent);
		} catch (IOException e) {
			// HTTP, MIME and rename failures all end here: the partial file is removed and any
			// existing target stays.
			partFile.delete();
			final Intent error = new Intent(intent);
			// String.valueOf turns a null message into the text null instead of failing.
			error.putExtra("did.chicapps.cnco.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			reply("ERROR", error);
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}
	
}
