/*
 * Static helpers that add standard headers to the caller's map and pass requests to
 * HttpRequestHandler. They either return the HttpResponse or stream its body to a file and report
 * a boolean instead. Each entry point goes through putHeaders, so the map passed in must be
 * non-null and is changed in place. File writing is done by saveToFile, which creates the parent
 * directory and drains the whole okio source to disk.
 */
package led.network;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import led.app2.AppLogger;
import led.app2.LogSink;
import led.network.HttpRequestHandler.Method;
import led.util.FileUtil;
import led.util.StringUtil;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class WebUtils {
    /**
     * Always sends POST. When callback is null, nothing is sent, although the header map has
     * already been modified.
     */
    public static void downloadAsync(final String filePath, String httpUrl, byte[] bytesToBeSent,
                                     String contentType, HashMap<String, String> headers,
                                     final HttpCallback<Boolean> callback) {
        AppLogger.getInstance().debug("WebUtils", "download async http request: " + httpUrl);
        putHeaders(contentType, headers);
        HttpRequestHandler httpRequestHandler = new HttpRequestHandler();
        if (callback != null) {
            httpRequestHandler.executeAsync(httpUrl, bytesToBeSent, headers, Method.POST, new HttpCallback<HttpResponse>() {
                @Override
                public void onSuccess(HttpResponse httpResponse) {
                    saveResponse(httpResponse);
                }

                @Override
                public void onFailure(HttpResponse httpResponse) {
                    fail(httpResponse);
                }

                public void saveResponse(HttpResponse httpResponse) {
                    // A null response from HttpRequestHandler's null-response path ends here
                    // without either callback method being called.
                    if (httpResponse != null) {
                        BufferedSink bufferedSink = null;
                        LogSink logSink = AppLogger.getInstance();
                        boolean filePersisted = false;
                        try {
                            BufferedSource source = httpResponse.getSource();
                            if (source != null) {
                                // saveToFile either writes and closes the file or throws, so
                                // filePersisted becomes true only after a complete write.
                                bufferedSink = saveToFile(source, filePath);
                                filePersisted = true;
                            }
                        } catch (Exception e) {
                            // This also catches the StringIndexOutOfBoundsException from
                            // saveToFile for a path with no separator, and that case is reported
                            // as false.
                            logSink.errorWithCause("WebUtils", "failed top close BufferedSink file: " + filePath, e);
                        } finally {
                            if (bufferedSink != null) {
                                try {
                                    bufferedSink.close();
                                } catch (IOException e) {
                                    logSink.errorWithCause("WebUtils", "failed top close BufferedSink file: " + filePath, e);
                                }
                            }
                            // The response is closed before the result is reported, so the
                            // callback only ever sees true or false.
                            httpResponse.close();
                            if (filePersisted) {
                                callback.onSuccess(true);
                            } else {
                                callback.onFailure(false);
                            }
                        }
                    }
                }
                public void fail(HttpResponse httpResponse) {
                    // HttpRequestHandler always passes null on failure, so this ignores the
                    // argument and reports false.
                    callback.onFailure(false);
                }
            });
        }
    }

    /**
     * Blocking download that defaults to POST.
     */
    public static boolean download(final String filePath, String httpUrl, byte[] bytesToBeSent,
                                   String contentType, HashMap<String, String> headers) throws IOException {
        return download(Method.POST, filePath,httpUrl,bytesToBeSent, contentType,headers);
    }

    /**
     * Blocking. Returns false when execute returns null or when an IOException occurs while
     * saving, and true once the body has been written. Runtime exceptions from saveToFile
     * propagate.
     */
    public static boolean download(Method method, final String filePath, String httpUrl, byte[] bytesToBeSent,
                                   String contentType, HashMap<String, String> headers) throws IOException {
        LogSink logSink = AppLogger.getInstance();
        logSink.debug("WebUtils","download http request: " + httpUrl);
        putHeaders(contentType, headers);
        HttpRequestHandler httpRequestHandler = new HttpRequestHandler();
        HttpResponse httpResponse = httpRequestHandler.execute(httpUrl, bytesToBeSent, headers, method);
        boolean ret = false;
        if (httpResponse != null) {
            BufferedSink bufferedSink = null;
            try{
                try {
                    BufferedSource source = httpResponse.getSource();
                    if (source != null) {
                        bufferedSink = saveToFile(source, filePath);
                    }
                }catch(IOException e){
                    logSink.logThrowable("WebUtils",e);
                    // Returning here still runs the finally block, so the response is closed.
                    return false;
                }
                ret =  true;
            }finally {
                httpResponse.close();
                if (bufferedSink != null) {
                    // A close failure here is thrown to the caller as the declared IOException.
                    bufferedSink.close();
                }
            }
        }
        return ret;
    }

    @NonNull
    private static BufferedSink saveToFile(BufferedSource source, String filePath) throws IOException {
        // Takes the directory part before the last separator, so "/data/out/a.bin" creates
        // "/data/out". For a path with no separator, lastIndexOf gives -1 and substring throws.
        FileUtil.mkdirs2(filePath.substring(0,filePath.lastIndexOf(StringUtil.fileSeparator())));
        BufferedSink bufferedSink =  Okio.buffer(Okio.sink(new File(filePath)));
        bufferedSink.writeAll(source);
        // The sink is already closed when it is returned. It is returned only so that callers can
        // close it again in their finally blocks.
        bufferedSink.close();
        return bufferedSink;
    }


    /**
     * Blocking. Returns the wrapped response or null, and a non-null response must be read and
     * closed by the caller.
     */
    public static HttpResponse request(String httpUrl, byte[] bytesToBeSent, String contentType,
                                       Method method, HashMap<String, String> headers) {
        AppLogger.getInstance().debug("WebUtils","http request: " + httpUrl);
        putHeaders(contentType, headers);
        HttpRequestHandler httpRequestHandler = new HttpRequestHandler();
        return httpRequestHandler.execute(httpUrl, bytesToBeSent, headers, method);
    }

    public static void requestAsync(String httpUrl, byte[] bytesToBeSent, String contentType,
                                    Method method, HashMap<String, String> headers, HttpCallback<HttpResponse> callback) {
        AppLogger.getInstance().debug("WebUtils","http request async: " + httpUrl);
        putHeaders(contentType, headers);
        HttpRequestHandler httpRequestHandler = new HttpRequestHandler();
        httpRequestHandler.executeAsync(httpUrl, bytesToBeSent, headers, method, callback);
    }

    /**
     * Content-Type is set only when one is given, so a value already in the map stays. With no
     * Content-Type in the map, RequestSetup falls back to application/json. The header map is
     * never null after this, so RequestSetup's null-map branch is not reached from these helpers.
     */
    private static void putHeaders(String contentType, HashMap<String, String> headers) {
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        headers.put("Accept-Encoding", "gzip");
        // A HashMap keeps one value per key, so this second put leaves Accept-Encoding as deflate.
        headers.put("Accept-Encoding", "deflate");
        headers.put("User-Agent", "gzip");
    }
}
