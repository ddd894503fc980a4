package com.lanvalio.appkit;

import android.content.Context;
import android.os.Build;

import com.lanvalio.appkit.http.XHttpRequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.core.utils.ManifestUtils;

public final class Debug {
	private final static String DTAG = "Debug";
	private static Debug instance;

	private final Context mContext;
	private final GenericSettings mSettings;
	private final String dbName; // just the name of db, not full path
	private final XHttpRequestManager requestManager;

	private Debug(Context context_in, String caller_in) {
		// Application context is kept so the singleton does not hold on to an Activity.
		mContext = context_in.getApplicationContext();
		mSettings = GenericSettingsManager.getInstance(context_in).getSettings();
		dbName = ManifestUtils.getMetaDataString(mContext, "DATABASE");
		requestManager = XHttpRequestManager.getInstance(mContext);

		// always init with console log enabled in non-release mode
		mSettings.setCLogging(!mSettings.isReleaseVersion());
		// always init with file log enabled
		mSettings.setFLogging(true);
		// init Log instance
		Log.init(context_in);

		Log.i(DTAG, "Initialized from " + caller_in + "...");
	}

	// get instance allocating if needed
	private synchronized static Debug getInstance(Context context, String caller) {
		// Created lazily once; caller_in is logged only for the first creation, later callers are
		// ignored.
		if (instance == null)
			instance = new Debug(context, caller);

		return instance;
	}

	// force init to create instance
	public synchronized static void init(Context context_in) {
		getInstance(context_in, Log.getCaller());
	}

	// just get instance, allocating if needed
	public synchronized static Debug getInstance(Context context_in) {
		return getInstance(context_in, Log.getCaller());
	}

	// main feature -> collect and send device info + log files to a server
	public void sendLog(String url_in, LogSenderListener listener_in) {
		Log.i(DTAG, "Phone ROOTED           : " + mSettings.isRooted());
		Log.i(DTAG, "Battery Optimized      : " + mSettings.isBatteryOptimized());
		Log.i(DTAG, "Background Data Blocked: " + mSettings.isInDataSaverMode());
		Log.i(DTAG, "Wifi Sleep Policy      : " + mSettings.getWifiSleepPolicy());

		UserDeviceInfo info = UserDeviceInfo.allocate();
		Log.i(DTAG, "Device -> " + GsonUtils.GSON_PRETTY.toJson(info));

		// app files dir
		String filesDir = mContext.getFilesDir().getAbsolutePath();

		// db file full path
		String dbPath = null;
		// On failure dbPath stays null and AppLogSender leaves the database out of the zip.
		try {
			dbPath = mContext.getDatabasePath(dbName).getAbsolutePath();
		}
		catch (Throwable t) {
			Log.e(DTAG, "Failed to get db path", t);
		}

		// create and run app log sender on separate thread
		AppLogSender sender = new AppLogSender(url_in, filesDir, dbPath,
				requestManager, listener_in);
		// Zipping and upload run off the calling thread; sendLog returns at once and results
		// arrive through listener_in.
		new Thread(sender).start();
	}

	// --- inner --- //

	// helper class to create gson friendly obj with current device info
	private static class UserDeviceInfo {
		final String type;
		final String os_version;
		final String hw_model;
		final String language;

		UserDeviceInfo(String os_ver_in, String hw_model_in, String lang_in) {
			type = "Android"; // hardcoded for Android
			os_version = os_ver_in;
			hw_model = hw_model_in;
			language = lang_in;
		}

		// create new instance with current device info
		static UserDeviceInfo allocate() {
			// Field names are the JSON keys when written by Gson.
			String os_ver = Build.VERSION.RELEASE;
			String hw_model = Build.MODEL;
			String lang = Locale.getDefault().getLanguage();
			return new UserDeviceInfo(os_ver, hw_model, lang);
		}
	}

	private static class AppLogSender implements Runnable {
		private static final String DTAG = "AppLogSender";
		private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
		private final String url;
		private final XHttpRequestManager requestManager;
		private final String filesDir;
		private final String dbFile;
		private final LogSenderListener listener;
		// created zip file
		private File outFile = null;
		// internal listener
		private final Callback responseListener =
				new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Log.e(DTAG, "Failed to send logs", e);
						deleteOutFile();
						listener.onLogSendError();
					}

