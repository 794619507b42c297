/*
 * Shows a scrolling list built from the declared Items data or, when Items is empty and Sections
 * has entries, an expandable list whose groups are sections, each with its own item list. The
 * factory merges a parsed XML defaults element into the declaration and then creates a
 * TableInstance. That instance resolves its parameters and child definitions lazily, creates the
 * list widget in createView and attaches an adapter in refreshVisibility. Each adapter builds a
 * row from a template page instance while the row's data is pushed as a parameter on the runtime
 * context stack. A recycled Android view is mapped back to its page host by the view's hash code,
 * and an optional per-cell lazy-load action runs once a row is configured or when scrolling
 * settles.
 */
package led.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import led.android.GuiGlobals;
import led.core.Context2;
import led.core.InstanceFactory;
import led.core.Instance;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedDataSupplier;
import led.core.LedReporter;
import led.core.LogReporter;
import led.core.ScopedElement;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;
import led.xml.LedXmlException;

/**
 * Builds a table (List)
 */
public class Table extends BaseGUI
{
	/**
	 * Stays null if parsing throws, since the exception is only reported.
	 */
	private LedData defaults;
	public Table()
	{
		try {
			// Header and row height 0 leave the cell's own layout height in place, because the
			// adapters set a height only when it is positive. Cell type "Default" is mapped to
			// CellViewTemplate, the empty CellLazyLoadActionName turns lazy loading off in
			// bindCell, and Sections defaults to empty data so the flat list is chosen unless
			// sections are declared.
			defaults = LedData.LedDataParser.parseXml("<Defaults HeaderHeight=\"0\" RowHeight=\"0\" ManagesSelection=\"Yes\" CellTypeIdentifier=\"Default\" CustomSelectionHandling=\"No\" CellBackgroundImageName=\"\" CellLazyLoadActionName=\"\" CellSelectedBackgroundImageName=\"\" HeightFromContent=\"NO\"><Items t=\"crux.AsInput\"/><EmptyTableMessage>No items to present</EmptyTableMessage><Sections t=\"types.EmptyData\"/><Size Height=\"-1\" Width=\"-1\"/></Defaults>");
		} catch (LedXmlException e) {
			LedReporter.getReporter().reportException(e);
		}
	}

	@Override
	public void addDefaults(List<LedData> defaultList) {
		// This class's defaults go into the list ahead of the superclass's, and that order is the
		// order later passed to wrapList.
		defaultList.add(defaults);
		super.addDefaults(defaultList);
	}

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		List<LedData> dataList = new ArrayList<LedData>();
		// The declaration is wrapped only when at least one default was collected.
		addDefaults(dataList);
		if(dataList.size()!=0)
			data = data.wrapList(dataList);
		
