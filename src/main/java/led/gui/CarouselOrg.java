/*
 * Builds a paging list of cells on a plain ViewPager. The factory merges its built-in defaults
 * into the context and creates a CarouselOrgNode, which looks up Items, CellTypeIdentifier, Index,
 * the cell template and OnClick on first use. createView makes the pager; refreshVisibility, which
 * needs it, reads the items, installs a fresh OrgPagerAdapter and moves to the resolved Index. For
 * each position, the adapter pushes that item onto the context stack, builds the chosen cell
 * PageHost and returns its view wrapped in a LedFragment.
 */
package led.gui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import led.android.GuiGlobals;
import led.android.LedFragment;
import led.core.Context2;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

public class CarouselOrg extends BaseGUI  {
	
    /**
     * Parsed once per factory; on a parse failure the error is reported and this stays null.
     */
    private LedData defaults;
    
   public CarouselOrg()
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
		defaults.add(this.defaults);
		super.addDefaults(defaults);
		
	}



	@Override
	public Instance instantiate(LedData context,
			Instance parent) {
		List<LedData> defaults=new ArrayList<LedData>();
		addDefaults(defaults);
		// With no collected defaults the context is used unchanged; otherwise wrapList combines it
		// with them.
		LedData newContext=(defaults.size()!=0)?context.wrapList(defaults):context;

		
		
		ScopedElement ret=new CarouselOrgNode(this, newContext, parent);
		ret.initialize();
		return ret;
	}
	

	/**
	 * Pages through the Items with a plain ViewPager, one cell fragment per item.
	 */
   public static class CarouselOrgNode extends BaseGUIInstance {
	   
	    public CarouselOrgNode(InstanceFactory factory,
				LedData context, Instance parent) {
			super(factory, context, parent);
		}
	    
		public LedData indexData(ValueResolver resolver)
		{
			// The parameter is cached after the first lookup, but it is resolved again on every
			// call against the resolver passed in.
			if (indexAttr == null)indexAttr = getParam("Index");
			return resolveData(indexAttr, resolver);
		}
		private Object indexAttr;

	    public int getCurrentIndex()
		{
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
			if (items == null)
			{
				// An unresolved Items fails here instead of leaving itemsData null for the
				// adapter's getCount.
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
			// Only Items, CellViewTemplate and OnClick resolve; any other name gets an empty
			// match.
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
		private OrgPagerAdapter pagerAdapter;

		@Override
		public View createView() {
			// No page margin or scroll listener is set here, so pages are neither overlapped nor
			// scaled.
			pager = new ViewPager(GuiGlobals.getMainFrame().getContext());
			pager.setId(GuiGlobals.nextId());
			return pager;
		}


	    private LedDataSource clickAction;
		private ViewPager pager;
	
		
		 @Override
	        public void refreshVisibility() {
	            clickAction = getOnClick();
	            itemsData = getItemData();
	            
	            // A new adapter is built on every refresh, so pages are rebuilt from the newly
	            // read items.
	            pagerAdapter = new OrgPagerAdapter(GuiGlobals.getMessageHandler().getSupportFragmentManager());
	            
				
				pager.setAdapter(pagerAdapter);
				// Keeps one page on each side of the current one.
				pager.setOffscreenPageLimit(1);
				
				// Index is resolved after the adapter is set, because the pager selects pages only
				// once it has an adapter.
				pager.setCurrentItem(getCurrentIndex());
				

				
			}
		 
		 
		 class OrgPagerAdapter extends FragmentStatePagerAdapter {

		        public OrgPagerAdapter(FragmentManager fm) {
		            super(fm);
		            
		           
		        }

		        @Override
		        public int getCount() {
		        	// Requires refreshVisibility to have set itemsData first.
		        	return itemsData.size();
		        }

				@Override
				public Fragment getItem(int position) {
	
	
					// The item goes onto the stack as it is, with no RowIndex child added.
					final LedData item = itemsData.getChild(position);

					PageHost cellHost;
					View v;
					LedData d0 = item;
					// The item becomes stack context and parameter, so getCellType and the cell's
					// refresh run with it on the stack.
					Context2 oldContext = getRuntime().beginStackCall(d0, false);			
					getRuntime().getContextStack().pushParam(d0);
						
					try {
						// "Default" selects the CellViewTemplate child
						String cellType = getCellType();
						// For example, Default or DEFAULT becomes CellViewTemplate; any other
						// value names the child instance to build.
						if (cellType.equalsIgnoreCase("Default")) {
							cellType = "CellViewTemplate";
						}
						cellHost = (PageHost) getInstance(cellType);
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
								// Uses the pager's current item rather than this cell's position
								// to pick the data the OnClick source runs against.
								LedData d0 = (LedData) itemsData.getChild(pager.getCurrentItem());
								
								Context2 oldContext = getRuntime().beginStackCall(d0, true);
										
	
								LedData sourceData = clickAction.getData2();
	
								getRuntime().endStackCall(oldContext);
	
							}
						});
					}
	
					} finally {
						
						// Runs even if building the cell throws, popping the parameter before
						// restoring the saved context.
						getRuntime().getContextStack().popParam();
						getRuntime().endStackCall(oldContext);
					}
					
					// The fragment carries both the host and its view, pairing each page with the
					// instance that built it.
					return new LedFragment(cellHost, v);
				}
				
		 }
	
	}
   
}
