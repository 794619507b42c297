/*
 * Hosts the app's single activity, loads the compiled GUI from assets into a shared GuiHost, and
 * forwards lifecycle, push, message, token and permission events into the runtime. Each event is
 * forwarded by calling getData2 on one of the host's page sources, mostly inside a
 * beginStackCall/endStackCall pair. Much of the state is static and shared: the lifecycle flags, a
 * fragment transaction queued while paused together with its hosts, the pending push and message
 * intents, and a push token that waits until the host exists. onCreate builds the frame and
 * registers the message receiver. The first onResume after onCreate may copy assets, then loads
 * the GUI, dispatches the resume and sets up the SDKs. Every onResume then replays the launch
 * extras, a stored permission result and a waiting push token.
 */
package led.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.appsee.Appsee;
import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import led.actions.BackgroundActions;
import led.app2.AppLogger;
import led.app2.LogSink;
import led.beacon.BeaconsHelper;
import led.core.Context2;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedRuntime;
import led.core.TypeRegistry;
import led.debug.LogManager;
import led.gui.FragmentHost;
import led.gui.GuiHost;
import led.mobile.ScanManager;
import led.mobile.TakePictureManager;
import led.settings.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("Registered")
public abstract class MainActivity extends FragmentActivity {

	/**
	 * Set through setPtbFiles before the first resume. loadMainGui loads entry 0 from
	 * led/Compiled/ as the main GUI and puts every later entry into the TypeRegistry first; if the
	 * array is null, loadMainGui only logs the exception.
	 */
	private static String[] ptbFiles;

	/**
	 * Set by loadMainGui and cleared in onDestroy; setPushToken treats null as the GUI not being
	 * loaded yet. dispatchPushData, dispatchMessage and dispatchPermissionsReady read it without a
	 * null check, so they need a loaded GUI.
	 */
	public static GuiHost guiHost;

	/**
	 * Kept with pendingTransaction by commitTransaction while not resumed; dispatchResume disposes
	 * disposedHost and notifies shownHost after its commit, then clears both.
	 */
	private static FragmentHost shownHost;
	private static FragmentHost disposedHost;

	private AccessTokenTracker accessTokenTracker;

	private static Button backButton = null;
	/**
	 * Time in milliseconds of the last back press that the on-screen back button handled;
	 * onBackPressed compares the system back against it.
	 */
	private static long lastBackPress = 0;
	/**
	 * onDestroy shuts down the executor of each queue added here and then empties the list.
	 */
	public static LinkedList<BackgroundActions.BackgroundQueue> backgroundQueues = new LinkedList<BackgroundActions.BackgroundQueue>();
	public static boolean started = false;
	/**
	 * Monitor that guards resumed and pendingTransaction, so commitTransaction, dispatchResume and
	 * onPause see one consistent state.
	 */
	public static final Boolean stateLock = false;
	public static boolean resumed = false;
	public static boolean stopped = false;
	/**
	 * Starts true and stays true until onCreate runs.
	 */
	public static boolean destroyed = true;
	/**
	 * handlePendingPush clears it only after a push.data extra was found and dispatched; otherwise
	 * the intent stays.
	 */
	private static Intent pushIntent = null;
	private static Intent messageIntent = null;
	/**
	 * Lazily filled by hasAsset with the names directly under the led asset folder; only the keys
	 * are used and every value is null.
	 */
	private static HashMap<String, String> assetFiles = null;
	/**
	 * Only the latest transaction queued while paused; dispatchResume commits it and sets it back
	 * to null.
	 */
	private static FragmentTransaction pendingTransaction = null;
	/**
	 * Checked and reset in onRestart.
	 */
	public static boolean pendingPush = false;
	public static boolean pendingMessage = false;
	/**
	 * Held by setPushToken while guiHost is null. It is not cleared here, so every later onResume
	 * sends it again unless it is empty.
	 */
	private static String pendingPushToken;
	/**
	 * Kept by onRequestPermissionsResult for handlePermissionResult, which runs during the next
	 * onResume.
	 */
	private String[] permissions;
	private int[] grantResults;
	/**
	 * Waits until an Appsee session starts, is then sent once as EnableRecording, and is cleared.
	 */
	private Map<String, Object> appseeEvent;
	private boolean appseeSessionActive;
	/**
	 * Once this is set, later calls to initAppSee do not add another listener.
	 */
	private AppseeListener appseeListener;

	public ScanManager.Instance.ViewListener scanHandler;
	/**
	 * Receives every activity result with request code 12, so it must be set before a picture
	 * request returns.
	 */
	public TakePictureManager.TakePictureController.ActivityResultListener pictureHandler;

	/**
	 * When true, the first resume after onCreate copies the led asset tree before it loads the
	 * GUI.
	 */
	public boolean loadZapp = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private MessageReceiver messageReceiver = new MessageReceiver();
	private IntentFilter messageFilter = new IntentFilter("led.android.RECIEVE_MESSAGE");

