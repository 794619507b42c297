/*
 * Shows a GUI element whose view is the page built from its TileArrangement template, and holds
 * the tile views and tile groups declared under "Tile" and "TileGroup". Before the base
 * initialisation, init binds each tile to this collection with its index. A tile container adds
 * the collection to its container group through attachTo and removes it through detach, and each
 * attach runs the OnCollectionWillShow action if one is declared. Before an update the arrangement
 * page is refreshed.
 */
package led.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import led.app2.AppLogger;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSource;
import led.core.LedList;
import led.core.ScopedElement;
import led.util.FileUtil;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class TileCollection extends BaseGUI {

	@Override
	public Instance instantiate(LedData data, Instance parent) {
		List<LedData> dataList = new ArrayList<LedData>();
		addDefaults(dataList);
		if(dataList.size()!=0)
			data = data.wrapList(dataList);
		
		ScopedElement e = new TileCollectionInstance(this, data, parent);
		e.initialize();
		return e;
	}

	public static class TileCollectionInstance extends BaseGUIInstance {
		public TileCollectionInstance(InstanceFactory factory, LedData t, Instance parent2) {
			super(factory, t, parent2);
		}
		PageHost pageHost = null;
		private LedList.ValueList<TileView.TileViewInstance> tiles;
		private LedList.ValueList<TileGroup.TileGroupRunner> tileGroups;
		private PageHost arrangement;
		private LedDataSource onCollectionWillShow;
		
		public LedList.ValueList<TileView.TileViewInstance> getTiles(){
			if(tiles==null) {
				// Resolved instances are cast to tile views and wrapped once, then cached until
				// release clears them.
				ArrayList<TileView.TileViewInstance> result = (ArrayList<TileView.TileViewInstance>) FileUtil.cast(resolveInstances("led.gui.TileView", "Tile"));
				tiles = new LedList.ValueList<TileView.TileViewInstance>(result);
			}
			return tiles;			
		}
		public LedList.ValueList<TileGroup.TileGroupRunner> getTileGroups() {
			if(tileGroups==null) {
				ArrayList<TileGroup.TileGroupRunner> result = (ArrayList<TileGroup.TileGroupRunner>) FileUtil.cast(resolveInstances("led.gui.TileGroup", "TileGroup"));
				tileGroups = new LedList.ValueList<TileGroup.TileGroupRunner>(result);
			}
			return tileGroups;			
		}
		public PageHost getArrangement(){
			if(arrangement==null) {
				arrangement = (PageHost) getInstance("TileArrangement");
			}
			return arrangement;
		}
		public LedDataSource getOnCollectionWillShow(){
			if(onCollectionWillShow==null) {
				onCollectionWillShow = (LedDataSource) getInstance("OnCollectionWillShow");
			}
			return onCollectionWillShow;
		}

		@Override
		public Match getMatchFor(String multiPartName) {
			// Tile and TileGroup return multi-valued matches, built as new lists typed as
			// Instance.
			if ("Tile".equals(multiPartName)) {
				LedList.ValueList<TileView.TileViewInstance> tiles = getTiles();
				ArrayList<Instance> tileInstances = new ArrayList<Instance>();
				for (TileView.TileViewInstance tile : tiles) {
					tileInstances.add(tile);
				}
				return new SimpleMatch(tileInstances, true);
			}
			if ("TileGroup".equals(multiPartName)) {
				LedList.ValueList<TileGroup.TileGroupRunner> tileGroups = getTileGroups();
				ArrayList<Instance> tileGroupRunners = new ArrayList<Instance>();
				for (TileGroup.TileGroupRunner tileGroup : tileGroups) {
					tileGroupRunners.add(tileGroup);
				}
				return new SimpleMatch(tileGroupRunners, true);
			}
			if ("TileArrangement".equals(multiPartName)) {
				return new SimpleMatch(getArrangement(), false);
			}
			if ("OnCollectionWillShow".equals(multiPartName)) {
				return new SimpleMatch(getOnCollectionWillShow(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			List<Object> l = new ArrayList<Object>();
			for ( TileView.TileViewInstance tile : getTiles() ) {
				l.add(tile);
			}
			for(TileGroup.TileGroupRunner tileGroup : getTileGroups()) {
				l.add(tileGroup);
			}
			if(getArrangement()!=null) {
				l.add(getArrangement());
			}
			if(getOnCollectionWillShow() != null){
				l.add(getOnCollectionWillShow());
			}
			return l;
		}

		@Override
		protected View createView() {
			// The arrangement must resolve to a PageHost. It is attached to this instance with no
			// container, and its page view is given RelativeLayout params that fill the parent in
			// both directions.
			pageHost = getArrangement();
			pageHost.attachTo(this,null);

			pageHost.getPageView().setLayoutParams(new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			return pageHost.getPageView();
		}

		@Override
		public void release() {
			// pageHost is set only in createView, so it may still be null here.
			if(pageHost!=null)
				pageHost.release();
			pageHost = null;
			groupList = null;
			tiles = null;
			tileGroups = null;
			arrangement = null;
			onCollectionWillShow = null;
			super.release();

		}

		ArrayList<LedList.ValueList<TileGroup.TileGroupRunner>> groupList;

		@Override
		public void init(PageHost parent2, ViewGroup container) {
			LedList.ValueList<TileView.TileViewInstance> tiles = getTiles();
			// A tile is bound with its position in the list. A null entry is logged and skipped,
			// and the indexes of later tiles stay unchanged.
			for(int i =0 ; i< tiles.size(); i++){
				TileView.TileViewInstance curr = tiles.get(i);
				if(curr!=null){
					curr.bindTile(this, i);
				}else{
					AppLogger.getInstance().error("TileCollection","Something wierd happened");
				}
			}
			super.init(parent2,container);
		}

		@Override
		public void applyStyle() {
			// Tile pages are cleared only after initialisation; before that, applyStyle does
			// nothing.
			if(initialized) {
				LedList.ValueList<TileView.TileViewInstance> tiles = getTiles();
				for (int i = 0; i < tiles.size(); i++) {
					TileView.TileViewInstance curr = tiles.get(i);
					curr.clearPage();
				}
			}
		}

		@Override
		void onBeforeUpdate() {
			PageHost pageHost = getArrangement();
			pageHost.refresh();
		}



		void detach() {
			// The view is removed from the container group but kept, so a later attachTo adds the
			// same view back. Every tile's gradient is reset to not inverted. The collection must
			// currently be attached, because parentGroup is used directly.
			parent2 = null;
			parentGroup.removeView(view);
			parentGroup = null;
			LedList.ValueList<TileView.TileViewInstance> tiles = getTiles();
			for (int i = 0; i < tiles.size(); i++) {
				TileView.TileViewInstance tile = tiles.get(i);
				tile.setGradientInverted(false);
			}
		}

		void attachTo(TileContainer.TileContainerInstance tileContainerInstance) {
			// On the first attach the base attachTo builds the view. Later attaches set the parent
			// links and add the existing view to the container group. OnCollectionWillShow runs on
			// every attach, after the view is in place.
			if (view == null) {
				attachTo(tileContainerInstance, tileContainerInstance.getContainerGroup());
			} else {
				parent2 = tileContainerInstance;
				parentGroup = tileContainerInstance.getContainerGroup();
				parentGroup.addView(view);
			}
			LedDataSource onCollectionWillShow2 = getOnCollectionWillShow();
			if(onCollectionWillShow2!=null){
				onCollectionWillShow2.getData2();
			}
		}

		@Override
		public boolean addListener(IGUIEventListener listener) {
			return super.addListener(listener);
		}

		@Override
		public boolean removeListener(IGUIEventListener listener) {
			return super.removeListener(listener);
		}


	}



}
