/*
 * Fragment that shows a view built elsewhere and releases its PageHost when destroyed.
 */
package led.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import led.gui.PageHost;

@SuppressLint("ValidFragment")
public class LedFragment extends Fragment
{
	boolean destroyed = false;

	View view;
	PageHost presenter;

	public LedFragment()
	{

	}

	public LedFragment(PageHost presenter, View view)
	{
		this.view = view;
		this.presenter = presenter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (this.view != null)
		{
			ViewParent parentViewGroup = view.getParent();
			// A view can have only one parent, so it is detached from any other parent before the
			// fragment returns it.
			if (parentViewGroup != container)
			{
				if (parentViewGroup != null)
				{
					((ViewGroup) parentViewGroup).removeView(view);
				}
			}
		}

		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The no-argument constructor leaves presenter null, hence this check. The references are
		// then dropped so the destroyed fragment holds neither.
		if (presenter != null)
		{
			presenter.release();
		}

		view = null;
		presenter = null;

		destroyed = true;
	}
}
