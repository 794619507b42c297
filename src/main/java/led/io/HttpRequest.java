/*
 * Builds and runs an HTTP request step. Its URL, method, body, content type, headers and response
 * options are read from the step's data, which has a built-in set of defaults appended to it. The
 * nested Execution fetches each raw parameter on first use and resolves it against the current
 * context resolver on every read. Each generate call, either the blocking doGenerate or the
 * callback-based executeAsync, encodes the URL and builds the headers and body. It then either
 * downloads to a file or sends the request and turns the response into data using flags captured
 * by updateFlags.
 */
package led.io;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import led.core.AppPaths;
import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.LedList;
import led.core.LedReporter;
import led.core.ValueResolver;
import led.network.HttpCallback;
import led.network.HttpRequestHandler;
import led.network.HttpResponse;
import led.network.WebUtils;
import led.util.FileUtil;
import led.util.PathResolver;
import led.util.StringUtil;
import led.xml.LedXmlException;

public class HttpRequest extends InstanceFactory {
    /**
     * Parsed once per factory; it stays null if the XML fails to parse, after the error has been
     * reported.
     */
    private LedData defaults;

    public HttpRequest() {
        try {
            // Supplies values for the parameters Execution reads by name: POST method, Xml post
            // content type, XML response parsing with import escaping on, and binary, string,
            // JSON, wrap and force-type handling off.
            String xmlString = "<Defaults SavePath=\"\" PostContentType=\"Xml\" UseImport=\"Y\" Method=\"POST\" AsJSON=\"N\" WrapXml=\"N\" AsBinary=\"False\" AsXml=\"True\" ForceType=\"N\" AsString=\"False\"/>";
            defaults = LedData.LedDataParser.parseXml(xmlString);
        } catch (LedXmlException e) {
            LedReporter.getReporter().reportException(e);
        }
    }

    @Override
    public Instance instantiate(LedData data, Instance parent) {
        // The defaults are attached to the step data before the Execution is built from it, and
        // initialize runs before the instance is handed back.
        data = data.appendChild(defaults);
        Execution inst = new Execution(this, data, parent);
        inst.initialize();
        return inst;
    }

    /**
     * Each *Data field holds the raw parameter from getParam, fetched while the field is still
     * null. The value is resolved again against the given scope on every read, so it can differ
     * between runs. The *Flag fields keep a snapshot of the boolean options taken just before a
     * request, which handleResponse reads later, possibly from a callback.
     */
    public static class Execution extends GenerateStep implements LedDataSupplier {
        private Object urlData;
        private Object methodData;
        /**
         * Header child tasks, built on the first getHeaders call and reused afterwards.
         */
        private LedList.ValueList<HttpHeader.HttpHeaderTask> headers;
        private Object postData;
        private Object postContentTypeData;
        private Object wrapXmlData;
        private Object useImportData;
        private Object savePathData;
        private Object asStringData;
        private Object asXmlData;
        private Object asBinaryData;
        private Object asJsonData;
        private Object forceTypeData;
        private boolean asBinaryFlag;
        private boolean asStringFlag;
        private boolean asXmlFlag;
        private boolean asJsonFlag;
        private boolean forceTypeFlag;
        private boolean wrapXmlFlag;
        private boolean useImportFlag;

        public Execution(InstanceFactory parent, LedData data, Instance compLoc) {
            super(parent, data, compLoc);
        }

        /**
         * The raw parameter is cached after the first non-null lookup, and every *Data getter
         * below follows the same pattern; resolution against scope still happens on each call.
         */
        public LedData getUrlData(ValueResolver scope) {
            if (urlData == null)
                urlData = getParam("Url");
            return resolveData(urlData, scope);
        }

