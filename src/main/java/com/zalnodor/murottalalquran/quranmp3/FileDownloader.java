/*
 * Cancels arrive through onStartCommand on the main thread and are recorded in the static
 * cancelled map. onHandleIntent runs each request in turn on the service's worker thread. It
 * checks that map before starting and between buffers, and it streams the response into a .part
 * file. Every outcome goes through result(), which copies the request's extras into a broadcast
 * named BROADCAST plus the outcome.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH for AudioCacheService, one request at a time, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras back. The file is written beside its target and renamed when complete.
 */
public class FileDownloader extends IntentService {
	/**
	 * Sent with EXTRA_FROM_URI and EXTRA_TIMESTAMP, such intents are only recorded and are never
	 * downloaded.
	 */
	static final String ACTION_CANCEL = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.zalnodor.murottalalquran.quranmp3.FileDownloader.broadcast.";
	/**
	 * An optional list of content-type prefixes. A response whose type starts with one of them is
	 * reported as ERROR.
	 */
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalnodor.murottalalquran.quranmp3.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Cancel requests: uri to the request's time. A download of that uri started no later than it
	 * is cancelled, whether it is running or still queued behind another.
	 */
	private static final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Noted here, on the main thread, because the worker is busy with the download itself.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Without a timestamp, the cancel takes the current time, so it covers every request
			// already made for that uri.
			cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Cancel intents still reach the worker queue through super.onStartCommand, but they were
		// handled already.
		if (ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The timestamp is 0 when absent, so any recorded cancel of this uri stops the request.
		long timestamp = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);

		if (isCancelled(from, timestamp)) {
			send(request, "CANCELLED");
			return;
		}
		send(request, "DOWNLOADING");

		// An existing file is kept unless the request allows overwriting it.
		if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
			send(request, "DOWNLOADED");
			return;
		}

		// The target file is created only by the rename after the last byte. A later request
		// without overwrite therefore never mistakes a half-written file for a finished one.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));

			int code = connection.getResponseCode();
			// Any status other than 200, including 206, is reported as an error carrying the code
			// and the message.
			if (code != HttpURLConnection.HTTP_OK) {
				sendError(request, getString(R.string.download_error_http, code, connection.getResponseMessage()));
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if ((contentType != null) && (unacceptable != null)) {
				for (String type : unacceptable) {
					if (contentType.startsWith(type)) {
						sendError(request, getString(R.string.download_error_mime_type, contentType));
						return;
					}
				}
			}

			// The length is −1 when the server sends none. In that case bytes never equals total,
			// and TOTAL_BYTES is sent as 0.
			long total = connection.getContentLength();
			long bytes = 0;
			long nextProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (isCancelled(from, timestamp)) {
						out.close();
						part.delete();
						send(request, "CANCELLED");
						return;
					}
					out.write(buffer, 0, count);
					bytes += count;

					// At most two progress reports a second, and always the last one.
					long now = System.currentTimeMillis();
					// Example: nextProgress starts at 0, so the first buffer always reports. After
					// that, a report waits 500 ms unless this buffer completes the known length.
					if ((now >= nextProgress) || (bytes == total)) {
						nextProgress = now + 500;
						Intent progress = result(request, "PROGRESS");
						progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
						progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, Math.max(total, 0));
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename removes the partial file, so nothing is left beside the target.
			if (!part.renameTo(target)) {
				part.delete();
				sendError(request, getString(R.string.download_error_write, target.getPath()));
				return;
			}
			send(request, "DOWNLOADED");
		} catch (IOException e) {
			part.delete();
			sendError(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static boolean isCancelled(String from, long timestamp) {
		Long cancelTime = cancelled.get(from);
		// Example: a cancel stamped 1000 stops requests stamped 1000 or earlier, but a request
		// stamped 1001 still runs.
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	private Intent result(Intent request, String what) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carrying every request extra lets receivers match the reply to its uri, path and
		// timestamp.
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String what) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
	}

	private void sendError(Intent request, String message) {
		Intent error = result(request, "ERROR");
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