					@Override
					public void onResponse(Call call, Response response) {
						// Deleted before the status check, so the zip is removed after both
						// accepted and rejected uploads.
						deleteOutFile();
						int respCode = response.code();
						response.close();
						// Only 2xx counts as success; any other HTTP code, redirects included, is
						// reported through onLogSendError.
						if (respCode >= 200 && respCode <= 299) {
							Log.i(DTAG, "Successfully sent logs -> " + response);
							listener.onLogSendSuccess();
						}
						else {
							Log.e(DTAG, "Failed to send logs -> " + response);
							listener.onLogSendError();
						}
					}
				};

		AppLogSender(String url_in, String filesDir_in, String dbFile_in,
					 XHttpRequestManager request_manager_in, LogSenderListener listener_in) {
			url = url_in;
			dbFile = dbFile_in;
			filesDir = filesDir_in;
			listener = listener_in;
			requestManager = request_manager_in;
		}

		@Override
		public void run() {
			// create new out logs.zip file on app files dir
			outFile = new File(filesDir, "logs.zip");
			if (outFile.exists())
				outFile.delete();

			FileOutputStream out_stream;
			try {
				out_stream = new FileOutputStream(outFile);
			}
			catch (Throwable t) {
				Log.e(DTAG, "Unable to create output stream log file", t);
				listener.onLogSendError();
				return;
			}

			// create zip out stream associated to file
			ZipOutputStream zoutstream = new ZipOutputStream(out_stream);

			// get list of log files
			File logdir = new File(GenericSettingsManager.LOGDIR);
			File[] logdirFiles = logdir.listFiles();
			// listFiles() returns null when the log dir is missing or unreadable; the empty list
			// then leaves only the db, if any, to zip.
			List<File> logfiles = logdirFiles != null
					? new ArrayList<>(Arrays.asList(logdirFiles))
					: new ArrayList<File>();

			// add db to logs
			if (dbFile != null && !dbFile.isEmpty()) {
				logfiles.add(new File(dbFile));
			}

			// add all logs
			byte[] buffer = new byte[1024 * 1024 * 2];
			// The same 2 MiB buffer (2 * 1024 * 1024 = 2097152 bytes) is reused for every file.
			for (File log_file : logfiles) {
				String fname = log_file.getName();
				// Entries are named by file name only, so a second file with the same name makes
				// putNextEntry throw and that file is skipped by the catch below.
				ZipEntry zentry = new ZipEntry(fname);
				// A file that fails is logged and skipped; the remaining files are still
				// collected.
				try {
					// start new entry
					zoutstream.putNextEntry(zentry);
					// read file and copy to zout
					FileInputStream finstream = new FileInputStream(log_file);
					try {
						int length;
						while ((length = finstream.read(buffer)) != -1) {
							zoutstream.write(buffer, 0, length);
						}
					}
					finally {
						finstream.close();
					}
					zoutstream.closeEntry(); // close entry
				}
				catch (Throwable t) {
					Log.e(DTAG, "Failed to collect log file -> " + log_file.getName());
					Log.e(DTAG, "Exception while collecting", t);
				}
			}

			// close zip out stream
			try {
				zoutstream.close();
			}
			catch (Throwable t) {
				Log.e(DTAG, "Unable to close created zip log file", t);
				// If the zip cannot be finished, nothing is uploaded.
				deleteOutFile();
				listener.onLogSendError();
				return;
			}

			// check if anything was written to the out zip file
			if (outFile.exists() && outFile.length() > 0) {
				// build multipart request
				MultipartBody.Builder builder = new MultipartBody.Builder()
						.setType(MultipartBody.FORM) // multipart
						.addFormDataPart("logfile", outFile.getName(),
								RequestBody.create(MEDIA_TYPE_OCTET_STREAM, outFile));

				// build and add http request
				Request request = new Request.Builder()
						.url(url)
						.post(builder.build())
						.build();
				// Upload runs asynchronously, and responseListener deletes logs.zip whatever the
				// outcome, so the file exists only until the server answers.
				requestManager.add(request, responseListener);
			}
			else {
				Log.i(DTAG, "No log file to send");
			}
		}

		private void deleteOutFile() {
			if (outFile != null && outFile.exists()) {
				outFile.delete();
			}
		}
	}
}
