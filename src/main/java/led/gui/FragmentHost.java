/*
 * Contract for an element that adds and removes itself through a support FragmentTransaction,
 * links to parent and child hosts, and can be shown, notified and disposed.
 */
package led.gui;

import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import led.core.Instance;

public interface FragmentHost extends Instance {

	void addTo(FragmentTransaction transaction);
	void setChild(FragmentHost popup);
	void attachChild(FragmentHost r, FrameLayout frm);

	void removeFrom(FragmentTransaction transaction);
	void show();
	FragmentTransaction getTransaction();
	FragmentHost getParent2();
	void notifyAppeared();
	void dispose();
}
