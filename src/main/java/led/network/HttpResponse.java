package led.network;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * Thin wrapper over an OkHttp ResponseBody. A body can be consumed only once, so use a single read
 * method and then close().
 */
public class HttpResponse {
    private ResponseBody response;

    public HttpResponse(ResponseBody response){
        this.response =  response;

    }

    public byte[] readBytes() throws IOException {
        return response.e();
    }

    public String readString() {
        return response.f();
    }

    public InputStream openStream() {
        return response.c();
    }

    public String getContentType(){
        return response.a().toString();
    }

    public BufferedSource getSource() {
        return response.d();
    }

    public void close(){
        response.close();
    }
}
