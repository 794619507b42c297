/*
 * Turns source and compiled paths into file paths. Separators are normalised, and relative paths
 * starting with "." are anchored at the base path. A leading APP_TEMP, APP_DATA or APP_CACHE
 * segment is swapped for a folder under ../temp, and compiled files are flattened into one
 * Compiled folder. One shared instance is created lazily, an Android resolver when FileUtil
 * reports Android.
 */
package led.core;

import java.io.File;

import led.util.FileUtil;

public class AppPaths {

    private String basePath;

    private static volatile AppPaths instance = null;

    private static final Object lock = new Object();

    public static AppPaths getInstance() {
        return getInstance("");
    }

    /**
     * The basePath argument only matters on the call that creates the instance; later calls return
     * the existing one whatever they pass.
     */
    public static AppPaths getInstance(String basePath) {

        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = FileUtil.isAndroid() ? new AndroidPathResolver(basePath) : new AppPaths(basePath);

                }
            }
        }

        return instance;
    }

    /** Set by the app shell, which knows it runs as an Android app even where the runtime name says otherwise. */
    public static void setInstance(AppPaths paths) {
        synchronized (lock) {
            instance = paths;
        }
    }

    protected AppPaths(String basePath) {
        this.basePath = basePath;
    }

    private String normalizeSeparators(String path){
        return path.replace("/", File.separator).replace("\\", File.separator);
    }
    
    private String mapAlias(String path){
        String mapped = null;
        if ("APP_TEMP".equals(path)){
            mapped = "../temp/temp";
        }
        else if ("APP_DATA".equals(path)){
            mapped = "../temp/data";
        }
        else if ("APP_CACHE".equals(path)){
            mapped = "../temp/cache";
        }
        return mapped != null ? normalizeSeparators(mapped) : mapped;
    }
    
    /**
     * Drops the last four characters, which must be the extension with its dot, and flattens
     * folders into underscores: on a '/' system, ui/main.src becomes ./Compiled/ui_main.led.
     */
    private String compiledPath(String path){
        path = normalizeSeparators(path);
        String compiled = path.substring(0, path.length() - 4) + ".led";
        compiled = compiled.replace(File.separatorChar, '_');
        return "." + File.separator + "Compiled" + File.separator + compiled;
    }

    private String resolvePath(String path) {
        String result = normalizeSeparators(path);
        
        if (result.startsWith(".")) {
            result = basePath + File.separator + result;
        }
        else {
            // see if first segment is an alias
            int segEnd = result.indexOf(File.separator);
            // An alias is only recognised when a separator follows it, so a bare APP_DATA is left
            // unchanged, while APP_DATA/x.txt becomes ../temp/data/x.txt.
            if (segEnd >= 0){
                String mapped = mapAlias(result.substring(0, segEnd));
                if (mapped != null){
                    result = mapped + result.substring(segEnd);
                }
            }
        }
                
        return result;
    }
    
    public String buildPath(String srcPath, String compiledPath){
        String result = "";
        boolean includesSrcPath = false;
        if (!srcPath.isEmpty()){
            result += resolvePath(srcPath);
            includesSrcPath = true;
            if (!compiledPath.isEmpty()){
                result += File.separator;
            }
        }

        if (!compiledPath.isEmpty()){
            result += compiledPath(compiledPath);
        }

        // Only the source part is resolved when one is given; a lone compiled path starts with "."
        // and so gets the base path in front, e.g. base /app gives /app/./Compiled/ui_main.led.
        return includesSrcPath ? result : resolvePath(result);
    }
    public String buildPath(String absPath, boolean isCompiled){
        return isCompiled ? buildPath("", absPath) : buildPath(absPath, "");
    }

}
