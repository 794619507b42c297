/*
 * Turns a URL, optional body bytes, a header map and a method into an OkHttp request, then runs it
 * on the shared client from OkHttpClientManager, either blocking or enqueued. buildRequest uses
 * the inner RequestSetup to copy headers and pick a content type, then attaches a body that
 * depends on the method. A response with a failing status is logged and closed. A successful
 * response with a body is wrapped unread in an HttpResponse, which the receiver then has to read
 * and close.
 */
package led.network;

import java.io.IOException;
import java.util.Map;

import led.app2.AppLogger;
import led.app2.LogSink;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpRequestHandler {

    /**
     * Chooses which builder call buildRequest makes; GET gets no builder call at all.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE;
    }

    /**
     * Blocking call, so it must run off the UI thread. Returns null after an IOException, when the
     * response is not successful (the status code is logged), or when there is no
     * body.
     */
    public HttpResponse execute(String url, byte[] bytesToBeSent, Map<String,String> headers, Method method){
        // The request is built outside the try, and only IOException is caught, so a build
        // exception such as Request.Builder's IllegalArgumentException for a malformed URL reaches
        // the caller.
        Request request = buildRequest(url, bytesToBeSent, headers,method);
        LogSink logSink = AppLogger.getInstance();
        HttpResponse ret = null;
        try {
            Response response = OkHttpClientManager.getInstance().getClient().newCall(request).execute();
            if (response != null) {
                if (!response.isSuccessful()) {
                    logSink.error("HttpRequestHandler","Failed to get http response with error code: " + response.code());
                    // Closing here releases the connection, because no HttpResponse is handed back
                    // for a failing status.
                    response.close();
                } else {
                    ResponseBody body = response.body();
                    if (body != null) {
                        ret = new HttpResponse(body);
                    }
                }
            }
        } catch (IOException e) {
            logSink.errorWithCause("HttpRequestHandler","http request failure for url: " + url,e);
        }
        return ret;
    }

    /**
     * Any exception thrown while building or enqueuing the request is only logged, and in that
     * case the callback is never invoked.
     */
    public void executeAsync(final String url, byte[] bytesToBeSent, Map<String,String> headers,
                             final Method method, final HttpCallback<HttpResponse> callback){
        try {
            Request request = buildRequest(url,bytesToBeSent,headers, method);
            enqueue(url, callback, request);
        }catch(Exception e){
            AppLogger.getInstance().errorWithCause("HttpRequestHandler","failed to perform httpRequest",e);
        }
    }

    private void enqueue(final String url, final HttpCallback<HttpResponse> callback, Request request) {
        // OkHttp runs these callback methods on its dispatcher threads, not on the thread that
        // called executeAsync.
        OkHttpClientManager.getInstance().getClient().newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                AppLogger.getInstance().errorWithCause("HttpRequestHandler","http request failure for url: " + url,exception);
                // Network failures reach the callback as onFailure(null), so it gets no details of
                // the error.
                callback.onFailure(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if ( response != null) {
                    if (!response.isSuccessful()) {
                        AppLogger.getInstance().error("HttpRequestHandler","Failed to get http response with error code: " + response.code());
                        response.close();
                        // The response is closed before onFailure(null), so no error body reaches
                        // the callback.
                        callback.onFailure(null);
                    } else {
                        ResponseBody body = response.body();
                        // When a successful response has no body, neither callback method runs.
                        if (body != null) {
                            callback.onSuccess(new HttpResponse(body));
                        }
                    }
                }else{
                    // A null response is reported as onSuccess(null), so success handlers have to
                    // accept null.
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * Holds the URL and headers. prepareHeaders fills builder and contentType, so both getters
     * return null until it has been called.
     */
    private class RequestSetup{
        private String contentType;
        private Request.Builder builder;
        private String url;
        private Map<String,String> headers;

        public RequestSetup(String url, Map<String,String> headers){
            this.url = url;
            this.headers = headers;
        }

        public String getContentType() {
            return contentType;
        }

        public Request.Builder getBuilder() {
            return builder;
        }

        /**
         * With a header map, every entry is copied and the content type comes from the exact key
         * "Content-Type". A map whose key is "content-type" leaves contentType as
         * application/json. A Content-Type header is added here only when the map is null.
         */
        public RequestSetup prepareHeaders(){
            contentType = "application/json";
            builder  =  new Request.Builder().url(url);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // header() replaces any earlier value for the same name, so each key gives one
                    // header.
                    builder = builder.header(key , headers.get(key));
                }
                contentType = headers.get("Content-Type") != null ? headers.get("Content-Type") : "application/json";
            }else{
                builder = builder.header("Content-Type" , contentType);

            }
            return this;
        }
    }

    private Request buildRequest(String url, byte[] bytesToBeSent, Map<String,String> headers, Method method) {
        RequestSetup reqSetup = new RequestSetup(url,headers).prepareHeaders();
        String contentType = reqSetup.getContentType();
        Request.Builder  builder = reqSetup.getBuilder();
        // A body is attached only for POST, PUT or DELETE with non-null bytes, so GET never
        // carries one; null bytes send an empty body for POST or PUT and none for DELETE.
        if ((Method.POST.equals(method) || Method.PUT.equals(method) || Method.DELETE.equals(method) )  && bytesToBeSent != null) {
            // MediaType.parse returns null for a malformed content type, and the body then has no
            // media type.
            RequestBody body = RequestBody.create(MediaType.parse(contentType), bytesToBeSent);
            if (Method.POST.equals(method)) {
                builder = builder.post(body);
            }else if (Method.PUT.equals(method)) {
                builder = builder.put(body);
            }else if (Method.DELETE.equals(method)) {
                builder = builder.delete(body);
            }
        } else if (Method.DELETE.equals(method)) {
            // DELETE with null bytes is sent without a body.
            builder = builder.delete();
        } else if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            // An empty body with no media type is supplied, because OkHttp rejects POST and PUT
            // requests that have no body.
            builder = builder.method(method.name(), RequestBody.create(null, new byte[0]));
        }
        // GET never calls a method setter and relies on Request.Builder defaulting to GET.
        return builder.build();
    }
}
