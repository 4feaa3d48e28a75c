package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files in the background as an {@link android.app.IntentService} and reports
 * the state of each download through local broadcasts.
 */
public class FileDownloader extends IntentService
{
	// sent when operation cancelled
	private static final String BROADCAST_ACTION_CANCELLED = "net.mivorio.dev278432.app444400.FileDownloader.broadcast.CANCELLED";
	// sent when operation finished
	private static final String BROADCAST_ACTION_DOWNLOADED = "net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADED";
	// sent when operation started
	private static final String BROADCAST_ACTION_DOWNLOADING = "net.mivorio.dev278432.app444400.FileDownloader.broadcast.DOWNLOADING";
	// sent when error occurred
	private static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev278432.app444400.FileDownloader.broadcast.ERROR";
	// sent when some progress is achieved
	private static final String BROADCAST_ACTION_PROGRESS = "net.mivorio.dev278432.app444400.FileDownloader.broadcast.PROGRESS";
	//Key for transferring downloaded file's absolute path throw Intent
	private static final String EXTRA_TO_PATH = "net.mivorio.dev278432.app444400.extra.TO_PATH";
	/**
	 * Carries the exception message on ERROR broadcasts.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev278432.app444400.extra.ERROR_MESSAGE";
	//Key for transferring source file's uri throw Intent
	private static final String EXTRA_FROM_URI = "net.mivorio.dev278432.app444400.extra.FROM_URI";
	//Key for transferring download time throw Intent
	private static final String EXTRA_TIMESTAMP = "net.mivorio.dev278432.app444400.extra.TIMESTAMP";
	// Key for transferring accept request header in Http requests with Intent
	private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev278432.app444400.extra.ACCEPT_HEADER";
	// Key for transferring mime types which marked unacceptable throw Intent
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net" +
			".mivorio.dev278432.app444400.extra.UNACCEPTABLE_MIME_TYPES";
	// Key for indicating whether to overwrite existing file or not throw Intent
	private static final String EXTRA_OVERWRITE = "net.mivorio.dev278432.app444400.extra.OVERWRITE";
	// sent with progress change data
	private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev278432.app444400.extra.PROGRESS_BYTES";
	//Key for transferring original download content-length to Intent
	private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev278432.app444400.extra.TOTAL_BYTES";
	private static final String ACTION_CANCEL = "net.mivorio.dev278432.app444400.FileDownloader.action.CANCEL";
	//the time the current request has created
	volatile private long timestamp;
	/**
	 * The local broadcast manager used to report the state of downloads.
	 */
	LocalBroadcastManager localBroadcastManager;

	DownloadProgressListener progressListener;

	/**
	 * The source resource URI of downloaded resource.
	 */
	volatile private String sourceUri;
	volatile private boolean cancelled;

	public FileDownloader()
	{
		super("FileDownloader"); // name of the worker thread
	}

