/*
 * Holds one process-wide OkHttpClient with 30-second connect and read timeouts. Every request goes
 * through this client, so its connection pool and dispatcher are shared.
 */
package led.network;

import java.util.concurrent.TimeUnit;

import led.app2.AppLogger;
import okhttp3.OkHttpClient;

public class OkHttpClientManager {

    private static volatile OkHttpClientManager instance;
    private static final  Object lock = new Object();

    private OkHttpClient client = new OkHttpClient();

    public static OkHttpClientManager getInstance() {
        // This is double-checked locking. The volatile field makes other threads see a fully
        // constructed instance, and the second null check stops two threads from both creating
        // one.
        if(instance == null){
            synchronized(lock){
                if(instance == null){
                    instance =  new OkHttpClientManager();
                }
            }
        }
        return instance;
    }

    private OkHttpClientManager() {
        try{
            client =  client.newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }catch(Exception e){
            AppLogger.getInstance().errorWithCause("OkHttpClientManager","failed to set timeout to ok http client",e);
        }
    }

     public OkHttpClient getClient() {
         return client;
    }
}
