/*
 * Declares the show/disappear page events and a listener that can register other listeners.
 */
package led.gui;

public interface IGUIEventListener {

	public enum IGUIEvenType {
		WILL_SHOW, DID_SHOW, WILL_DISAPPEAR, DID_DISAPPEAR
	}

	public boolean addListener(IGUIEventListener listener);
	public boolean removeListener(IGUIEventListener listener);
	
	public void onEvent(IGUIEvenType event, Object data);
	
}