	/**
	 * Replaced by a new receiver on each onStart; onStop unregisters the latest one.
	 */
	private BroadcastReceiver beaconReceiver;

	private IntentFilter beaconFilter;

	/**
	 * True from onCreate until the next onPause, so only the first resume after creation takes the
	 * full GUI load path in onResume.
	 */
	private boolean active = false;
	/**
	 * Non-zero while a permission result waits for onResume; reset to 0 after it is handled, which
	 * means a request code of 0 is never handled.
	 */
	private int mRequestCode = 0;

	/**
	 * Stores the varargs array itself; its first name is the main GUI file.
	 */
	public static void setPtbFiles(String... ptbFiles) {
		MainActivity.ptbFiles = ptbFiles;
	}

	public static void setBackButton(Button backButton) {
		MainActivity.backButton = backButton;
	}

	public static void setPendingPush(boolean pendingPush) {
		MainActivity.pendingPush = pendingPush;
	}

	public static void setPendingMessage(boolean pendingMessage) {
		MainActivity.pendingMessage = pendingMessage;
	}

	public static void setPushIntent(Intent pushIntent) {
		MainActivity.pushIntent = pushIntent;
	}

	public static void setMessageIntent(Intent messageIntent) {
		MainActivity.messageIntent = messageIntent;
	}

	public abstract void initializeApp();

	public abstract void finishInit();

	public abstract void refreshFacebookToken();

	public abstract void activateFacebookApp();

	/**
	 * Protected so subclasses can assign it; getAppToken returns it as is, and it is null until
	 * assigned.
	 */
	protected static String appToken;

	public static String getAppToken() {
		return appToken;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		destroyed = false;
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// With no window background, the ImageView added below is what shows until the GUI loads.
		getWindow().setBackgroundDrawable(null);
		// The frame resizes when the soft keyboard opens instead of being panned.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		mainFrame = new FrameLayout(this);

		mainFrame.setId(1048576);
		ImageView background = new ImageView(this);
		// The asset led/default becomes the background image. If it cannot be opened, the
		// IOException is swallowed and the frame keeps an empty ImageView; the finally block
		// closes the stream even if decoding throws.
		try {
			InputStream backgroundStream = getAssets().open("led/default");
			try {
				background.setImageDrawable(Drawable.createFromStream(backgroundStream, null));
			} finally {
				backgroundStream.close();
			}
			background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} catch (IOException e) {
		}
		mainFrame.addView(background);
		setContentView(mainFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Lifts every StrictMode check on this thread, so disk and network work on the main
		// thread, such as the asset loading in onResume, is not flagged.
		StrictMode.setThreadPolicy(
				new StrictMode.ThreadPolicy.Builder().permitAll().build());

		// The frame, the launch intent and this activity are published through GuiGlobals;
		// hasAsset and the permission handlers later reach the activity through getMessageHandler.
		GuiGlobals.setMainFrame(mainFrame);
		GuiGlobals.setIntent(getIntent());
		GuiGlobals.setMessageHandler(this);
		// Registered for the activity's whole life, so a message that comes while it is stopped
		// is kept for onRestart.
		registerReceiver(messageReceiver,messageFilter);
		// Images on the first page load through Fresco, so it is set up before onResume loads it.
		Fresco.initialize(this);
		// The LogManager calls do not match the callbacks they sit in: onStart is called here,
		// onResume in onStart, onStop in onResume and onPause in onStop.
		LogManager.getInstance().onStart();
		// Marks the next onResume as the first after creation, which is the one that loads the
		// GUI.
		active = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes handleLaunchExtras in the following onResume read the
		// new extras.
		setIntent(intent);
		Log.d("MainActivity","aaa onNewIntent" + intent.getExtras());
		super.onNewIntent(intent);
	}

	private FrameLayout mainFrame;

	@Override
	public void onStart() {
		AppLogger.getInstance().debug("MainActivity","onStart");
		super.onStart();
		// A fresh beacon receiver is registered on each start and removed again in onStop.
		registerBeaconReceiver();
		LogManager.getInstance().onResume();
		stopped = false;
		started = true;
	}

	@Override
	protected void onResume() {
		AppLogger.getInstance().debug("MainActivity","onResume");
		initAppSee();
		// Runs in this order on the first resume: load the GUI, dispatch the resume, then set up
		// the SDKs, so initializeApp and finishInit run after guiHost is loaded. super.onResume is
		// called inside dispatchResume on both paths.
		if (active) {
			if (loadZapp) {
				copyAssets();
			}
			AppLogger.getInstance().debug("MainActivity",
					"onResume OnWillEnterForeground mIsLoadZapp Y");
			loadMainGui();
			dispatchResume();
			initSdks();
		} else {
			AppLogger.getInstance().debug("MainActivity",
					"onResume OnWillEnterForeground mIsLoadZapp N");
			dispatchResume();
		}
		// Runs on every resume. The same intent's extras are dispatched again each time until
		// onNewIntent replaces the intent.
		handleLaunchExtras();
		LogManager.getInstance().onStop();

		// A permission result stored by onRequestPermissionsResult is acted on here, once the
		// activity is resumed.
		if (mRequestCode != 0) {
			handlePermissionResult();
			mRequestCode = 0;
		}

		// A token that arrived before the GUI existed is sent now; an empty string is skipped.
		if (pendingPushToken != null) {
			if (!pendingPushToken.isEmpty()) {
				refreshPushToken(pendingPushToken);
			}
		}
	}

	@Override
	protected void onPause() {
		AppLogger.getInstance().warn("MainActivity","perm onPause ");
		// Clearing active makes later resumes skip the GUI load.
		active = false;

		// The top page source runs in its own runtime stack call before the pause; any failure
		// there is logged so the pause still completes.
		if ((guiHost) != null) {
			try {
				Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(),true);
				try {
					LedDataSource source = guiHost.getTopPage();
					if (source != null) {
						source.getData2();
					}
				} finally {
					LedRuntime.current().endStackCall(ctx);
				}
			} catch (Exception e) {
				AppLogger.getInstance().logThrowable("MainActivity",e);
			}
		}

		super.onPause();
		AppLogger.getInstance().info("onPause","onPause ended");
		// From now on commitTransaction queues transactions instead of committing them.
		synchronized (stateLock) {
			resumed = false;
		}
	}

