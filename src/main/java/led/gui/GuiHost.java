/*
 * Contract for a host that returns its FragmentHost and the data sources for the current page, its
 * neighbours in each direction, and an overlay, along with swipe and state-clearing controls.
 */
package led.gui;

import led.core.LedDataSource;

public interface GuiHost 
{
	
    public FragmentHost getFragmentHost(); 
      
    public LedDataSource getBackPage();
    public LedDataSource getForwardPage();
  
    public LedDataSource getTopPage();
    public LedDataSource getBottomPage();
  
    public boolean isSwipeEnabled();
    
    public void clearState();
    
    public LedDataSource getCurrentPage();
    
    public LedDataSource getPageAt();
    
    public LedDataSource getOverlay();
    
    public LedDataSource getPreviousPage(); 
    
    public LedDataSource getNextPage();

	public LedDataSource getLeftPage();
	public LedDataSource getRightPage();
}
