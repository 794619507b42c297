/*
 * Builds paths from AppPaths and places them under an "led/" directory below the root given by the
 * AndroidRootPath system property.
 */
package led.core;

import java.io.File;

public class AndroidPathResolver extends AppPaths {

    public AndroidPathResolver(String fileName) {
        super(fileName);
    }

    @Override
    public String buildPath(String localPath, boolean readOnly) {
        // The readOnly flag only decides which argument slot of the two-argument form receives
        // localPath.
        return readOnly ? buildPath("", localPath) : buildPath(localPath, "");
    }

    @Override
    public String buildPath(String var, String localPath) {
        String localPath0 = super.buildPath(var, localPath);
        // A leading "../" (three characters) is dropped, so "../x.cfg" becomes the root plus
        // "led/x.cfg".
        if (localPath0.startsWith(".." + File.separator)) {
            localPath0 = localPath0.substring(3);
        }
        return System.getProperty("AndroidRootPath") + "led/" + localPath0;
    }
}
