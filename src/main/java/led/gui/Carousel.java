/*
 * Builds a paging carousel. The factory merges its built-in defaults (Index 0, CellTypeIdentifier
 * Default and others) into the element context and creates a CarouselNode, which looks up Items,
 * the cell template and OnClick from that context on first use. createView must run before
 * refreshVisibility, which reads the items and index and installs a new adapter on the pager. The
 * adapter's getItem builds one cell PageHost per position inside a pushed stack frame and records
 * its PageFragment in cellViews, where the scroll listener finds the outgoing and incoming views
 * to resize them. WILL_DISAPPEAR detaches the adapter and empties that map.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import led.android.GuiGlobals;
import led.app2.AppLogger;
import led.core.Context2;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class Carousel extends BaseGUI  {
	
    /**
     * Parsed once per factory; if parsing fails, the error is reported instead of thrown and this
     * stays null.
     */
    private LedData defaults;
    
   public Carousel()
   {
		try {
			defaults=LedData.LedDataParser.parseXml("<Defaults ManagesSelection=\"Yes\" WidthFromContent=\"No\" CellLazyLoadActionName=\"\" AutoScroll=\"No\" Index=\"0\" CellTypeIdentifier=\"Default\" CustomSelectionHandling=\"No\" ScrollSpeed=\"0.25\" CellBackgroundImageName=\"\" HeightFromContent=\"NO\" CellSelectedBackgroundImageName=\"\"><Items t=\"crux.AsInput\"/><EmptyCarouselMessage>No items to present</EmptyCarouselMessage><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
			
		}
    }
    
    @Override
	public
	void addDefaults(List<LedData> defaults)
	{
		// This factory's defaults enter the list first, ahead of whatever the superclass adds.
		defaults.add(this.defaults);
		super.addDefaults(defaults);
		
	}



	@Override
	public Instance instantiate(LedData context,
			Instance parent) {
		List<LedData> defaults=new ArrayList<LedData>();
		addDefaults(defaults);
		// With no collected defaults the context is used unchanged; otherwise wrapList combines it
		// with the collected defaults.
		LedData newContext=(defaults.size()!=0)?context.wrapList(defaults):context;

		
		
		ScopedElement ret=new CarouselNode(this, newContext, parent);
		ret.initialize();
		return ret;
	}
	

	/**
	 * Pages through the Items, showing one cell fragment per item.
	 */
   public static class CarouselNode extends BaseGUIInstance {
	   
	    public CarouselNode(InstanceFactory factory,
				LedData context, Instance parent) {
			super(factory, context, parent);
		}
	    
		public LedData indexData(ValueResolver resolver)
		{
			// The parameter is looked up once and cached, but it is resolved again on each call
			// against the resolver passed in, so the result follows the current context stack.
			if (indexAttr == null)indexAttr = getParam("Index");
			return resolveData(indexAttr, resolver);
		}
		private Object indexAttr;
		/**
		 * Set from Index on each refreshVisibility and compared with adapter positions to flag the
		 * starting page.
		 */
		public int currentIndex;

	    public int getCurrentIndex()
		{
			// Resolves Index against the context stack's current resolver; the built-in defaults
			// carry Index 0.
			return resolveInteger(indexData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),  "Index");
		}
		
		private LedDataSupplier items;

		public LedDataSupplier getItems() {
			if (items == null)items = getStackDefinition("Items");
			return items;
		}

		public LedData getItemData()
		{
			LedDataSupplier items = getItems();
			// An unresolved Items fails here with an exception rather than handing null to the
			// adapter, whose getCount reads the result.
			if (items == null)
			{
				throw new RuntimeException("Failed to generate \"Items\" since it is null");
			}
			return items.getData3();
		}

		private Object cellTypeAttr;
		public LedData cellTypeData(ValueResolver resolver)
		{
			if (cellTypeAttr == null)cellTypeAttr = getParam("CellTypeIdentifier");
			return resolveData(cellTypeAttr, resolver);
		}

		public String getCellType()
		{
			return resolveStringValue(cellTypeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),  "CellTypeIdentifier");
		}

		
		private PageHost cellTemplate;

	    public PageHost getCellTemplate() {
			// Cached after the first lookup; the cast requires the CellViewTemplate child to be a
			// PageHost.
			if (cellTemplate == null)cellTemplate = (PageHost)getInstance("CellViewTemplate");
			return cellTemplate;
		}
		private LedDataSource onClick;

		public LedDataSource getOnClick() {
			if (onClick == null)onClick = (LedDataSource)getInstance("OnClick");
			return onClick;
		}

		@Override
		public Match getMatchFor(String name) {
			// Only these three names resolve; any other name yields an empty match.
			if ("Items".equals(name))
				return new SimpleMatch(getItems(), false);
			else if ("CellViewTemplate".equals(name))
				return new SimpleMatch(getCellTemplate(), false);
			else if ("OnClick".equals(name))
				return new SimpleMatch(getOnClick(), false);

			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			// Lists the resolved children in a fixed order, skipping any that are null.
			List<Object> ret = new ArrayList<Object>();
			if (getItems() != null)
				ret.add(getItems());
			if (getCellTemplate() != null)
				ret.add(getCellTemplate());
			if (getOnClick() != null)
				ret.add(getOnClick());
			return ret;
		}
		private LedData itemsData;
		PagerAdapter adapter;
		private CarouselPagerAdapter pagerAdapter;

		private float cellScale;

		private View currentView = null;

		private View nextView = null;
		private HashMap<Integer, PageFragment> cellViews = new HashMap<Integer, PageFragment>();

		@SuppressLint("NewApi")
		@Override
		public View createView() {
			pager = new CarouselViewPager(GuiGlobals.getMainFrame().getContext());
			pager.setId(GuiGlobals.nextId());
			// Keeps up to four pages on each side alive, so neighbouring cells stay attached while
			// the scroll listener looks them up in cellViews.
			pager.setOffscreenPageLimit(4);

	    	pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int arg0) {
				}
				
				@Override
				public void onPageScrolled(int pos, float rate, int arg2) {
					
					// Returns early for offsets outside 0 to 1, which keeps both scale formulas
					// below within 0.6 to 0.8.
					if (rate < 0 || rate > 1) {      
						return;    
					}    
				
					// pos is the page being scrolled away from and pos + 1 the page coming in;
					// either may have no entry in cellViews yet.
					currentView = getCellView(pos);      
				    nextView = getCellView(pos + 1);      

				    // shrink the outgoing page and grow the incoming one while scrolling
				    if (currentView != null) {      
				    	float scale;          
				    	// The outgoing page shrinks from 0.8 at rate 0 to 0.7 at rate 0.5, and
				    	// towards 0.6 as rate nears 1.
				    	scale = 0.8f - 0.19999999f * rate;  
				        
				        // setScaleX, setScaleY and setRotationY need API level 11, hence this
				        // check and the NewApi suppression on the method.
				        if (Build.VERSION.SDK_INT > 10) {        
				            currentView.setScaleX(scale);       
				            currentView.setScaleY(scale);        
				            currentView.setRotationY(0);          
				        } 
				    }
				    else
				    {
				    	AppLogger.getInstance().debug("----", "cur = null");
				    }
				    if (nextView != null) {     
				        float scale;           
				        // The incoming page grows from 0.6 at rate 0 to 0.7 at rate 0.5, and
				        // towards 0.8, so the two pages trade sizes.
				        scale = 0.6f + 0.19999999f * rate;   
				        if (Build.VERSION.SDK_INT > 10) {      
				            nextView.setScaleX(scale);     
				            nextView.setScaleY(scale);    
				            nextView.setRotationY(0);       
				        }        
				    }
				    else
				    {
				    	AppLogger.getInstance().debug("----", "next = null");
				    }					
				}
				
				@Override
				public void onPageScrollStateChanged(int arg0) {
			}
	    	});
	    	int screenWidth = GuiGlobals.getScreenSize().x;
	    	
	      // A negative margin of a quarter of the screen width makes neighbouring pages overlap;
	      // for example, a 1080 px wide screen gives -270 px.
	      pager.setPageMargin(-1 * screenWidth * 1 / 4);
	    	return pager;
		}
		class CarouselPagerAdapter extends FragmentStatePagerAdapter {

			private FragmentManager fragmentManager;
			private Context context;

			public CarouselPagerAdapter(Context context, FragmentManager fm) {
	            super(fm);
	            fragmentManager = fm;
	            this.context = context;	           
	        }

	        @Override
	        public int getCount() {
	        	// Requires refreshVisibility to have set itemsData before the pager asks for
	        	// pages.
	        	return itemsData.size();
	        }

			@Override
			public Fragment getItem(int position) {
				AppLogger.getInstance().debug("CarouselAdapter", "getItem pos:" + position);

				// Adds a RowIndex child to the item before it becomes the stack parameter; while
				// positions stay below getCount, position % size equals position, so RowIndex 2
				// goes on item 2.
				LedData d0 = withRowIndex(position % itemsData.size(), itemsData.getChild(position));			
				// The item is pushed as stack context and parameter, so getCellType and the cell's
				// refresh run with it on the stack.
				Context2 oldContext = getRuntime().beginStackCall(d0, false);			
				getRuntime().getContextStack().pushParam(d0);
				// Every new cell starts at 0.6, the smallest scale the scroll listener applies.
				cellScale = 0.6f;	
				PageHost cellHost;
				View v;
				try {
					// "Default" selects the CellViewTemplate child
					String cellType = getCellType();
					// For example, Default or default becomes CellViewTemplate; any other value is
					// used as the name of the child instance to build.
					if (cellType.equalsIgnoreCase("Default")) {
						cellType = "CellViewTemplate";
					}
					cellHost = (PageHost) getInstance(cellType);
					// The cell is attached with no parent or container and refreshed before its
					// page view is taken.
					cellHost.attachTo(null, (ViewGroup)null);
					cellHost.refresh();
										
					v = cellHost.getPageView();
						
						ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
			            layoutParams.gravity = Gravity.CENTER;
			            v.setLayoutParams(layoutParams);
				if (clickAction != null) {
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Uses the pager's current item, not this cell's position, to choose
							// the item that the OnClick source runs against.
							LedData d0 = (LedData) itemsData.getChild(pager.getCurrentItem());
							
							Context2 oldContext = getRuntime().beginStackCall(d0, true);
									

							LedData sourceData = clickAction.getData2();

							getRuntime().endStackCall(oldContext);

						}
					});
				}

				} finally {
					
					// Runs even if building the cell throws, popping the parameter before
					// restoring the saved context, in the reverse order of the pushes.
					getRuntime().getContextStack().popParam();
					getRuntime().endStackCall(oldContext);
				}
				// True until cellViews holds one entry per item, so the selected flag below can
				// only be set while the map is still filling.
				boolean isEmpty = cellViews.size()<itemsData.size();
				// The last two flags are true when the pager's current item is after this page and
				// when it is before it, respectively.
				PageFragment fragment = PageFragment.newInstance(cellHost, v, context, position, cellScale, (currentIndex==position % itemsData.size() && isEmpty), pager.getCurrentItem()>position, pager.getCurrentItem()<position);
				
				// Recorded so getCellView can reach this fragment's view during scrolling; a later
				// call for the same position replaces it.
				cellViews.put(position, fragment);
				
			return fragment;
		
			}
			
		}


	    private LedDataSource clickAction;

		private CarouselViewPager pager;
				
		@Override
		public void init(PageHost parent, ViewGroup container) {
	
			super.init(parent,container);
	
			// Registers this node as its own listener so that onEvent receives WILL_DISAPPEAR.
			registerSelfListener();
		}
	
		
		 @Override
	        public void refreshVisibility() {
	            // Each refresh re-reads OnClick, Items and Index and replaces both the adapter and
	            // the fragment map, so fragments built for earlier data are no longer found by the
	            // scroll listener.
	            clickAction = getOnClick();
	            itemsData = getItemData();
	            currentIndex = getCurrentIndex();
	            cellViews = new HashMap<Integer, PageFragment>();
	            pagerAdapter = new CarouselPagerAdapter(GuiGlobals.getMainFrame().getContext(), GuiGlobals.getMessageHandler().getSupportFragmentManager());                
	            
				pager.setAdapter(pagerAdapter);
				// Must follow setAdapter, since the pager can only select a page once it has an
				// adapter.
				pager.setCurrentItem(currentIndex);
				
			}
		 	private LedData withRowIndex(int i, LedData itemModel)
			{

				HashMap<String, LedData> children = new HashMap<String, LedData>();
				// Locale.ROOT keeps the digits ASCII in any device locale; for example, 3 becomes
				// "3".
				String s = String.format(Locale.ROOT, "%d", i);
				children.put("RowIndex", LedData.fromObject(s));
				LedData cellIndexData = LedData.fromObject(children);
				// The result of appendChild is returned; it holds the item plus a {RowIndex: "3"}
				// child.
				itemModel = itemModel.appendChild(cellIndexData);
				return itemModel;
			}
		 	
		 	/**
		 	 * Returns null when no fragment has been recorded for the position, such as before the
		 	 * pager builds it or after a refresh or WILL_DISAPPEAR empties the map.
		 	 */
		 	private View getCellView(int position) {
		 	    PageFragment f = cellViews.get(position);
		 	    if (f != null) {
		 	        return f.getContentView();
		 	    }
		 	    else
		 	    {
		 	    	AppLogger.getInstance().debug("---", "F is null position : "+position);
		 	    }
		 	    return null;
		 	}
			
			@Override
			public void onEvent(IGUIEventListener.IGUIEvenType type, Object source) {
				
				// Drops both adapter references, detaches the pager and empties the map so no cell
				// fragments stay referenced; the next refreshVisibility installs a new adapter.
				if(type == IGUIEventListener.IGUIEvenType.WILL_DISAPPEAR)
				{
					AppLogger.getInstance().info("carousel", "WILL_DISAPPEAR");
					pagerAdapter = null;
					adapter = null;
					pager.setAdapter(null);
					cellViews = new HashMap<Integer, PageFragment>();
				}
			

		}
		
	}
   
}