	/**
	 * Returns the target file, or null when uri or destinationPath is null or the transfer fails.
	 * A directory destination gets a file name guessed from the URI.
	 */
	private File downloadFile(String uri,
	                          String destinationPath,
	                          String acceptHeader,
	                          Collection<String> unacceptableMimeTypes,
	                          boolean overwrite,
	                          Intent intent)
	{
		if(uri == null || destinationPath == null)
		{
			return null;
		}

		File downloadedFile = new File(destinationPath);
		if(downloadedFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(uri, null, null);
			if(filename == null)
			{
				// This is not an IOException, so it escapes the catch below: no error broadcast is
				// sent and the exception leaves onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			downloadedFile = new File(downloadedFile, filename);
		}

		// check if we should overwrite an existing file
		if(!overwrite && downloadedFile.exists())
		{
			// The existing file is returned without a download, and onHandleIntent then reports it
			// as downloaded.
			return downloadedFile;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		@SuppressWarnings("ConstantConditions") WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Mivorio-FileDownloader");

		try
		{
			try
			{
				if(wifiLock != null)
				{
					// When not reference counted, a single release frees the lock however many
					// times it was acquired.
					wifiLock.setReferenceCounted(false);
					// acquiring the wifi lock may not be supported
					try
					{
						wifiLock.acquire();
					}
					catch(UnsupportedOperationException ex)
					{
						ex.printStackTrace();
					}
				}

				// reports operation has started:
				String path = downloadedFile.getAbsolutePath();
				broadcastDownloading(uri, path, intent);

				// Stored in a field so that onDestroy and a cancel command can flag the running
				// download.
				progressListener = new DownloadProgressListener(uri, new Intent(intent));

				if(uri == null)
				{
					throw new IllegalArgumentException("spec cannot be null");
				}

				// connect to remote entry, downloading the resource and write
				// to file
				HttpURLConnection httpConn = HttpDownloader.connect(uri,
						acceptHeader,
						null,
						30000,
						60000);
				// With no connection, the file is returned without being written.
				if(httpConn != null)
				{
					if(unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(httpConn,
							unacceptableMimeTypes))
					{
						throw new FileNotFoundException("Unacceptable content-type.");
					}

					//noinspection ConstantConditions
					HttpDownloader.download(httpConn, downloadedFile, progressListener);
				}
				return downloadedFile;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// After the error broadcast the method returns null, so onHandleIntent sends
				// nothing more unless cancelled.
				broadcastError(uri, e.getMessage(), intent);
			}
		}
		finally
		{
			// make sure we release the wifi lock if we have it
			if(wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		// Reached only after an IOException.
		return null;
	}

	private void broadcastCancelled(String uri, Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null && intent.getExtras() != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		// Put after the copied extras so these values replace any same-named keys from the
		// request.
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcast error (exception) message
	private void broadcastError(String uri, String message, Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null && intent.getExtras() != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if(progressListener != null)
		{
			// Lets an in-flight download see the cancel at its next progress report.
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	// broadcast current progress data
	/*package*/ void onDownloadProgressBytes(String uri,
	                                         long downloadedBytes,
	                                         long totalBytes,
	                                         Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// read the request parameters
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String destinationPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are replaced unless the request says otherwise. A missing timestamp (0)
		// lets any cancel match.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// check request validation
		if(sourceUri == null || destinationPath == null)
		{
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(sourceUri,
				destinationPath,
				acceptHeader,
				unacceptableMimeTypes,
				overwrite,
				intent);

		// Checked before success, so a cancelled request reports CANCELLED even when a file was
		// returned.
		if(cancelled)
		{
			broadcastCancelled(sourceUri, intent);
		}
		else if(downloadedFile != null)
		{
			// task was successful, broadcast result:
			broadcastDownloaded(sourceUri,
					downloadedFile.getAbsolutePath(),
					intent);
		}
	}

	// broadcast download successful operation
	private void broadcastDownloaded(String uri, String path, Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// broadcast download has been started
	private void broadcastDownloading(String uri, String destinationPath, Intent intent)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
		{
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, destinationPath);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	// catch operation canceled action
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent runs on the worker thread, which is
		// why timestamp, sourceUri and cancelled are volatile.
		if(intent != null)
		{
			String action = intent.getAction();
			if(action != null && action.equals(ACTION_CANCEL))
			{
				// handle cancel command
				String requestURI = intent.getStringExtra(EXTRA_FROM_URI);
				long requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero on either side matches any request; otherwise the cancel must be no older
				// than the running request. With a running timestamp of 1000, a cancel carrying
				// 900 is ignored, while 1000 or 1200 cancels.
				boolean timestampMatch = (requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp);
				// A null URI cancels whatever is running. An empty URI never matches. Any other
				// URI must equal the current source URI.
				if(requestURI == null || (requestURI.length() > 0 && requestURI.equals(sourceUri) && timestampMatch))
				{
					cancelled = true;
					if(progressListener != null)
					{
						progressListener.cancelled = true;
					}
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements HttpDownloader.ProgressCallback
	{
		boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent)
		{
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but at least 2MB
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean reportProgress(long downloadedBytes)
		{
			if(!cancelled)
			{
				onDownloadProgressBytes(this.fromUri, downloadedBytes, totalBytes, originalIntent);
			}
			// Once cancelled, progress broadcasts stop and the caller gets true back on every
			// later report.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
}
