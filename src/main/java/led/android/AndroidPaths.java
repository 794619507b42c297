package led.android;

import android.content.Context;

import led.core.AndroidPathResolver;
import led.core.AppPaths;

public class AndroidPaths
{
	public static void setRootPath(Context context, String packageName)
	{
		// For Android we store everything under ApplicationDataPath,
		// which is data/data/com.example/files/<Package Name>
		String appDataPath = context.getFilesDir().getAbsolutePath();
		// The path always ends with '/', so readers of AndroidRootPath can append file names
		// directly.
		String rootPath = appDataPath + "/" + packageName + "/";
		System.setProperty("AndroidRootPath", rootPath);
		AppPaths.setInstance(new AndroidPathResolver(""));
	}
}
