/*
 * Callback whose success and failure methods both receive the same type.
 */
package led.network;

public interface HttpCallback<T>{
    void onSuccess(T object);
    void onFailure(T errorObject);
}
