/*
 * Wraps a view built elsewhere in a support fragment so it can be shown as a page, and sets its
 * scale and rotation once when the fragment's view is created. newInstance keeps the view, its
 * PageHost and the context in plain fields, and puts the position, scale and first/left/right
 * flags in the argument bundle. onCreateView reads and clears those flags. onDestroy releases the
 * PageHost and drops both references.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import led.app2.AppLogger;

public  class PageFragment extends Fragment {
	
	  View view;
	  PageHost listener;
	  Context context; 
	  boolean initialized=false;
	   
	  public static PageFragment newInstance(PageHost list, View fragment,Context context,
		  int position, float offset,
	      boolean isFirst, boolean isLeft, boolean isRight) {
	      PageFragment f = new PageFragment();
	      f.view= fragment;
	      f.listener = list;
	      f.context = context;
	      Bundle args = new Bundle();
	      args.putInt("pos", position);
	      args.putFloat("scale", offset);
	      args.putBoolean("IsFirst", isFirst);
	      args.putBoolean("IsLeft", isLeft);
	      args.putBoolean("IsRight", isRight);
	      f.setArguments(args);
	      return f;
	 }
	
	  @SuppressLint("NewApi")
	  @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedState) {
	        View v = null;
		            
		            // If there is no container or no prebuilt view, onCreateView returns null and
		            // the fragment has no UI.
		            if (viewGroup != null && view != null) { 
		            	
    		            float scale = getArguments().getFloat("scale");
    		            boolean ii = getArguments().getBoolean("IsFirst");
    		            
    		            // setScaleX, setScaleY and setRotationY first appear in API 11, hence the
    		            // version check; on older releases the view is returned unchanged.
    		            if(Build.VERSION.SDK_INT > 10)
    		            {
    			            // The first page is shown shrunk once
    			            if (ii) {
    			            	view.setScaleX(.8f);
    			            	view.setScaleY(.8f);
    			            	// Clearing the flag in the arguments makes later view creations
    			            	// for this fragment use the "scale" argument instead of 0.8.
    			            	getArguments().putBoolean("IsFirst", false);
    			            } else {
    			            	view.setScaleX(scale);
    			            	view.setScaleY(scale);
    		            
    			            	if (getArguments().getBoolean("IsLeft")) {
    			            		view.setRotationY(0);
    			            		
    			            		 // Each side flag resets the rotation once and is then
    			            		 // cleared, so a rotation set later by other code is not
    			            		 // undone when the view is created again.
    			            		 getArguments().putBoolean("IsLeft", false);
    			      			}
    		            	
    			            	if (getArguments().getBoolean("IsRight")) {
    			            		view.setRotationY(0);
    			            		 getArguments().putBoolean("IsRight", false);
    			      			}
    			            }
    		            
    		            }
		            
		            v = view;
		            }
		      
	        return v;
	         
	  }
      
      @Override
      public void onDestroy()
      {
          super.onDestroy();
          int position = getArguments().getInt("pos");
		 AppLogger.getInstance().debug("MyFragment.destroy:", "pos:"+position);
		                 
		 
         // release is handed to the PageHost before the references are nulled, so the host can
         // free its page first; getContentView returns null after this.
         if(listener!=null)
          {
              listener.release();
         }
          
          
          view=null;
          listener=null;
         
       
      }
      
     public View getContentView()
      {
           return view;
      }
}