		ScopedElement e = new TableInstance(this, data, parent);
		// The instance is initialized before it is returned, so callers always receive a ready
		// element.
		e.initialize();
		return e;
	}

	/**
	 * Holds raw parameter caches that are filled on first use and cleared in release, the list
	 * widget in view, and two adapters. Only one adapter is ever attached, chosen by whether flat
	 * items or sections are shown.
	 */
	public static class TableInstance extends BaseGUIInstance {
		public TableInstance(InstanceFactory factory, LedData t, Instance parent2) {
			super(factory, t, parent2);
		}
		private LedDataSupplier items;
		private LedDataSupplier sections;
		private PageHost cellViewTemplate;
		private PageHost headerViewTemplate;
		/**
		 * These caches keep the unresolved getParam result. resolveData evaluates it against the
		 * supplied resolver on every call, so the cached object is reused while the resolved value
		 * can still change with the context stack.
		 */
		private Object cellTypeCache;
		private Object sectionCache;
		private Object lazyLoadActionName;
		private Object cellViewCache;
		private Object headerViewCache;
		private Object onClickCache;
		private Object rowHeight;
		private Object headerHeight;
		private LedDataSource onClick;
		private Object emptyMessage;
		private Object emptyMessageCache;
		private RowAdapter rowAdapter;
		private SectionAdapter sectionAdapter;
		private TextView emptyView;
		/**
		 * Maps a cell type name to the Android view type id handed out by getItemViewType.
		 */
		private HashMap<String, Integer> typeIds = new HashMap<String, Integer>();

		private HashMap<Integer, String> typeNames = new HashMap<Integer, String>();

		public LedDataSupplier getItems(){
			if(items==null) {
				items = getStackDefinition("Items");
			}
			return items;
		}
		private LedData itemData;
		/**
		 * Evaluates the Items supplier again on every call through getData3. A missing Items
		 * definition throws, while a supplier that yields null data passes that null on to the
		 * caller.
		 */
		public LedData getItemData() {
			LedDataSupplier lds = getItems();
			if (lds == null) {
				throw new RuntimeException("Failed to generate \"Items\" since it is null");
			}
			return lds.getData3();
		}
		
		private LedData sectionData;
		
		public LedDataSupplier getSections(){
			if(sections==null) {
				sections = getStackDefinition("Sections");
			}
			return sections;
		}
		/**
		 * Same contract as getItemData, applied to the Sections definition.
		 */
		public LedData getSectionData() {
			LedDataSupplier lds = getSections();
			if (lds == null) {
				throw new RuntimeException("Failed to generate \"Sections\" since it is null");
			}
			return lds.getData3();
		}
		
		public LedData getCellTypeIdentifierData(ValueResolver resolver) {
			if (cellTypeCache==null) {
				cellTypeCache = getParam("CellTypeIdentifier");
			}
			return resolveData(cellTypeCache, resolver);
		}
		/**
		 * Uses the current context stack's resolver, so while a row's data is pushed (as
		 * configureRow and getItemViewType do) the identifier can depend on that row.
		 */
		public String getCellTypeIdentifier() {
			return resolveStringValue(getCellTypeIdentifierData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "CellTypeIdentifier");
		}

		public PageHost getCellViewTemplate(){
			if(cellViewTemplate == null){
				cellViewTemplate = (PageHost) getInstance("CellViewTemplate");
			}
			return cellViewTemplate;
		}
		public PageHost getHeaderViewTemplate(){
			if(headerViewTemplate == null){
				headerViewTemplate = (PageHost) getInstance("HeaderViewTemplate");
			}
			return headerViewTemplate;
		}
		
		public LedData getLazyLoadActionNameData(ValueResolver resolver) {
			if (lazyLoadActionName==null) {
				lazyLoadActionName = getParam("CellLazyLoadActionName");
			}
			return resolveData(lazyLoadActionName, resolver);
		}
		public String getLazyLoadActionName() {
			return resolveStringValue(getLazyLoadActionNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "CellLazyLoadActionName");
		}
		
		public LedData getRowHeightData(ValueResolver resolver) {
			if (rowHeight==null) {
				rowHeight = getParam("RowHeight");
			}
			return resolveData(rowHeight, resolver);
		}
		/**
		 * A result of 0 or less leaves row height to the cell's own layout, as RowAdapter.getView
		 * shows.
		 */
		public int getRowHeight() {
			return resolveInteger(getRowHeightData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "RowHeight");
		}
		
		public LedData getHeaderHeightData(ValueResolver resolver) {
			if (headerHeight==null) {
				headerHeight = getParam("HeaderHeight");
			}
			return resolveData(headerHeight, resolver);
		}
		public int getHeaderHeight() {
			return resolveInteger(getHeaderHeightData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "HeaderHeight");
		}

		public LedDataSource getOnClick(){
			if(onClick==null) {
				onClick = (LedDataSource) getInstance("OnClick");
			}
			return onClick;
		}

		public LedData getEmptyMessageData(ValueResolver resolver) {
			if (emptyMessage==null) {
				emptyMessage = getParam("EmptyTableMessage");
			}
			return resolveData(emptyMessage, resolver);
		}
		public String getEmptyMessage() {
			return resolveStringValue(getEmptyMessageData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "EmptyTableMessage");
		}

		@Override
		public Match getMatchFor(String multiPartName) {
			if ("Items".equals(multiPartName)) {
				return new SimpleMatch(getItems(), false);
			}
			if ("Sections".equals(multiPartName)) {
				return new SimpleMatch(getSections(), false);
			}
			if ("CellViewTemplate".equals(multiPartName)) {
				return new SimpleMatch(getCellViewTemplate(), false);
			}
			if ("HeaderViewTemplate".equals(multiPartName)) {
				return new SimpleMatch(getHeaderViewTemplate(), false);
			}
			if ("OnClick".equals(multiPartName)) {
				return new SimpleMatch(getOnClick(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> l = new ArrayList<Object>();
			if (getItems()!=null) {
				 l.add(getItems());
			}
			if (getSections() != null) {
				l.add(getSections());
			}
			if (getCellViewTemplate() != null) {
				l.add(getCellViewTemplate());
			}
			if(getHeaderViewTemplate() != null) {
				l.add(getHeaderViewTemplate());
			}
			if(getOnClick() != null) {
				l.add(getOnClick());
			}
			return l;
		}

		@Override
		protected View createView() {
			// The widget type is chosen from the data read here. refreshVisibility reads the data
			// again and casts view to the type chosen here, so both checks must reach the same
			// answer.
			itemData = getItemData();
			sectionData = getSectionData();
			final ListView listView2;
			// Sections are only shown when there are no plain items
			if((itemData==null || itemData.size()<=0) && sectionData!=null && sectionData.size()!=0) {
                    final ExpandableListView listView = new ExpandableListView(GuiGlobals.getMainFrame().getContext());
                    // Returning true consumes every group click, so tapping a section header never
                    // collapses it, and refreshVisibility expands all groups.
                    listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        public boolean onGroupClick(ExpandableListView listView,
                                                    View view, int groupPosition, long id) {
                            return true;
                        }
                    });
                    listView.setDivider(null);
                    // A zero cache colour hint turns off the list's solid-colour scrolling
                    // optimisation, so a non-opaque background stays visible while scrolling.
                    listView.setCacheColorHint(0x00000000);
                    listView2= listView;
			}
			else{
				listView2 = new ListView(GuiGlobals.getMainFrame().getContext());
				listView2.setDivider(null);
				listView2.setCacheColorHint(0x00000000);

				listView2.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Any scroll state change sets scrolled, after which configureRow no
						// longer binds cells itself. Binding then happens only here, when
						// scrolling goes idle, for the first through last visible positions
						// inclusive.
						scrolled = true;
						if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) {
							loadVisibleRows(listView2.getFirstVisiblePosition(), listView2.getLastVisiblePosition());
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});
			}

			return listView2;
		}

		@Override
		public void release() {
			rowAdapter = null;
			recycleCells();
			itemData = null;
			items = null;
			cellTypeCache=null;
			cellViewTemplate = null;
			lazyLoadActionName = null;
			sectionCache = null;
			cellViewCache = null;
			headerViewCache = null;
			rowHeight = null;
			onClickCache = null;
			emptyMessageCache = null;
			onClick = null;
			emptyMessage = null;
			emptyView = null;
			super.release();
		}

		/**
		 * Releases every cell of the flat list or of the sections, including cells no longer on screen.
		 */
		public void recycleCells() {
			for (PageHost cell : cellViews.values()) {
				cell.release();
			}
			// The section adapter exists only once refreshVisibility has chosen the sectioned
			// layout.
			if (sectionAdapter != null) {
				for (PageHost cell : sectionAdapter.viewCache.values()) {
					cell.release();
				}
			}
		}

		/**
		 * Maps the hash code of a cell's page view to its page host, so a recycled convertView can
		 * be traced back to the cell that built it.
		 */
		private HashMap<Integer,PageHost> cellViews = new HashMap<Integer, PageHost>();
		/**
		 * Maps a flat-list position to the cell most recently configured for it; loadVisibleRows
		 * reads it to find the cells to bind.
		 */
		private HashMap<Integer,PageHost> rowViews = new HashMap<Integer, PageHost>();
		private HashMap<Integer,PageHost> headerViews = new HashMap<Integer, PageHost>();

		/**
		 * Appends a child holding RowIndex as a decimal string, so row 3 gets "3", and Locale.ROOT
		 * keeps the digits ASCII. Templates can then read the position alongside the item's own
		 * data.
		 */
		private LedData withRowIndex(int index, LedData data) {
			HashMap<String, LedData> hm = new HashMap<String, LedData>();
			hm.put("RowIndex", LedData.fromObject(String.format(Locale.ROOT, "%d", index)));
			data = data.appendChild(LedData.fromObject(hm));
			return data;
		}

		@Override
		public void refreshVisibility() {
			itemData = getItemData();
			sectionData = getSectionData();
			// The empty view is built only once, so its message is resolved at that moment and not
			// on later refreshes.
			if(emptyView==null) {
				emptyView = new TextView(GuiGlobals.getMainFrame().getContext());
				emptyView.setTextSize(18f);
				emptyView.setTextColor(Color.BLACK);
				emptyView.setPadding(20, 10, 20, 10);
				emptyView.setGravity(Gravity.CENTER);
				emptyView.setText(getEmptyMessage());
			}
			updateEmptyView();


			// Same test as createView. In this branch view was created as an ExpandableListView,
			// so the cast relies on the data not having switched layouts since then.
			if((itemData==null || itemData.size()<=0) && sectionData!=null && sectionData.size()>0) {
				final ExpandableListView listView = (ExpandableListView) view;
				if(sectionAdapter==null) {
					if (getCellTypeIdentifier().equalsIgnoreCase("Default")) {
					}
					// Header and row heights are captured once, when the adapter is created; an
					// existing adapter keeps those values.
					sectionAdapter = new SectionAdapter(getHeaderHeight(),getRowHeight(),getLazyLoadActionName());

					listView.setAdapter(sectionAdapter);
					// A null group indicator hides the expand arrow drawn beside each header.
					listView.setGroupIndicator(null);
				}else{
					sectionAdapter.notifyDataSetChanged();
				}
				// Every section is expanded on each refresh, and group clicks are consumed, so all
				// section rows stay visible.
				for(int i = 0; i < sectionData.size(); i++) {
					listView.expandGroup(i);
				}
				// A group index requested through selectGroup is applied here once and then reset
				// to -1, the "nothing pending" value.
				if(pendingSelectedGroup!=-1){
					listView.setSelectedGroup(pendingSelectedGroup);
					pendingSelectedGroup=-1;
				}
			}else{
				// The first refresh creates and attaches the adapter. Later refreshes only notify
				// it, so the ListView re-queries getCount and getView against the itemData just
				// read.
				if(rowAdapter==null){
					rowAdapter = new RowAdapter(GuiGlobals.getMainFrame().getContext(),getRowHeight());
					((ListView)view).setAdapter(rowAdapter);
				}else{
					rowAdapter.notifyDataSetChanged();
				}
			}


			// The click listener is installed only when there are flat items. Inside it, pos
			// indexes the item list directly, and itemData is read when the click happens, not
			// when the listener is installed.
			final LedDataSource onClick = getOnClick();
			if (onClick!=null) {
				if(itemData!=null && itemData.size()>0) {
					final ListView listView = (ListView) view;
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
							LedData data;
							if (itemData != null && itemData.size() > 0) {
								data = itemData.getChild(pos);
							}else{
								data = sectionData.getChild(pos).getChild(0);
								data = ((LedData) data.getMatchFor("items").getValue()).getChild(pos);
							}
                            // The clicked item becomes the call data while OnClick is evaluated.
                            // endStackCall then restores the context stack.
                            Context2 ctx = getRuntime().beginStackCall(data, true);
                            onClick.getData2();
                            getRuntime().endStackCall(ctx);
						}
					});
				}
			}

		}

		private void updateEmptyView() {
			try {
			// The empty view is removed before it is added, so it is never added twice to the
			// list's parent. Both layouts are cast to ListView, which ExpandableListView extends.
			// Any exception, such as view having no parent yet, is reported and the refresh
			// carries on.
			if (itemData == null || itemData.size() == 0) {
				((ViewGroup)view.getParent()).removeView(emptyView);
				((ViewGroup)view.getParent()).addView(emptyView);
				emptyView.setVisibility(View.VISIBLE);
				((ListView)view).setEmptyView(emptyView);
			} else {
				emptyView.setVisibility(View.INVISIBLE);
				((ViewGroup)view.getParent()).removeView(emptyView);
				((ListView)view).setEmptyView(null);
			}
			}catch(Exception e){
				LogReporter.getReporter().reportException(e);
			}
		}


		/**
		 * Row count follows itemData at call time. getItem returns null and getItemId returns 0,
		 * so positions are the only row identifiers.
		 */
		public class RowAdapter extends BaseAdapter {
			private int rowHeight;
			public RowAdapter(Context context, int rowHeight) {
				this.rowHeight = rowHeight;
			}

			@Override
			public int getViewTypeCount() {
				// Android requires every getItemViewType result to lie between 0 and
				// getViewTypeCount() - 1, so at most five distinct cell types can appear in one
				// table.
				return 5;
			}

			@Override
			public int getCount() {
				return TableInstance.this.itemData == null ? 0 : TableInstance.this.itemData.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View ret = configureRow(position, convertView);
				// A positive RowHeight is converted from dp to pixels and forces the row height;
				// the default 0 keeps the cell's own layout params.
				if (rowHeight > 0) {
					ret.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GuiGlobals.dpToPx(rowHeight)));
				}

				return ret;
			}

			@Override
			public int getItemViewType(int position) {
				// The type is resolved in the same pushed context as configureRow, so a type
				// expression can depend on the row's item data or its RowIndex.
				LedData data = TableInstance.this.itemData.getChild(position);
				data = withRowIndex(position, data);
				Context2 ctx = getRuntime().beginStackCall(data, false);
				getRuntime().getContextStack().pushParam(data);
				try {

					String type = TableInstance.this.getCellTypeIdentifier();
					if (type.equalsIgnoreCase("Default")) {
						type = "CellViewTemplate";
					}
					// Each cell type gets its own view type id, assigned on first use
					Integer id = TableInstance.this.typeIds.get(type);
					// Ids are handed out in first-seen order: the first type gets 0, the next 1,
					// and so on. They are shared by the whole table.
					if (id == null) {
						id = TableInstance.this.typeIds.size();
						TableInstance.this.typeIds.put(type, id);
					}
					return id;
				} finally {
					// Popping in finally keeps the parameter stack and stack call balanced even if
					// resolution throws.
					getRuntime().getContextStack().popParam();
					getRuntime().endStackCall(ctx);
				}
			}
		}

		/**
		 * With a null convertView, a new cell is made from the row's template, attached without a
		 * parent and registered by its view hash. Otherwise the cell that owns the recycled view
		 * is looked up. For example, when row 2 scrolls in with a recycled view that maps to cell
		 * A, rowViews[2] becomes A and A's page is cleared and evaluated again with item 2's data
		 * on the stack.
		 */
		private View configureRow(int index, View v) {
			LedData data = itemData.getChild(index);
			data = withRowIndex(index, data);
			Context2 ctx = getRuntime().beginStackCall(data, false);
			getRuntime().getContextStack().pushParam(data);

			PageHost cell;
			try {

				String type = getCellTypeIdentifier();
				if (type.equalsIgnoreCase("Default")) {
					type = "CellViewTemplate";
				}
				// Recycled views are mapped back to their cell by the view's hash
				if(v==null) {
					// A recycled view is not checked against the cell type here. Because
					// getItemViewType reports the type, Android only hands back views of the same
					// type.
					cell = (PageHost) getInstance(type);
					cell.attachTo((PageHost)null,(ViewGroup)null);
					cellViews.put(cell.getPageView().hashCode(), cell);
				}else{
					cell= cellViews.get(v.hashCode());
				}
				// Records which cell now shows this position, so that loadVisibleRows can bind it
				// later.
				rowViews.put(index, cell);
				cell.clearPage();
				cell.refresh();

				// Before the first scroll event, rows bind at once while their data is on the
				// stack. After that, binding waits for loadVisibleRows, so rows passed during a
				// fling do not run the lazy-load action.
				if (!scrolled) {
					bindCell(cell, index);
				}

			} finally {

				getRuntime().getContextStack().popParam();
				getRuntime().endStackCall(ctx);
			}
			return cell.getPageView();
		}

		private boolean scrolled = false;
		/**
		 * The call data is empty because bindCell passes each row's item itself through
		 * runWithParam. Positions with no recorded cell are skipped.
		 */
		void loadVisibleRows(int firstVisibleItem, int lastVisibleItem ) {
			Context2 ctx = getRuntime().beginStackCall(LedData.empty(), false);
			try{
				for ( int i = firstVisibleItem; i <= lastVisibleItem; i++ ) {
					PageHost cell = rowViews.get(i);
					if ( cell != null ) {
						bindCell( cell, i );
					}
				}
			} finally {
				getRuntime().endStackCall(ctx);
			}
		}

		void bindCell( PageHost cell, int rowIndex ) {
			// A null or empty action name, which is the default, turns lazy loading off. Otherwise
			// the action is looked up by name inside the cell and run with the bare item, without
			// RowIndex, as its parameter.
			String lazyLoadActionName = getLazyLoadActionName();
			if ( lazyLoadActionName == null || lazyLoadActionName.isEmpty() ) {
				return;
			}
			LedDataSource lazyLoadAction = (LedDataSource) cell.findSource(lazyLoadActionName);
			LedData data = itemData.getChild(rowIndex);
			getRuntime().getContextStack().runWithParam(lazyLoadAction, data);
		}

		private int pendingSelectedGroup = -1;
		public void selectGroup(int index){
			ExpandableListView es = (ExpandableListView) view;
			// The index is stored even when the view already exists, so the next refreshVisibility
			// applies it again once. The cast means view is expected to be the sectioned layout.
			pendingSelectedGroup = index;
			if(es!=null){
				es.setSelectedGroup(index);
			}
		}

		/**
		 * Each group's data is child 0 of a section entry, and its rows are the list matched by
		 * "items" inside that entry. For example, group 1, row 4 is sectionData child 1, then its
		 * child 0, then items, then child 4. viewCache holds header and row cells together, keyed
		 * by view hash.
		 */
		public class SectionAdapter extends BaseExpandableListAdapter {
			private HashMap<Integer, PageHost> viewCache = new HashMap<Integer, PageHost>();
			int headerHeight;
			int rowHeight;
			String lazyLoadActionName;
			public SectionAdapter(int headerHeight, int rowHeight,String lazyLoadActionName) {
				this.headerHeight = headerHeight;
				this.rowHeight = rowHeight;
				this.lazyLoadActionName = lazyLoadActionName;
			}

			@Override
			public long getChildId(int groupPos, int childPos) {
				return childPos;
			}

			private LedData withRowIndex(int index, LedData data) {
				HashMap<String, LedData> hm = new HashMap<String, LedData>();
				hm.put("RowIndex", LedData.fromObject(String.format(Locale.ROOT, "%d", index)));
				data = data.appendChild(LedData.fromObject(hm));
				return data;
			}
			
			private LedData withSectionIndex(int index, LedData data){
				HashMap<String, LedData> hm = new HashMap<String, LedData>();
				hm.put("SectionIndex", LedData.fromObject(String.format(Locale.ROOT, "%d", index)));
				data = data.appendChild(LedData.fromObject(hm));
				return data;
			}

			@Override
			public View getChildView(int groupPos, int childPos,
					boolean isLastChild, View v, ViewGroup parent) {
				//Create view or return existing one:
				View ret = configureChild(groupPos, childPos, v);
				if(rowHeight>0) {
					ret.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GuiGlobals.dpToPx(rowHeight)));
				}
				return ret;
			}

			@Override
			public int getChildrenCount(int groupPos) {
				// Each section must expose an "items" value, because its size is read directly and
				// the list is fetched again on every call.
				LedData data = sectionData.getChild(groupPos);
                data = data.getChild(0);
                data = (LedData) data.getMatchFor("items").getValue();
				return data.size();
			}

			public Object getGroup(int i){
				return getGroupData(i);
			}

			public LedData getGroupData(int i){
				return sectionData.getChild(i).getChild(0);
			}

			public Object getChild(int i, int j){
				return getChildData(i,j);
			}

			public LedData getChildData(int groupPos, int childPos){
				LedData data = sectionData.getChild(groupPos);
				data = data.getChild(0);
				data = (LedData) data.getMatchFor("items").getValue();
				data = data.getChild(childPos);
				return data;
			}

			@Override
			public int getGroupCount() {
				return sectionData.size();
			}

			@Override
			public long getGroupId(int i) {
				return i;
			}

			@Override
			public View getGroupView(final int groupPos, boolean isExpanded, View v,
					ViewGroup parent) {
				View ret = configureGroup(groupPos, v);
				if(headerHeight>0) {
					ret.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GuiGlobals.dpToPx(headerHeight)));
				}
				return ret;
			}

			@Override
			public boolean hasStableIds() {
				// The ids are the group and child positions returned by getGroupId and getChildId.
				return true;
			}

			@Override
			public boolean isChildSelectable(int groupPos, int childPos) {
				return true;
			}


			private View configureGroup(int index, View v) {
				// Header data gets a SectionIndex child. A recycled header view is mapped back
				// through viewCache and refreshed without clearPage, and header cells carry no
				// type tag.
				LedData data = getGroupData(index);
				data = withSectionIndex(index,data);
				Context2 ctx = getRuntime().beginStackCall(data, false);
				getRuntime().getContextStack().pushParam(data);

				PageHost cell;
				try {
					if (v == null) {
						cell = (PageHost) getInstance("HeaderViewTemplate");
						cell.attachTo((PageHost)null,(ViewGroup)null);
						viewCache.put(cell.getPageView().hashCode(), cell);

					} else {
						cell = viewCache.get(v.hashCode());
					}

					cell.refresh();
				}finally{
					getRuntime().getContextStack().popParam();
					getRuntime().endStackCall(ctx);
				}
				return cell.getPageView();
			}


			void bindSectionCell(PageHost cell, int sectionIndex, int rowIndex) {
				// The action name comes from the table on each call, not from the adapter's
				// captured field. The child data is passed without its RowIndex.
				String lazyLoadActionName = getLazyLoadActionName();
				if ( lazyLoadActionName == null || lazyLoadActionName.isEmpty() ) {
					return;
				}
				LedDataSource lazyLoadAction = (LedDataSource) cell.findSource(lazyLoadActionName);
				LedData data = getChildData(sectionIndex,rowIndex);
				getRuntime().getContextStack().runWithParam(lazyLoadAction, data);
			}

			private View configureChild(int sectionIndex, int rowIndex, View v) {
				LedData data = getChildData(sectionIndex,rowIndex);
				// Child rows receive RowIndex, which counts within their own section and restarts
				// at 0 for each section. They do not receive SectionIndex.
				data = withRowIndex(rowIndex, data);
				Context2 ctx = getRuntime().beginStackCall(data, false);
				getRuntime().getContextStack().pushParam(data);

				PageHost cell;
				try {

					String type = getCellTypeIdentifier();
					if (type.equalsIgnoreCase("Default")) {
						type = "CellViewTemplate";
					}
					if (v == null) {
						cell = (PageHost) getInstance(type);
						cell.attachTo((PageHost)null,(ViewGroup)null);
						// The tag records which template built the view, so that a recycled view
						// can later be checked against the type the row needs.
						cell.getPageView().setTag(type);
						viewCache.put(cell.getPageView().hashCode(), cell);
					} else {
						cell = viewCache.get(v.hashCode());
						Object pageType = cell.getPageView().getTag();
						// If the recycled view was built for type A while this row resolves to
						// type B, a new B cell is created and registered, and the A cell remains
						// in viewCache.
						if(!pageType.equals(type)){
							cell = (PageHost) getInstance(type);
							cell.attachTo((PageHost)null,(ViewGroup)null);
							cell.getPageView().setTag(type);
							viewCache.put(cell.getPageView().hashCode(), cell);  //Swap em!
						}
					}
					// Child cells are refreshed and bound on every call, without the clearPage and
					// scroll gating used for flat rows.
					cell.refresh();
					bindSectionCell(cell,sectionIndex,rowIndex);
				}finally{
					getRuntime().getContextStack().popParam();
					getRuntime().endStackCall(ctx);
				}
				return cell.getPageView();
			}
		}
	}
}
