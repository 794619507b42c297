package led.gui;

import android.view.View;
import android.view.ViewGroup;

import led.core.Instance;

/**
 * A page instance that owns a view, receives GUI events, and can be attached, detached and
 * released.
 */
public interface PageHost extends Instance, IGUIEventListener, GuiEventSink
{
	View getPageView();
	void clearPage();
	boolean isVisible();
	void refreshWithSavedData();
	
	int[] getLocation();
	
	int getPageWidth();
	int getPageHeight();
	
    void setHidden(boolean hidden);
	
	void attachTo(PageHost group, ViewGroup children);

	void release();
	
	void refresh();
}
