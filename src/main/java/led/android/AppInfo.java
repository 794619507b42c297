/*
 * Static holder for an app name and version code that callers set and read, plus a fixed maximum
 * count of 10.
 */
package led.android;

public class AppInfo
{

	private static int versionCode;
	private static String appName;

	public static void setAppName(String p_appName)
	{
		appName = p_appName;
	}

	public static void setVersionCode(int p_vc)
	{
		versionCode = p_vc;
	}

	public static int getVersionCode()
	{
		return versionCode;
	}

	public static String getAppName()
	{
		return appName;
	}

	public static int getMaxCount()
	{
		return 10;
	}

}
