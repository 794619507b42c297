/*
 * Wraps an OkHttp response body and exposes it as bytes, a string, a stream or an okio source. All
 * of these read the same single-use body, so one should be used per response. close() releases the
 * body.
 */
package led.network;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import okio.BufferedSource;

public class HttpResponse {
    private ResponseBody response;

    public HttpResponse(ResponseBody response){
        this.response =  response;

    }

    public byte[] readBytes() throws IOException {
        return response.bytes();
    }

    public String readString() throws IOException {
        return response.string();
    }

    public InputStream openStream() {
        return response.byteStream();
    }

    public String getContentType(){
        okhttp3.MediaType contentType = response.contentType();
        // Returns an empty string when the server sent no content type.
        return contentType != null ? contentType.toString() : "";
    }

    public BufferedSource getSource() {
        return response.source();
    }

    public void close(){
        response.close();
    }
}