	@Override
	public void onStop() {
		AppLogger.getInstance().debug("MainActivity","onStop");
		super.onStop();
		// Only the receiver created by the latest onStart is unregistered.
		if (beaconReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(beaconReceiver);
		}
		stopped = true;
		started = false;
		LogManager.getInstance().onPause();
	}

	@Override
	public void onRestart() {
		AppLogger.getInstance().debug("MainActivity","onRestart");
		super.onRestart();
		// onRestart runs before onStart and onResume, so pushes and messages flagged while stopped
		// are dispatched before the resume; notifications are cleared first.
		if (pendingPush) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
			handlePendingPush();
			pendingPush = false;
		}
		if (pendingMessage) {
			handlePendingMessage();
			pendingMessage = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Matches the registration made in onCreate.
		unregisterReceiver(messageReceiver);

		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}

		// The queues' executors are shut down and the shared list is emptied with the runtime and
		// GUI state.
		if (backgroundQueues != null) {
			for (BackgroundActions.BackgroundQueue queue : backgroundQueues) {
				queue.shutdownExecutor();
			}
		}
		backgroundQueues.clear();

		// The shared GUI and runtime state is reset and the static host and back button are
		// dropped; a later instance rebuilds guiHost in loadMainGui on its first resume.
		GuiGlobals.reset();
		mainFrame = null;
		LedRuntime.reset();
		guiHost = null;
		backButton = null;
	}

	@Override
	public void onBackPressed() {
		// A visible on-screen back button takes the press and stamps its time. Otherwise the
		// system back runs only if more than 2000 ms have passed: after a button press at t=10000,
		// system presses are ignored until t=12000 and one at t=12001 goes through. Since the
		// stamp starts at 0, the first press is never blocked.
		if (backButton != null && backButton.getVisibility() == Button.VISIBLE) {
			backButton.performClick();
			lastBackPress = new Date().getTime();
		} else {
			if (new Date().getTime() > lastBackPress + 2000) {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// 12: take picture request
		if (requestCode == 12) {
			pictureHandler.onActivityResult(requestCode,resultCode,data);
		} else if (FacebookSdk.isFacebookRequestCode(requestCode)) {
			if (GuiGlobals.getFacebookManager() != null) {
				GuiGlobals.getFacebookManager().createCallbackManager().onActivityResult(requestCode,resultCode,data);
			} else {
				AppLogger.getInstance().debug("MainActivity",
						"onActivityResult" + " getFacebookManager == null" + " ; requestCode " + requestCode + " ,resultCode "
								+ resultCode + " data " + data);
			}
		} else {
			AppLogger.getInstance().debug("MainActivity",
					"onActivityResult" + " " + " requestCode " + requestCode + " ,resultCode " + resultCode + " data " + data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
	@NonNull int[] grantResults) {
		// The result is only stored here; handlePermissionResult acts on it in the next onResume.
		mRequestCode = requestCode;
		this.permissions = permissions;
		this.grantResults = grantResults;
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	private void handlePermissionResult() {
		// Acts on the stored result by request code and number of results. With one result, a
		// grant starts the matching action. A denial without rationale sets a stored denied flag
		// the first time and notifies the GUI when the flag is already set; a denial with
		// rationale resets the flag. Example: a scan (code 1) denied with never-ask-again sets
		// cameraDenied, and a second such denial calls notifyPermissionDenied with CAMERA_DENIED.
		AppLogger.getInstance().info("MainActivity","perm requestCode mRequestCode: " + mRequestCode);

		// The rationale flag is read for the first requested permission only, even for the
		// two-permission picture request. An empty request leaves the flag false.
		boolean shouldShow = permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[0]);
		if (grantResults.length == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (mRequestCode) {
					case 1: // scan
						GuiGlobals.getScanManager().openScanDialog();
						break;
					case 4: // location
					case 6: // location from web view
						GuiGlobals.getLocationManager().computeTrigger2();
						break;
					case 5: // beacons
						// The beacons start with the application context reached through the
						// message handler activity.
						BeaconsHelper.getInstance().startBeacons(GuiGlobals.getMessageHandler().getApplicationContext());

						break;
					case 3: // phone call
						GuiGlobals.getAppOperation().callPhone();
						break;
				}
				AppLogger.getInstance().info("MainActivity",
						"onRequestPermissionsResult" + " " + " permission has now been granted. Showing preview.");
			} else if (grantResults[0] == (PackageManager.PERMISSION_DENIED)) {

				switch (mRequestCode) {
					case 1:
						if (!shouldShow) {
							AppLogger.getInstance().info("MainActivity",
									"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
							if (AppPreferences.getInstance(LedApplication.getAppContext()).isCameraDenied()) {
								MainActivity.notifyPermissionDenied("CAMERA_DENIED");
							} else {
								AppPreferences.getInstance(LedApplication.getAppContext()).setCameraDenied(true);
							}
						} else AppPreferences.getInstance(LedApplication.getAppContext()).setCameraDenied(false);
						break;
					case 3:
						if (!shouldShow) {
							if (AppPreferences.getInstance(LedApplication.getAppContext()).isCallDenied()) {
								MainActivity.notifyPermissionDenied("CALL_PHONE_DENIED");
							} else {
								AppPreferences.getInstance(LedApplication.getAppContext()).setCallDenied(true);
							}
						} else AppPreferences.getInstance(LedApplication.getAppContext()).setCallDenied(false);
						AppLogger.getInstance().info("MainActivity",
								"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
						break;
					case 4:
					// Location and beacon denials share the location flag and also mark
					// permissions as asked, which dispatchPermissionsReady reads; only code 4
					// notifies the GUI.
					case 5:
						if (!shouldShow) {
							AppLogger.getInstance().info("MainActivity",
									"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
							AppPreferences.getInstance(LedApplication.getAppContext()).setPermissionsAsked(true);

							if (AppPreferences.getInstance(LedApplication.getAppContext()).isLocationDenied()) {
								if (mRequestCode == 4) {
									MainActivity.notifyPermissionDenied("LOCATION_DENIED");
								}
							} else {
								AppPreferences.getInstance(LedApplication.getAppContext()).setLocationDenied(true);
							}
						} else AppPreferences.getInstance(LedApplication.getAppContext()).setLocationDenied(false);
						break;
					case 6:
						// The web view location denial notifies whether or not a rationale would
						// show, and marks permissions as asked only when none would.
						if (!shouldShow) {
							AppPreferences.getInstance(LedApplication.getAppContext()).setPermissionsAsked(true);
						}
						MainActivity.notifyPermissionDenied("LOCATION_DENIED_WEBVIEW");
						break;
				}
			}
		} else if (grantResults.length > 1) {

			// 2: camera and storage request for taking a picture
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
					&& mRequestCode == 2) {
				// Code 2 with both results granted opens the camera. The branches below read the
				// live permission state rather than grantResults (0 is PERMISSION_GRANTED): both
				// camera and storage missing uses the combined flag, else a missing camera, else
				// missing storage. Other codes with several results do nothing.
				GuiGlobals.getPictureManager().startCameraIntent();

			} else if (ActivityCompat.checkSelfPermission(LedApplication.getAppContext(),
					"android.permission.WRITE_EXTERNAL_STORAGE") != 0 && ActivityCompat.checkSelfPermission(
					LedApplication.getAppContext(),"android.permission.CAMERA") != 0
					&& mRequestCode == 2) {

				if (!shouldShow) {
					AppLogger.getInstance().info("MainActivity",
							"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
					if (AppPreferences.getInstance(LedApplication.getAppContext()).isCameraStorageDenied()) {
						MainActivity.notifyPermissionDenied("CAMERA_STORAGE_DENIED");
					} else {
						AppPreferences.getInstance(LedApplication.getAppContext()).setCameraStorageDenied(true);
					}
				} else AppPreferences.getInstance(LedApplication.getAppContext()).setCameraStorageDenied(false);
			} else if (ActivityCompat.checkSelfPermission(LedApplication.getAppContext(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
					&& mRequestCode == 2) {
				if (!shouldShow) {
					AppLogger.getInstance().info("MainActivity",
							"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
					if (AppPreferences.getInstance(LedApplication.getAppContext()).isCameraDenied()) {
						MainActivity.notifyPermissionDenied("CAMERA_DENIED");
					} else {
						AppPreferences.getInstance(LedApplication.getAppContext()).setCameraDenied(true);
					}
				} else AppPreferences.getInstance(LedApplication.getAppContext()).setCameraDenied(false);
			} else if (ActivityCompat.checkSelfPermission(LedApplication.getAppContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					&& mRequestCode == 2) {
				if (!shouldShow) {
					AppLogger.getInstance().info("MainActivity",
							"onRequestPermissionsResult" + " " + " permission was NOT granted and never ask again choosed.");
					if (AppPreferences.getInstance(LedApplication.getAppContext()).isStorageDenied()) {
						MainActivity.notifyPermissionDenied("STORAGE_DENIED");
					} else {
						AppPreferences.getInstance(LedApplication.getAppContext()).setStorageDenied(true);
					}
				} else AppPreferences.getInstance(LedApplication.getAppContext()).setStorageDenied(false);
			}
		}

	}

	private void dispatchResume() {
		// Tells the runtime the activity became active, then calls super.onResume. Under stateLock
		// it marks resumed and commits any transaction queued while paused, then disposes the
		// leaving host before notifying the shown one, the same order as a direct commit.
		// Exceptions from notifyBecomeActive are printed and do not stop the resume.
		Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(),true);
		try {
			notifyBecomeActive();
			AppLogger.getInstance().debug("MainActivity","MainActivity OnDidBecomeActive");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			LedRuntime.current().endStackCall(ctx);
		}

		super.onResume();

		synchronized (stateLock) {
			resumed = true;
			if (pendingTransaction != null) {
				pendingTransaction.commit();
				pendingTransaction = null;
				if (shownHost != null || disposedHost != null) {
					Context2 ctx2 = LedRuntime.current().beginStackCall(LedData.empty(),true);
					try {
						if (disposedHost != null) {
							disposedHost.dispose();
							disposedHost = null;
						}
						if (shownHost != null) {
							shownHost.notifyAppeared();
							shownHost = null;
						}
					} catch (Exception e) {
						AppLogger.getInstance().logThrowable("MainActivity",e);
					} finally {
						LedRuntime.current().endStackCall(ctx2);
					}
				}
			}
		}
	}

	/**
	 * The beacon receiver is registered in onStart and unregistered in onStop. initializeApp and
	 * finishInit run after the SDKs are set up.
	 */
	private void initSdks() {
		AppEventsLogger.activateApp(this);

		FacebookSdk.sdkInitialize(getApplicationContext());
		// The tracker only logs token changes; onDestroy stops it.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
			AccessToken currentAccessToken) {

				Log.d("Facebook"," oldAccessToken" + oldAccessToken + "; currentAccessToken" + currentAccessToken + " getCurrTok" + AccessToken.getCurrentAccessToken());
			}
		};

		// These subclass hooks run last, after the GUI is loaded and the Facebook SDK is set up.
		initializeApp();
		finishInit();
	}

	/**
	 * Receiver for beacons regions events
	 */
	private void registerBeaconReceiver() {
		// Each call builds a new filter and receiver. The three region actions are passed to
		// BeaconsHelper.handleBeaconIntent.
		beaconFilter = new IntentFilter();
		beaconFilter.addAction("BeaconServiceRegionEnter");
		beaconFilter.addAction("BeaconServiceRegionExit");
		beaconFilter.addAction("BeaconServiceRegionUpdate");

		beaconReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context,Intent intent) {
				AppLogger.getInstance().debug("MainActivity","aaa on Receive  " + intent.getAction());
				BeaconsHelper.handleBeaconIntent(context,intent);
			}
		};

		LocalBroadcastManager.getInstance(this).registerReceiver(beaconReceiver,beaconFilter);
	}

	public void initAppSee() {
		// Called on every resume: Appsee.start runs each time a non-empty token is stored, while
		// the listener is added only once. The listener tracks whether a session is active and
		// sends a waiting appseeEvent when a session starts.
		String token = AppPreferences.getInstance(this).getAppSeeToken();
		if (token != null && !token.isEmpty()) {
			AppLogger.getInstance().debug("MainActivity","initAppSee");
			Appsee.start(token);
			if (appseeListener == null) Appsee.addAppseeListener(appseeListener = new AppseeListener() {
				@Override
				public void onAppseeSessionStarting(AppseeSessionStartingInfo appseeSessionStartingInfo) {

				}

				@Override
				public void onAppseeSessionStarted(AppseeSessionStartedInfo appseeSessionStartedInfo) {
					appseeSessionActive = true;
					if (appseeEvent != null) {
						Appsee.addEvent("EnableRecording",appseeEvent);
						AppLogger.getInstance().debug("MainActivity","appsee event enable_recording " + appseeEvent);
						appseeEvent = null;
					}
				}

				@Override
				public void onAppseeSessionEnding(AppseeSessionEndingInfo appseeSessionEndingInfo) {

				}

				@Override
				public void onAppseeSessionEnded(AppseeSessionEndedInfo appseeSessionEndedInfo) {
					appseeSessionActive = false;
				}

				@Override
				public void onAppseeScreenDetected(AppseeScreenDetectedInfo appseeScreenDetectedInfo) {

				}
			});
		}
	}

	public static boolean isPushEnabled() {
		// Asks NotificationManagerCompat whether notifications are enabled for the app and logs
		// the answer.
		boolean areNtE = NotificationManagerCompat.from(LedApplication.getAppContext()).areNotificationsEnabled();
		AppLogger.getInstance().debug("MainActivity","isPushEnabled: " + areNtE);
		return areNtE;
	}

	public void setAppseeEvent(Map<String, Object> appseeEvent) {
		// The event is sent only when the next Appsee session starts; a session already running
		// does not send it.
		this.appseeEvent = appseeEvent;
	}

	public boolean isAppseeSessionActive() {
		return appseeSessionActive;
	}

	public static boolean hasAsset(String fileName) {
		// Compares a plain name, not a path, against the direct children of the led asset folder:
		// hasAsset("default") is true if led/default exists. The listing is read once; an
		// IOException leaves the cache empty, so every later call returns false.
		if (assetFiles == null) {
			assetFiles = new HashMap<String, String>();
			AssetManager am = GuiGlobals.getMessageHandler().getAssets();
			try {
				for (String asset : am.list("led")) {
					assetFiles.put(asset,null);
				}
			} catch (IOException e) {
			}
		}
		return assetFiles.containsKey(fileName);
	}

	private void copyAssets() {
		try {
			// The marker file name joins the AndroidRootPath system property, AssetCopied: and the
			// app's version name. Because createNewFile comes after the copy, any failure is
			// logged and leaves no marker.
			File assetCopied = new File(
					System.getProperty("AndroidRootPath") + "AssetCopied:" + this.getPackageManager()
							.getPackageInfo(this.getPackageName(),0).versionName);
			copyAssetTree("led");
			assetCopied.createNewFile();
		} catch (Exception e) {
			AppLogger.getInstance().errorWithCause("MainActivity","handleAssets error",e);
		}
	}

	/**
	 * Fragment transactions can be committed only while resumed. Otherwise only the latest
	 * transaction and its hosts are kept, and a later call replaces an earlier pending one.
	 * dispatchResume commits it and then disposes the leaving host and tells the shown one.
	 */
	public static void commitTransaction(FragmentTransaction ft,FragmentHost disposedHost,FragmentHost shownHost) {
		Log.d(MainActivity.class.getSimpleName(),"perm commit");
		LogSink log = AppLogger.getInstance();
		log.info("commit","commit");
		synchronized (stateLock) {
			// The check and the commit both happen under stateLock, so onPause cannot clear
			// resumed between them.
			if (resumed) {
				log.info("commit","resumed");
				ft.commitAllowingStateLoss();
				// The host that leaves lets go (of the back button) before the one shown takes it.
				if (disposedHost != null) {
					disposedHost.dispose();
				}
				if (shownHost != null) {
					shownHost.notifyAppeared();
				}
			} else {
				log.info("commit","not resumed");
				// A newer call made while paused overwrites both hosts as well as the transaction.
				pendingTransaction = ft;
				MainActivity.shownHost = shownHost;
				MainActivity.disposedHost = disposedHost;
			}
		}
	}

	private void copyAssetFile(String file) {
		// Copies one asset to the same relative path under AndroidRootPath in 1024-byte chunks,
		// making parent folders and overwriting an existing file. On success the streams are
		// closed and nulled so the finally block has nothing left to close. On failure both
		// streams are closed quietly and the error is logged and rethrown as a RuntimeException,
		// which copyAssets catches.
		AssetManager assetManager = this.getAssets();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(file);
			String newFileName = System.getProperty("AndroidRootPath") + file;
			File outFile = new File(newFileName);
			outFile.getParentFile().mkdirs();
			if (outFile.exists() || outFile.createNewFile()) {
				out = new FileOutputStream(newFileName);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer,0,read);
				}
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} else AppLogger.getInstance().error(MainActivity.class.getSimpleName(),"Could not create new file");
		} catch (Exception e) {
			AppLogger.getInstance().logThrowable(MainActivity.class.getSimpleName(),e);
			throw new RuntimeException(e);
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		// Accepts null; an IOException on close is ignored.
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private void copyAssetTree(String path) throws IOException {
		// A path with no listed children is copied as a file; any other path is created as a
		// folder and its children follow. Example: for led holding a and b/c, it makes led and
		// led/b and copies led/a and led/b/c.
		AssetManager assetManager = this.getAssets();
		String[] assets = assetManager.list(path);
		if (assets.length == 0) {
			copyAssetFile(path);
		} else {
			String fullPath = System.getProperty("AndroidRootPath") + path;
			File dir = new File(fullPath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			for (int i = 0; i < assets.length; ++i) {
				copyAssetTree(path + "/" + assets[i]);
			}
		}
	}

	protected void loadMainGui() {
		try {
			// Entry 0 is skipped in this loop because it is the main GUI loaded below; a failed
			// entry is logged and the rest still load.
			int ptbFilesLength = ptbFiles.length;

			for (int i = 1; i < ptbFilesLength; i++) {
				try {
					TypeRegistry.getInstance().loadStream(ptbFiles[i],true,
							this.getAssets().open(ptbFiles[i]));
				} catch (Exception e) {
					LogSink log = AppLogger.getInstance();
					if (log.isEnabled()) {
						log.error("Cannot load PTBE:",System.getProperty("AndroidRootPath") + ptbFiles[i]);
					}
				}
			}

			Context2 ctx2 = LedRuntime.current().beginStackCall(LedData.empty(),true);
			try {
				// Within one stack call the host clears its state and runs the previous page, and
				// its fragment host is attached to the main frame and shown. Then the next page
				// runs, the fragment host is added in a committed transaction, and it is told it
				// appeared. Any exception is logged, not thrown.
				guiHost = (GuiHost) LedRuntime.current().loadStream(getAssets().open("led/Compiled/" + ptbFiles[0]),null);
				guiHost.clearState();
				FragmentHost fh = guiHost.getFragmentHost();
				LedDataSource source = guiHost.getPreviousPage();
				if (source != null) {
					source.getData2();
				}
				fh.attachChild(null,GuiGlobals.getMainFrame());
				fh.show();
				source = guiHost.getNextPage();
				if (source != null) {
					source.getData2();
				}
				FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
				fh.addTo(ft);
				ft.commit();
				fh.notifyAppeared();
			} finally {
				LedRuntime.current().endStackCall(ctx2);
			}
		} catch (Exception e) {
			AppLogger.getInstance().logThrowable("MainActivity",e);
		}
	}

	public static void registerPush() {
		// A stored FCM token goes through setPushToken first, so it is sent now or held until the
		// GUI loads. When swipe is enabled, the current page then runs with the string deviceToken
		// as its stack data; errors, including a null guiHost, are logged.
		String restoredToken = AppPreferences.getInstance(LedApplication.getAppContext()).getFcmToken();
		Log.d(MainActivity.class.getName(),"aaa restoredToken " + restoredToken);
		if (restoredToken != null) {
			setPushToken(restoredToken);
		}
		try {
			AppLogger.getInstance().info("MainActivity","RegisterPush ");
			if (guiHost.isSwipeEnabled()) {
				LedDataSource source = guiHost.getCurrentPage();
				if (source != null) {
					Context2 ctx = LedRuntime.current()
							.beginStackCall(LedData.fromObject("deviceToken"),false);
					try {
						source.getData2();
					} finally {
						LedRuntime.current().endStackCall(ctx);
					}
				}
			}
		} catch (Exception e) {
			AppLogger.getInstance().logThrowable("MainActivity",e);
		}
	}

	public static void dispatchPushData(LedData pushData) {
		// Wraps the push data under PushInfo and runs the back page with it; nothing runs if the
		// host has no back page.
		LedDataSource source = guiHost.getBackPage();
		if (source != null) {
			LedData data = LedData.fromObject(pushData,"PushInfo",true);
			Context2 ctx = LedRuntime.current().beginStackCall(data,false);
			try {
				source.getData2();
			} finally {
				LedRuntime.current().endStackCall(ctx);
			}
		}
	}

	public static void dispatchMessage(String pushData) {
		// The raw message string becomes the stack data of the overlay source.
		LedDataSource source = guiHost.getOverlay();
		if (source != null) {
			LedData data = LedData.fromObject(pushData);
			LogSink log = AppLogger.getInstance();
			if (log.isEnabled()) {
				log.debug("MainApplication.didReceiveMessage",data.toString());
			}
			Context2 ctx = LedRuntime.current().beginStackCall(data,false);
			try {
				source.getData2();
			} finally {
				LedRuntime.current().endStackCall(ctx);
			}
		}
	}

	private void handleLaunchExtras() {
		// Any intent with extras produces a payload: the pushdata extra parsed as JSON when
		// present, plus applicationState set to inactive. Example: pushdata {"a":1} gives
		// {"pushdata":{"a":1},"applicationState":"inactive"}. Extras without pushdata still
		// dispatch applicationState alone. Malformed pushdata throws a JSONException, which is
		// printed, and nothing is dispatched.
		Log.d(MainActivity.class.getSimpleName(),"aaa onstart extras" + this.getIntent().getExtras());

		Intent i = getIntent();
		if (i != null && i.getExtras() != null) {
			try {
				String pushData = i.getStringExtra("pushdata");
				JSONObject pushPayload = new JSONObject();
				if (pushData != null && !pushData.isEmpty()) {
					pushPayload.put("pushdata",new JSONObject(pushData));
				}
				pushPayload.put("applicationState","inactive");
				Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(),true);
				try {
					LedData ledData = LedData.LedDataParser.parseJson(pushPayload.toString());
					dispatchPushData(ledData);
				} finally {
					LedRuntime.current().endStackCall(ctx);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	public void notifyBecomeActive() {
		// Runs the left page source when the host and the page exist; dispatchResume wraps this
		// call in a stack call.
		if (guiHost != null) {
			LedDataSource source = guiHost.getLeftPage();
			if (source != null) {
				source.getData2();
			}
		}
	}

	public static void handlePendingPush() {

		Log.i(MainActivity.class.getSimpleName(),"aaa HandlePush mPushIntent " + pushIntent);
		// The push.data extra is parsed as JSON and dispatched; the intent is cleared only when
		// that extra was present.
		if (pushIntent != null) {

			Bundle extraBundle = pushIntent.getExtras();
			if (extraBundle != null) {
				String jsonString = extraBundle.getString("push.data");

				Log.i(MainActivity.class.getSimpleName(),"aaa HandlePush jsonString: " + jsonString);

				if (jsonString != null) {
					Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(),true);
					try {
						LedData ledData = LedData.LedDataParser.parseJson(jsonString);
						dispatchPushData(ledData);
					} finally {
						LedRuntime.current().endStackCall(ctx);
					}
					pushIntent = null;
				}
			}
		}
	}

	public static void handlePendingMessage() {
		// The extra named by GuiGlobals.messageActionName is passed to dispatchMessage as a
		// string, even when it is null; the message intent is not cleared here.
		if (messageIntent != null) {

			Bundle extraBundle = messageIntent.getExtras();
			if (extraBundle != null) {
				String jsonString = extraBundle.getString(GuiGlobals.messageActionName);

				AppLogger.getInstance().error("MainActivity.HandleMessage:",jsonString);

				Context2 ctx = LedRuntime.current().beginStackCall(LedData.empty(),true);
				try {
					dispatchMessage(jsonString);
				} finally {
					LedRuntime.current().endStackCall(ctx);
				}
			}
		}
	}

	public static void setPushToken(String fbTOKEN) {
		// Before the GUI loads, the token is only stored, and a later token replaces an earlier
		// one; onResume sends it. After that it goes straight to refreshPushToken.
		if (guiHost == null) {
			pendingPushToken = fbTOKEN;
		} else {
			refreshPushToken(fbTOKEN);
		}
	}

	public static void refreshPushToken(String iToken) {
		AppLogger.getInstance().debug("MainActivity","refreshPushToken() called with: iToken fbTOKEN = [" + iToken + "]");
		// Runs the right page with the token as stack data; nothing runs while guiHost or that
		// page is null.
		if (guiHost != null) {
			LedDataSource source = guiHost.getRightPage();
			if (source != null) {
				LedData testData = LedData.fromObject(iToken);
				LogSink log = AppLogger.getInstance();
				if (log.isEnabled()) {
					log.debug("MainApplication.RefreshPushToken",testData.toString());
				}
				Context2 ctx = LedRuntime.current().beginStackCall(testData,false);
				try {
					source.getData2();
				} finally {
					LedRuntime.current().endStackCall(ctx);
				}
			}
		}
	}

	public static void notifyPermissionDenied(String permission) {
		// handlePermissionResult calls this with names such as CAMERA_DENIED or
		// LOCATION_DENIED_WEBVIEW, which become the bottom page's stack data.
		if (guiHost != null) {
			LedDataSource source = guiHost.getBottomPage();
			if (source != null) {
				LedData testData = LedData.fromObject(permission);
				LogSink log = AppLogger.getInstance();
				if (log.isEnabled()) {
					log.debug("MainApplication.onPermissionDenied",testData.toString());
				}
				Context2 ctx = LedRuntime.current().beginStackCall(testData,false);
				try {
					source.getData2();
				} finally {
					LedRuntime.current().endStackCall(ctx);
				}
			}
		}
	}

	public static void dispatchPermissionsReady() {
		// If permissions were never asked, the forward page runs; otherwise the page from
		// getPageAt runs, each only when non-null and with null stack data. Either way, the
		// pre-permission dialog is marked as shown. Needs a loaded guiHost.
		boolean firstTime = false;
		boolean asked = AppPreferences.getInstance(LedApplication.getAppContext()).hasAskedPermissions();
		if (!asked) {
			firstTime = true;
		}

		LedDataSource source = guiHost.getForwardPage();
		LedDataSource pageAt = guiHost.getPageAt();
		AppPreferences.getInstance(LedApplication.getAppContext()).setPrePermissionDialogShown(true);
		if (firstTime ? source != null : pageAt != null) {
			Context2 ctx = LedRuntime.current().beginStackCall(null,false);
			try {
				if (firstTime) {
					source.getData2();
				} else {
					pageAt.getData2();
				}
			} finally {
				LedRuntime.current().endStackCall(ctx);
			}
		}
	}
}
