/*
 * Application base that sets the root storage path from the package name during onCreate, then
 * keeps the application context for static access through getAppContext.
 */
package led.android;

import android.app.Application;
import android.content.Context;

public abstract class LedApplication extends Application
{

	private static Context appContext;

	@Override
	public void onCreate()
	{
		super.onCreate();

		initRootPath();
		appContext = this.getApplicationContext();
	}

	private void initRootPath()
	{
		AndroidPaths.setRootPath(this.getApplicationContext(), this.getPackageName());
	}

	public static Context getAppContext()
	{
		return appContext;
	}

}
