/*
 * Process-wide static state for the Android UI: the main frame, the activity used as message
 * handler, the current intent, several feature managers, layout constants and caches. Most
 * accessors are plain get/set pairs. dpToPx and getScreenSize depend on the main frame being set
 * first. reset clears only the frame, bitmap cache, intent, handler and cached screen size; the
 * managers, typeface cache and id counter keep their values.
 */
package led.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;

import led.app2.AppLogger;
import led.gui.AppOperation;
import led.mobile.LocationManager;
import led.mobile.ScanManager;
import led.mobile.TakePictureManager;
import led.social.FacebookManager;

public class GuiGlobals
{
	private static FrameLayout mainFrame;
	private static Intent intent;
	private static MainActivity messageHandler;
	private static FacebookManager.FacebookManagerInstance facebookManager;
	private static ScanManager.Instance scanManager;
	private static TakePictureManager.TakePictureController pictureManager;
	private static AppOperation.AppOperationInstance appOperation;
	private static LocationManager.Instance locationManager;

	public static int matchParent = LayoutParams.MATCH_PARENT;
	public static int wrapContent = LayoutParams.WRAP_CONTENT;
	public static int unsetValue = -1;
	public static int timeoutMs = 3000;
	public static String pushActionName = "PUSH_ACTION";
	public static String messageActionName = "led.celleb.MESSAGE";
	public static int defaultFlag = 1;

	private static Point screenSize = null;
	private static LruCache<String, Bitmap> bitmapCache = null;
	/**
	 * Source for nextId. Because of the post-increment, the first id returned is 0x100010 itself,
	 * and each call adds one.
	 */
	private static int idCounter = 0x100010;

	/**
	 * Keyed by the requested name, and guarded in getTypeface by synchronizing on the map itself.
	 */
	private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	public static void reset()
	{
		mainFrame = null;
		bitmapCache = null;
		intent = null;
		messageHandler = null;
		screenSize = null;
	}

	public static Typeface getTypeface(Context context, String typefaceName)
	{
		Typeface tf = null;
		synchronized (typefaceCache)
		{
			// Lookup order: an empty name gives the default typeface. Otherwise it tries an asset
			// at fonts/<name>.otf, then a system family of that name, then the default.
			if (!typefaceCache.containsKey(typefaceName))
			{
				try
				{

					if (typefaceName.isEmpty())
					{
						tf = Typeface.create((String) null, Typeface.NORMAL);
					}
					else
					{
						try
						{
							tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName + ".otf");
						}
						catch (Exception e)
						{
							try
							{
								tf = Typeface.create(typefaceName, Typeface.NORMAL);
							}
							catch (Exception e2)
							{
								tf = Typeface.create((String) null, Typeface.NORMAL);
							}
						}
					}
					typefaceCache.put(typefaceName, tf);
				}
				catch (Exception e)
				{
					// Only reached if something outside the inner fallbacks throws. Nothing is
					// cached, so the next call for that name tries again.
					tf = null;
				}
			}
			else
			{
				tf = typefaceCache.get(typefaceName);
			}

			return tf;
		}
	}

	public static void setMainFrame(FrameLayout sf)
	{
		mainFrame = sf;
	}

	public static int nextId()
	{
		return idCounter++;
	}

	public static FrameLayout getMainFrame()
	{
		return mainFrame;
	}

	public static int dpToPx(int dimension)
	{
		// Zero and negative values pass through unchanged, so matchParent (-1), wrapContent (-2)
		// and unsetValue stay intact. Positive values scale by display density; for example, 10 at
		// density 2.0 gives 20.
		if (dimension > 0)
		{
			// Without a main frame there are no display metrics to use, so the unscaled value is
			// returned after logging.
			if (mainFrame == null)
			{
				AppLogger.getInstance().info("GUIGlobals", "m_MainAppFrame == null (BAD)");
			}
			else
			{
				dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension, mainFrame
						.getResources().getDisplayMetrics());
			}
		}
		return dimension;
	}

	public static int adjustColor(int color, float red, float blue)
	{

		// Alpha is kept. Each color channel is multiplied by red and then has blue added; for
		// example, a channel of 100 with red 1.5 and blue 10 becomes 160.
		return Color.argb(Color.alpha(color), (int) (Color.red(color) * red + blue), (int) (Color.green(color) * red
				+ blue), (int) (Color.blue(color) * red + blue));
	}

	public static int parseColor(String color)
	{
		int returnColor = 0;
		try
		{
			// Strings starting with % are not parsed and return 0. Otherwise the first 0x becomes
			// #, so "0xFF0000" is parsed as "#FF0000". Any parse failure also yields 0.
			if (!color.startsWith("%"))
			{
				// need to convert web colors to android colors i.e., 0x to #
				returnColor = Color.parseColor(color.replaceFirst("0x", "#"));
			}
		}
		catch (Exception e)
		{

		}

		return returnColor;
	}

	public static Point getScreenSize()
	{
		// Measured once from the main frame's display and cached until reset, so the main frame
		// must be set before the first call.
		if (screenSize == null)
		{
			WindowManager wm = (WindowManager) mainFrame.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			screenSize = new Point();
			display.getSize(screenSize);
		}

		return screenSize;
	}

	public static void setFacebookManager(FacebookManager.FacebookManagerInstance facebookManager)
	{
		GuiGlobals.facebookManager = facebookManager;
	}

	public static FacebookManager.FacebookManagerInstance getFacebookManager()
	{
		return facebookManager;
	}

	public static void setScanManager(ScanManager.Instance scanManager)
	{
		GuiGlobals.scanManager = scanManager;
	}

	public static ScanManager.Instance getScanManager()
	{
		return scanManager;
	}

	public static void setPictureManager(TakePictureManager.TakePictureController pictureManager)
	{
		GuiGlobals.pictureManager = pictureManager;
	}

	public static TakePictureManager.TakePictureController getPictureManager()
	{
		return pictureManager;
	}

	public static void setAppOperation(AppOperation.AppOperationInstance appOperation)
	{
		GuiGlobals.appOperation = appOperation;
	}

	public static AppOperation.AppOperationInstance getAppOperation()
	{
		return appOperation;
	}

	public static void setLocationManager(LocationManager.Instance locationManager)
	{
		GuiGlobals.locationManager = locationManager;
	}

	public static LocationManager.Instance getLocationManager()
	{
		return locationManager;
	}

	public static int[] createPadding(int size)
	{
		return new int[] { size, size, size, size };
	}

	public static int[] zeroPadding()
	{
		return createPadding(0);
	}

	public static void setIntent(Intent pushIntent)
	{
		intent = pushIntent;
	}

	public static void setMessageHandler(MainActivity mainActivity)
	{
		messageHandler = mainActivity;

	}

	public static MainActivity getMessageHandler()
	{
		return messageHandler;
	}

}