        public String getUrl() {
            // Uses the resolver at the top of the runtime context stack both to resolve the data
            // and to turn it into a string, passing the parameter name along.
            return resolveStringValue(getUrlData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Url");
        }

        public LedData getMethodData(ValueResolver scope) {
            if (methodData == null)
                methodData = getParam("Method");
            return resolveData(methodData, scope);
        }

        public String getMethod() {
            return resolveStringValue(getMethodData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Method");
        }

        /**
         * Resolves the led.io.HttpHeader children named Header once and wraps them in a value
         * list. Later calls return that same list.
         */
        public LedList.ValueList<HttpHeader.HttpHeaderTask> getHeaders() {
            if (headers == null) {
                ArrayList headerTasks = (ArrayList) FileUtil.cast(resolveInstances("led.io.HttpHeader", "Header"));
                headers = new LedList.ValueList<>(headerTasks);
            }
            return headers;
        }

        /**
         * Post body resolved in the current context; both generate paths read it before building
         * the request body.
         */
        public LedData getPost() {
            return getPostData(getRuntime().getContextStack().getResolver());
        }

        public LedData getPostData(ValueResolver scope) {
            if (postData == null)
                postData = getParam("Post");
            return resolveData(postData, scope);
        }

        public LedData getPostContentTypeData(ValueResolver scope) {
            if (postContentTypeData == null)
                postContentTypeData = getParam("PostContentType");
            return resolveData(postContentTypeData, scope);
        }

        public String getPostContentType() {
            return resolveStringValue(getPostContentTypeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "PostContentType");
        }

        public LedData getWrapXmlData(ValueResolver scope) {
            if (wrapXmlData == null)
                wrapXmlData = getParam("WrapXml");
            return resolveData(wrapXmlData, scope);
        }

        public boolean getWrapXml() {
            return resolveBoolean(getWrapXmlData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "WrapXml");
        }

        public LedData getUseImportData(ValueResolver scope) {
            if (useImportData == null)
                useImportData = getParam("UseImport");
            return resolveData(useImportData, scope);
        }

        public boolean getUseImport() {
            return resolveBoolean(getUseImportData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "UseImport");
        }

        public LedData getSavePathData(ValueResolver scope) {
            if (savePathData == null)
                savePathData = getParam("SavePath");
            return resolveData(savePathData, scope);
        }

        public String getSavePath() {
            return resolveStringValue(getSavePathData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "SavePath");
        }

        public LedData getAsStringData(ValueResolver scope) {
            if (asStringData == null)
                asStringData = getParam("AsString");
            return resolveData(asStringData, scope);
        }

        public boolean getAsString() {
            return resolveBoolean(getAsStringData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsString");
        }

        public LedData getAsXmlData(ValueResolver scope) {
            if (asXmlData == null)
                asXmlData = getParam("AsXml");
            return resolveData(asXmlData, scope);
        }

        public boolean getAsXml() {
            return resolveBoolean(getAsXmlData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsXml");
        }

        public LedData getAsBinaryData(ValueResolver scope) {
            if (asBinaryData == null)
                asBinaryData = getParam("AsBinary");
            return resolveData(asBinaryData, scope);
        }

        public boolean getAsBinary() {
            return resolveBoolean(getAsBinaryData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsBinary");
        }

        public LedData getAsJsonData(ValueResolver scope) {
            if (asJsonData == null)
                asJsonData = getParam("AsJSON");
            return resolveData(asJsonData, scope);
        }

        public boolean getAsJson() {
            return resolveBoolean(getAsJsonData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AsJSON");
        }

        public LedData getForceTypeData(ValueResolver scope) {
            if (forceTypeData == null)
                forceTypeData = getParam("ForceType");
            return resolveData(forceTypeData, scope);
        }

        public boolean getForceType() {
            return resolveBoolean(getForceTypeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ForceType");
        }

        /**
         * Only the name Header matches, yielding every header task in list order; any other name
         * gets an empty match.
         */
        @Override
        public PathResolver.Match getMatchFor(String name) {
            PathResolver.Match match;
            if ("Header".equals(name)) {
                ArrayList<Instance> results = new ArrayList<>();
                for (HttpHeader.HttpHeaderTask headerTask : getHeaders()) {
                    results.add(headerTask);
                }
                match = new PathResolver.SimpleMatch(results, true);
            } else {
                match = PathResolver.SimpleMatch.empty();
            }
            return match;
        }

        @Override
        public List<Object> getChildren() {
            ArrayList<Object> children = new ArrayList<>();
            for (HttpHeader.HttpHeaderTask header : getHeaders()) {
                children.add(header);
            }
            return children;
        }

        // A binary request with a save path is downloaded straight to that file.
        private RequestBody prepareFileBody(HttpRequestHandler.Method method, LedData post) throws UnsupportedEncodingException {
            String savePath = getSavePath();
            if (getAsBinary() && !savePath.equals("")) {
                // The save path is expanded through AppPaths before it is stored.
                String bodyString = AppPaths.getInstance().buildPath(savePath, false);
                RequestBody postBody = new RequestBody(post, method).prepare();
                postBody.setBodyString(bodyString);
                return postBody;
            }
            return null;
        }

        @Override
        public LedData doGenerate() {
            LedData output;
            try {
                // URL, body, method, headers and file body are all resolved before any network
                // call, so an error while resolving ends the step without sending anything.
                String url = encodeUrl();
                LedData post = getPost();
                HttpRequestHandler.Method method = resolveMethod();
                HashMap<String, String> headers = buildHeaderMap();
                RequestBody fileBody = prepareFileBody(method, post);

                if (fileBody != null) {
                    WebUtils.download(fileBody.getBodyString(), url, fileBody.getBodyBytes(), fileBody.getContentType(), headers);
                    // A download produces no data of its own, only a null-valued result.
                    output = LedData.fromObject(null);
                } else {
                    // The flags must be captured before handleResponse, which reads only these
                    // fields and not the parameters.
                    updateFlags();
                    RequestBody postBody = new RequestBody(post, method).prepare();
                    HttpResponse wrapper = WebUtils.request(url, postBody.getBodyBytes(), postBody.getContentType(), method, headers);

                    LedReporter.getReporter().info("RETURNED FROM HttpRequest.url:  " + url);
                    output = handleResponse(wrapper);
                    LedReporter.getReporter().info("finished HttpRequest doGenerate. url:  " + url);

                    // handleResponse returns null for an error payload, a parse failure or when no
                    // result option applies; this keeps the step's result non-null.
                    if (output == null)
                        output = LedData.fromObject(null);
                }
            } catch (Exception ex) {
                getRuntime().getContextStack().reportError("Failed in doGenerate error: " + ex.getLocalizedMessage());
                LedReporter.getReporter().reportException(ex);
                output = LedData.fromObject(null);
            }
            return output;
        }

        /**
         * Reads every boolean option once in the current context, so one response is handled with
         * a consistent set of options, including when it arrives later on a callback.
         */
        private void updateFlags() {
            asBinaryFlag = getAsBinary();
            asStringFlag = getAsString();
            asXmlFlag = getAsXml();
            asJsonFlag = getAsJson();
            forceTypeFlag = getForceType();
            useImportFlag = getUseImport();
            wrapXmlFlag = getWrapXml();
        }

        @NonNull
        private HashMap<String, String> buildHeaderMap() {
            HashMap<String, String> headers = new HashMap<>();
            for (HttpHeader.HttpHeaderTask task : getHeaders()) {
                headers.put(task.getName12(), task.getValue());
            }
            return headers;
        }

        /**
         * Callback form of doGenerate with the same preparation steps. A failure while preparing
         * is reported and passed to handler.onFailure with null-valued data. On that path handler
         * is called directly, so it must not be null.
         */
        public void executeAsync(final HttpCallback<LedData> handler) {
            try {
                String url = encodeUrl();
                LedData post = getPost();
                HttpRequestHandler.Method method = resolveMethod();
                HashMap<String, String> headers = buildHeaderMap();
                RequestBody fileBody = prepareFileBody(method, post);

                if (fileBody != null) {
                    // A download reports only success or failure; wrapBooleanCallback maps both to
                    // null-valued data.
                    WebUtils.downloadAsync(fileBody.getBodyString(), url, fileBody.getBodyBytes(), fileBody.getContentType(), headers, wrapBooleanCallback(handler));
                } else {
                    updateFlags();
                    RequestBody postBody = new RequestBody(post, method).prepare();
                    WebUtils.requestAsync(url, postBody.getBodyBytes(), postBody.getContentType(), method, headers, wrapCallback(handler, url));
                }
            } catch (Exception ex) {
                LedReporter.getReporter().reportException(ex);
                handler.onFailure(LedData.fromObject(null));
            }
        }

        @NonNull
        private String resolveContentType() {
            String contentType = getPostContentType();
            if (contentType.equalsIgnoreCase("json")) {
                contentType = "application/json";
            } else if (contentType.equalsIgnoreCase("xml")) {
                contentType = "text/xml";
            }
            return contentType;
        }

        /**
         * Form-encodes each query name and value with UTF-8 and leaves the text before the first
         * question mark as it is. For example a?q=a b&x becomes a?q=a+b&x, and because each pair
         * is split only at its first equals sign, q=a=b becomes q=a%3Db. A URL without a question
         * mark is returned unchanged.
         */
        private String encodeUrl() throws UnsupportedEncodingException {
            String url = getUrl();
            String[] parts = url.split("[?]");
            if (parts.length > 1) {
                StringBuilder builder = new StringBuilder(parts[0] + "?");
                String[] nvpairs = parts[1].split("[&]");
                for (String nv : nvpairs) {
                    String[] s = nv.split("[=]", 2);
                    builder.append(URLEncoder.encode(s[0], "UTF-8"));
                    if (s.length > 1) {
                        builder.append("=");
                        builder.append(URLEncoder.encode(s[1], "UTF-8"));
                    }
                    builder.append("&");
                }
                // The builder always ends in the & appended after the last pair at this point, and
                // that character is cut off here.
                if (builder.length() > 0)
                    url = builder.substring(0, builder.length() - 1);
                else
                    url = builder.toString();
            }
            return url;
        }

        /**
         * Chooses one result form from the captured flags and the response content type, checked
         * in the order binary, string, JSON, XML. Without ForceType, binary applies only to
         * non-text content and the other three only to text content. Returns null when nothing
         * applies or on an exception, which is reported.
         */
        private LedData handleResponse(HttpResponse response) {
            try {
                // Upper-casing with a fixed locale makes the prefix checks in isTextContentType
                // case-insensitive. Suffixes such as ; charset=utf-8 still match because only
                // prefixes are tested.
                String contentType = response.getContentType().toUpperCase(Locale.ENGLISH);
                boolean contentIsText = isTextContentType(contentType);
                boolean returnAsBinary = asBinaryFlag && !contentIsText;
                boolean returnAsString = asStringFlag && contentIsText;
                boolean returnAsXml = asXmlFlag && contentIsText;
                boolean returnAsJson = asJsonFlag && contentIsText;

                // ForceType ignores the content type reported by the server.
                if (forceTypeFlag) {
                    returnAsBinary = asBinaryFlag;
                    returnAsString = asStringFlag;
                    returnAsJson = asJsonFlag;
                    returnAsXml = asXmlFlag;
                    // For example, with ForceType and AsString on and AsBinary off, the body is
                    // read as text whatever type the server declared.
                    contentIsText = (returnAsString || returnAsXml || returnAsJson) && !returnAsBinary;
                }

                String text = null;
                // The body is read as text here only for string-style results, since the JSON and
                // XML branches read the stream themselves. A body starting with <Res><Error is
                // reported on the context stack and the method returns null.
                if (contentIsText && !returnAsJson && !returnAsXml) {
                    text = response.readString();
                    if (text.startsWith("<Res><Error")) {
                        getRuntime().getContextStack().reportError(text);
                        return null;
                    }
                }

                if (contentIsText && !returnAsJson && useImportFlag) {
                    text = StringUtil.escapeXml(text, !returnAsString);
                }

                // Only the first matching option is used, so with both AsString and AsXml on for a
                // text response the result is the string.
                if (returnAsBinary) {
                    return LedData.fromObject(response.readBytes());
                } else if (returnAsString) {
                    return LedData.fromObject(text);
                } else if (returnAsJson) {
                    return LedData.LedDataParser.parseJsonStream(response.openStream());
                } else if (returnAsXml) {
                    // WrapXml puts the body inside a Data root element so that plain text or
                    // several top-level elements still form one document. An empty body gives
                    // empty data instead of a parse error.
                    if (wrapXmlFlag) {
                        String xml = response.readString();
                        if (xml.length() == 0)
                            return LedData.empty();
                        return LedData.LedDataParser.parseXml("<Data>" + xml + "</Data>");
                    }
                    return LedData.LedDataParser.parseXmlStream(response.openStream());
                }
            } catch (Exception ex) {
                LedReporter.getReporter().reportException(ex);
            } finally {
                // The response is closed in finally, which covers the early return for error
                // payloads as well as every parse branch and exception.
                if (response != null) {
                    response.close();
                }
            }
            return null;
        }

        @NonNull
        private HttpCallback<HttpResponse> wrapCallback(final HttpCallback<LedData> handler, final String url) {
            return new HttpCallback<HttpResponse>() {
                @Override
                public void onSuccess(HttpResponse wrapper) {
                    if (handler != null) {
                        LedReporter.getReporter().info("RETURNED FROM HttpRequest.url:  " + url);
                        LedData data = handleResponse(wrapper);
                        LedReporter.getReporter().info("finished HttpRequest doGenerate. url:  " + url);

                        if (data == null)
                            handler.onFailure(LedData.fromObject(null));
                        else
                            handler.onSuccess(data);
                    }
                }

                @Override
                public void onFailure(HttpResponse wrapper) {
                    if (handler != null) {
                        handler.onFailure(LedData.fromObject(null));
                    }
                }
            };
        }

        /**
         * Expects an upper-cased content type, because each known text prefix is upper-cased with
         * the same locale before comparing. For example TEXT/PLAIN; CHARSET=UTF-8 counts as text
         * and IMAGE/PNG does not.
         */
        private boolean isTextContentType(String contentType) {
            return contentType.startsWith("text/xml".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("text/html".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("text/plain".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("text/json".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("application/xml".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("application/json".toUpperCase(Locale.ENGLISH)) ||
                    contentType.startsWith("application/rss+xml".toUpperCase(Locale.ENGLISH));
        }

        @NonNull
        private HttpCallback<Boolean> wrapBooleanCallback(final HttpCallback<LedData> handler) {
            return new HttpCallback<Boolean>() {
                private LedData nullData = LedData.fromObject(null);

                @Override
                public void onSuccess(Boolean value) {
                    if (handler != null) {
                        handler.onSuccess(nullData);
                    }
                }

                @Override
                public void onFailure(Boolean value) {
                    if (handler != null) {
                        handler.onFailure(nullData);
                    }
                }
            };
        }

        @NonNull
        private HttpRequestHandler.Method resolveMethod() {
            HttpRequestHandler.Method method;
            switch (getMethod()) {
                case "GET":
                    method = HttpRequestHandler.Method.GET;
                    break;
                case "POST":
                    method = HttpRequestHandler.Method.POST;
                    break;
                case "PUT":
                    method = HttpRequestHandler.Method.PUT;
                    break;
                case "DELETE":
                    method = HttpRequestHandler.Method.DELETE;
                    break;
                default:
                    method = HttpRequestHandler.Method.POST;
                    break;
            }
            return method;
        }

        /**
         * Holds the encoded body and its content type for one request. Both getters return null
         * until prepare has run.
         */
        private class RequestBody {
            private LedData data;
            private byte[] bodyBytes;
            private String bodyString;
            private String contentType;
            private HttpRequestHandler.Method method;

            public RequestBody(LedData data, HttpRequestHandler.Method method) {
                this.data = data;
                this.method = method;
            }

            public byte[] getBodyBytes() {
                return bodyBytes;
            }

            public String getContentType() {
                return contentType;
            }

            public String getBodyString() {
                return bodyString;
            }

            public void setBodyString(String bodyString) {
                this.bodyString = bodyString;
            }

            public RequestBody prepare() throws UnsupportedEncodingException {
                // GET requests carry no body: the bytes stay null and the content type is plain
                // text.
                bodyBytes = null;
                if (HttpRequestHandler.Method.GET.equals(method)) {
                    contentType = "text/plain";
                } else {
                    // Binary post data is sent as it is with the octet-stream type. Anything else
                    // is resolved to a string and sent as UTF-8 with the resolved post content
                    // type, giving text/xml; charset=UTF-8 under the defaults.
                    if (LedData.LedDataBinary.isBinary(data)) {
                        bodyBytes = LedData.LedDataBinary.asBinary(data);
                        contentType = "application/octet-stream";
                    } else {
                        String s = getRuntime().getContextStack().getResolver().resolveString(data, "");
                        contentType = resolveContentType() + "; charset=UTF-8";
                        // A null string from the resolver leaves the body null instead of failing
                        // on getBytes.
                        bodyBytes = (s != null) ? s.getBytes("UTF-8") : null;
                    }
                }
                return this;
            }
        }
    }
}
