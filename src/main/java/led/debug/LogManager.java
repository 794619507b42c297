/*
 * Appends timestamped lines to a cached log file and sends that file through the
 * com.google.firebase.storage API. When that succeeds, it writes a LogEntry through the database
 * API and, once that write reports true, deletes the file. One shared instance holds the runtime
 * state, while the settings and a failed-load counter live in AppPreferences; hasPendingLogs
 * caches whether lines are written at all. Uploads start when the counter reaches 3, at startup
 * after a failed attempt, on request, or on resume once the file passes 300 KB.
 */
package led.debug;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.e;
import com.google.firebase.storage.i;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import led.android.LedApplication;
import led.app2.AppLogger;
import led.core.AppPaths;
import led.settings.AppPreferences;

public class LogManager {
	private static volatile LogManager instance;
	private static final String TAG = LogManager.class.getSimpleName();
	private static final Object lock = new Object();
	private File logFile;
	private File logDir;
	/**
	 * Besides blocking overlapping uploads, it makes checkIfUploadLog skip its size check while an
	 * upload is running.
	 */
	private boolean uploadInProgress;
	private FirebaseAuth auth;
	private FirebaseAuth.a_2 authStateListener;
	/**
	 * Cached gate for writeLog; it goes stale unless updateHasPendingLogs runs after each change
	 * to the flags or counter it is computed from.
	 */
	private boolean hasPendingLogs;

