// Stand-in for the beacon SDK's HTTP helper. The SDK's fixed server address
// (https://api.proximity-sdk.example) is replaced by a setting that points at this machine: the
// system property "cyrevik.api.base", else the preference "api_base" in "beaconservice_data",
// else http://localhost:8080.
package com.cyrevik.androidsdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Http {
    public static final String SDK_ORIGIN = "https://api.proximity-sdk.example";
    public static final String BASE_URL_PROPERTY = "cyrevik.api.base";
    public static final String BASE_URL_PREFERENCE = "api_base";
    private static final String DEFAULT_BASE = "http://localhost:8080";

    private Http() {
    }

    /** The url with the SDK's server replaced by the configured base. */
    public static String resolve(Context context, String url) {
        if (url == null || !url.startsWith(SDK_ORIGIN)) return url;
        String base = System.getProperty(BASE_URL_PROPERTY);
        if ((base == null || base.isEmpty()) && context != null) {
            base = context.getSharedPreferences("beaconservice_data", 0).getString(BASE_URL_PREFERENCE, null);
        }
        if (base == null || base.isEmpty()) base = DEFAULT_BASE;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + url.substring(SDK_ORIGIN.length());
    }

    /** GET; the body of a 2xx answer, else null. */
    public static byte[] fetch(Context context, String url) {
        return send(context, url, "GET", null, null);
    }

    /** POST; the body of a 2xx answer (maybe empty), else null. */
    public static byte[] post(Context context, String url, byte[] body, String contentType) {
        return send(context, url, "POST", body, contentType);
    }

    private static byte[] send(Context context, String url, String method, byte[] body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(context, url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) content.write(buffer, 0, n);
                return content.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