	public static LogManager getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new LogManager();
					// init runs once, inside the lock, right after the instance is created, so the
					// first getInstance call may already start an upload.
					instance.init();
				}
			}
		}
		return instance;
	}

	//Firebase init
	public void onStart() {
		initAuth();
	}

	public void onResume() {
		// auth and authStateListener are non-null here because getInstance already ran init, which
		// runs initAuth.
		auth.a(authStateListener);
		checkIfUploadLog();
	}

	public void onPause() {
		if (authStateListener != null) {
			auth.b(authStateListener);
		}
	}

	public void onStop() {

	}

	private void initAuth() {
		if (auth == null) {
			auth = FirebaseAuth.getInstance();
		}
		if (authStateListener == null) {
			authStateListener = new FirebaseAuth.a_2() {
				@Override
				public void a(@NonNull FirebaseAuth firebaseAuth) {
					com.google.firebase.auth.a_2 user = firebaseAuth.a();
					if (user != null) {
						// User is signed in
						Log.d(TAG, "onAuthStateChanged:signed_in:" + user.a());
					} else {
						// User is signed out
						Log.d(TAG, "onAuthStateChanged:signed_out");
					}
				}
			};
		}
		// When auth.a() returns null, the c() call of FirebaseAuth is started with an empty
		// completion handler, and any exception it throws is swallowed so init still continues.
		if (auth.a() == null) {
			try {
				FirebaseAuth.getInstance().c()
						.a(new com.google.android.gms.tasks.a_2<Object>() {
							@Override
							public void a(@NonNull com.google.android.gms.tasks.d<Object> task) {
							}
						});
			} catch (Exception e) {
			}
		}

	}

	public void setLocationLogsEnabled(boolean enabled) {
		AppPreferences.getInstance(LedApplication.getAppContext()).setLocLogEnabled(enabled);
	}

	public boolean isLocationLogsEnabled() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).isLocLogEnabled();
	}

	public void setUserLogsEnabled(boolean enabled) {
		AppPreferences.getInstance(LedApplication.getAppContext()).setUserLogEnabled(enabled);
	}

	/**
	 * Reads the user-logs preference, which updateHasPendingLogs uses as one of its three
	 * conditions.
	 */
	public boolean isUploadFailed() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).isUserLogEnabled();
	}

	public void setFailedLoadCount(int count) {
		Log.d(TAG, TAG+" getCountLastLoadSuccessFailed " + AppPreferences.getInstance(LedApplication.getAppContext()).getLastLoadSuccessCount());
		Log.d(TAG, TAG+" setCountLastLoadSuccessFailed " + count);
		AppPreferences.getInstance(LedApplication.getAppContext()).setLastLoadSuccessCount(count);
	}

	public int getFailedLoadCount() {
		Log.d(TAG, TAG+" getCountLastLoadSuccessFailed " + AppPreferences.getInstance(LedApplication.getAppContext()).getLastLoadSuccessCount());
		return AppPreferences.getInstance(LedApplication.getAppContext()).getLastLoadSuccessCount();
	}

	public boolean isUploadPending() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).isUploadLogFileFailed();
	}

	public void setUploadFailed(boolean failed) {
		AppPreferences.getInstance(LedApplication.getAppContext()).setUploadLogFileFailed(failed);
	}

	private void setIdentifiers(String locationId, String userKey) {
		setLocationId(locationId);
		setUserKey(userKey);
	}

	public void setLocationId(String locationId) {
		// Null or empty ids are ignored, so the previously stored id stays in place.
		if(locationId != null && !locationId.isEmpty()){
			AppPreferences.getInstance(LedApplication.getAppContext()).setLocationId(locationId);
		}

	}

	public String getLocationId() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).getLocationId();
	}

	public void setUserKey(String userKey) {
		if(userKey != null && !userKey.isEmpty() && !userKey.equals("UNKNOWN_USER_KEY")){
		}
		AppPreferences.getInstance(LedApplication.getAppContext()).setUserKey(userKey);
	}

	public String getUserKey() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).getUserKey();
	}

	/**
	 * Backed by the first-launch preference; recordLoadResult counts nothing until this has been
	 * set true once.
	 */
	public boolean isLoggingEnabled() {
		return AppPreferences.getInstance(LedApplication.getAppContext()).isFirstLaunchApp();
	}

	public void setLoggingEnabled(boolean enabled) {
		AppPreferences.getInstance(LedApplication.getAppContext()).setFirstLaunchApp(enabled);
	}

	private void checkIfUploadLog(){
		Log.d(TAG, "LogManager checkIfUploadLog fromOnResume");
		if (!uploadInProgress) {
			// The first call only caches the file; the size check starts from the next call.
			if (logFile == null) {
				logFile = getLogFile();
			}else if(logFile.length()/1024  > 300){//300kb
				// Reached only when integer kilobytes exceed 300: 307,200 bytes gives 300 and does
				// not upload, 308,224 bytes gives 301 and does.
				Log.d(TAG, "LogManager start upload file len in kb: "+ logFile.length()/1024 );
				uploadLogFile();
			}
		}
	}

	public void enableLocationLogs(String locationId, String userKey, boolean enableLogs) {
		setIdentifiers(locationId, userKey);
		setLocationLogsEnabled(enableLogs);
		updateHasPendingLogs();
	}

	public void enableUserLogs(String locationId, String userKey, boolean enableLogs) {
		setIdentifiers(locationId, userKey);
		setUserLogsEnabled(enableLogs);
		updateHasPendingLogs();
	}

	// After a failed load the counter advances on every load; the log is uploaded once it reaches 3.
	public void recordLoadResult(String locationId, String userKey, boolean success) {

		// On the very first call the flag is only switched on and this load result is dropped.
		if(!isLoggingEnabled()){
			setLoggingEnabled(true);
		}else{
			setIdentifiers(locationId, userKey);
			int count = getFailedLoadCount();

			// Example: fail, success, success moves the counter 0, 1, 2, 3, and any further call
			// uploads; a success at 0 leaves it at 0. Only a completed upload resets it to 0.
			if (success) {
				if (count > 0 && count < 3) {
					count++;
					setFailedLoadCount(Math.min(3, count));
				} else if (count >= 3) {
					uploadLogFile();
				}
			} else {
				if (count == 3) {
					uploadLogFile();
				} else {
					count++;
					setFailedLoadCount(Math.min(3, count));
				}
			}
			updateHasPendingLogs();
		}

	}

	public void init() {
		initAuth();
		updateHasPendingLogs();
		// Retries at startup when the threshold was reached or the last upload attempt was marked
		// failed.
		if (getFailedLoadCount() >= 3 || isUploadPending()) {
			uploadLogFile();
		}
	}

	public void updateHasPendingLogs() {
		// Any of the three keeps writeLog active; a completed upload resets the counter, so
		// writing then continues only while location or user logs are enabled.
		hasPendingLogs = isLocationLogsEnabled() || isUploadFailed() || getFailedLoadCount() > 0;
	}

	public void setIdentifiersAndUpload(String locationId, String userKey) {
		setLocationId(locationId);
		setUserKey(userKey);
		uploadLogFile();
	}


	public void uploadLogFile() {
		if (!uploadInProgress) {
			// This flag stops uploads from overlapping, and it is cleared when there is no file,
			// when the upload fails or when the database write completes.
			uploadInProgress = true;
			putLogFileInStorage();
		}
	}

	public void putLogFileInStorage() {
		if (logFile == null) {
			logFile = getLogFile();
		}

		if (logFile != null && logFile.exists()) {

			AppLogger.getInstance().warn(TAG, "LogManager - putLogFileInStorage");
			//Upload to Firebase
			com.google.firebase.storage.f metadata = new com.google.firebase.storage.f.a_2()
					.e("text/plain")
					.a();
			Log.d(TAG, "LogManager UPLOAD getUserKey " + getUserKey() + " getLocationId: " + getLocationId());
			// Captured as finals so the callbacks use the identifiers of this upload even if
			// preferences change meanwhile.
			final String userKey = getUserKey();
			final String locationId = getLocationId();
			Uri file = Uri.fromFile(logFile);
			// The string given to the storage chain joins location id, user key and
			// DateUtils.fileTimestamp(): for L1 and U9 it is L1_U9_<timestamp>.log.
			com.google.firebase.storage.c.a().c().a(locationId + "_" + userKey + "_" + DateUtils.fileTimestamp() + ".log").a(file, metadata)
					.b(new com.google.android.gms.tasks.b() {
						@Override
						public void a(@NonNull Exception exception) {
							// The handler taking an Exception marks the upload failed, so init
							// retries it on the next start.
							setUploadFailed(true);
							uploadInProgress = false;
							AppLogger.getInstance().error(TAG, "LogManager - Log file failed uploading ");
						}
					}).a(new com.google.android.gms.tasks.c<i.a_2>() {
				@Override
				public void a(i.a_2 taskSnapshot) {
					// The formatted value follows "logs", the location id and the user key in the
					// database chain; the entry's message is the text of the snapshot's c() value.
					String dbTimestamp = DateUtils.format(taskSnapshot.b().b(), "yyyy-MM-dd HH:mm:ss:SSS");
					Log.d(TAG, "LogManager DATABASE getUserKey " + userKey);
					//Write reference to Firebase database
					e.a().b().a("logs").a(locationId).a(userKey).a(dbTimestamp).a(new LogEntry(taskSnapshot.c().toString(), "tbd"))
							.a(new com.google.android.gms.tasks.a_2<Void>() {
								@Override
								public void a(@NonNull com.google.android.gms.tasks.d<Void> task) {
									if (task.b()) {
										// The file is deleted inside this log call, so removing
										// the log line would stop the deletion; later writeLog
										// calls recreate the file by appending.
										AppLogger.getInstance().debug(TAG, "LogManager - Log file deleted succesfully: " + logFile.delete());
										setUploadFailed(false);
										setFailedLoadCount(0);
										updateHasPendingLogs();
										uploadInProgress = false;
									} else {
										// The local file is kept, so the retry sends the same
										// lines plus any written since.
										setUploadFailed(true);
										uploadInProgress = false;
									}
								}
							});
				}
			});
		} else {
			uploadInProgress = false;
			AppLogger.getInstance().warn(TAG, "LogManager - putLogFileInStorage file does not exist");
		}
	}

	public void writeLog(String tag, String logMsg) {
		// Lines are dropped, not buffered, while hasPendingLogs is false or the storage state is
		// not "mounted".
		if (hasPendingLogs) {
			if ("mounted".equals(Environment.getExternalStorageState())){
				File logFile = getLogFile();
				BufferedWriter buf = null;
				try {
					buf = new BufferedWriter(new FileWriter(logFile, true));
					// Only a message with no newline at all gets one appended; "a\nb" is written
					// without a trailing newline.
					if (!logMsg.contains("\n")) {
						logMsg += "\n";
					}
					buf.write(DateUtils.now() + " " + tag + " " + logMsg);
					buf.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (buf != null) {
						try {
							buf.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void createLogFile() {
		// The file is log.txt under the APP_CACHE/logging/ path from AppPaths; on IOException the
		// field still points at that path.
		String path = AppPaths.getInstance().buildPath("APP_CACHE/logging/", false);
		logFile = new File(path + "log.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
				Log.d(TAG, "LogManager - file not exist create new one");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public File getLogFile() {
		// The directory is created first so that createNewFile has a parent to create the file in.
		if (logDir == null || !logDir.exists()) {
			File mLogDir = new File(AppPaths.getInstance().buildPath("APP_CACHE/logging/", false));
			if (!mLogDir.exists()) {
				mLogDir.mkdirs();
			}
		}
		if (logFile == null) {
			createLogFile();
		}
		return logFile;
	}
}
