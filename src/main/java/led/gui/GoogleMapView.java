/*
 * Hosts a Google map inside a page. Every GoogleMapInstance keeps the map, region, markers and
 * tracking flag in static fields, so all instances share one map state. createView makes a
 * container FrameLayout and a new MapFragment. WILL_SHOW adds that fragment to the container, and
 * its onStart asks for the map asynchronously. On the first camera move after the map arrives, the
 * stored region, markers and tracking flag are applied. DID_DISAPPEAR removes the fragment and
 * clears cameraInitialized, so the next show applies them again.
 */
package led.gui;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import led.android.GuiGlobals;
import led.android.MarkerInfo;
import led.app2.AppLogger;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.util.PathResolver;

@SuppressLint("ValidFragment")

public class GoogleMapView extends BaseMapView {
	
	/**
	 * Collects this class's and its base classes' defaults, and wraps the spec only when the list
	 * is non-empty. The new instance is initialized before it is returned.
	 */
	@Override
	public Instance instantiate(LedData spec, Instance parent) {
		List<LedData> defaults = new ArrayList<>();
		addDefaults(defaults);
		LedData d = (defaults.size() != 0) ? spec.wrapList(defaults) : spec;
		ScopedElement element = new GoogleMapInstance(this, d, parent);
		element.initialize();
		return element;
	}
	
	public static class GoogleMapInstance extends MapViewInstance{
		/**
		 * Set only in onMapReady and null until then, which is why setRegion, addAnnotation and
		 * updateCamera check it before touching the map.
		 */
		private static com.google.android.gms.maps.GoogleMap googleMap;
		
		/**
		 * Stays null until setRegion is called, and updateCamera does nothing while it is null.
		 */
		private static LatLng center = null;
		private static boolean animateCamera = false;
		private static float zoom = 17;
		/**
		 * Converted to degrees of latitude by dividing by metersPerDegree in updateCamera.
		 */
		private static double span;
		private static double metersPerDegree = 110852;
		/**
		 * Keyed by layer name, so each layer holds at most one marker.
		 */
		private static HashMap<String, MarkerInfo> markers = new HashMap<String, MarkerInfo>();
		private static boolean followCamera = false;
		/**
		 * Cleared on DID_DISAPPEAR so that the next first camera move applies the camera, markers
		 * and tracking again.
		 */
		private static	boolean cameraInitialized = false;
		private static com.google.android.gms.maps.SupportMapFragment mapFragment;
		/**
		 * View id of the FrameLayout from createView; WILL_SHOW adds the fragment into this
		 * container.
		 */
		private int containerId;
		private boolean ready = false;
		private boolean active = false;
		
		
		
		@SuppressLint("ValidFragment")
		public static class MapFragment extends com.google.android.gms.maps.SupportMapFragment{
			
			@Override
		    public void onStart() {
				super.onStart();
				// Reads the static mapFragment, which is the fragment most recently created by
				// createView.
				if(mapFragment != null){
					mapFragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback(){
						@Override
						public void onMapReady(com.google.android.gms.maps.GoogleMap _googleMap) {
							googleMap = _googleMap;
							try{
								// Nothing is applied in onMapReady itself; all setup waits for the
								// first camera move, and any exception is only logged.
								googleMap.setOnCameraMoveListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveListener() {
									@Override
									public void onCameraMove() {
										AppLogger.getInstance().debug("TAG", "setOnCameraMoveListener onCameraMove");
										// Position the camera and markers once, on the first camera move after the map is shown
										if(!cameraInitialized){
											updateCamera();
											refreshMarkers();
											googleMap.a(followCamera);
											cameraInitialized = true;
										}
									}
								});
							}catch(Exception e){
								AppLogger.getInstance().logThrowable("TAG", e);
							}
						}
					});
				}
			}
		}
		
		public GoogleMapInstance(InstanceFactory factory, LedData data, Instance parent) {
			super(factory, data, parent);
		}

		@Override
		public PathResolver.Match getMatchFor(String leds) {
			return PathResolver.SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren() {
			return new ArrayList<Object>();
		}
		
		@Override
		public View createView() {
			FrameLayout contaner = new FrameLayout(GuiGlobals.getMainFrame().getContext());
			containerId = GuiGlobals.nextId();
			contaner.setId(containerId);
			// Replaces the shared fragment, which stays detached until a WILL_SHOW event adds it.
			mapFragment = new MapFragment();
			return contaner;
		}
		
		@Override
		public void onBeforeUpdate() {
		}
		
		@Override
		public void init(PageHost host, ViewGroup group) {
			super.init(host, group);
			registerSelfListener();
		}
		
		@Override
		public void onEvent(IGUIEventListener.IGUIEvenType evenType, Object data) {
			if(evenType == IGUIEventListener.IGUIEvenType.WILL_SHOW){
				// The isAdded check keeps a second WILL_SHOW from adding the same fragment twice.
				// commit only schedules the transaction, so the fragment is attached later.
				if(!mapFragment.isAdded()){
					android.support.v4.app.FragmentManager fragmentManager = GuiGlobals.getMessageHandler().getSupportFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(containerId, mapFragment);
					transaction.commit();
					try {
						Thread.sleep(0);
					} catch (InterruptedException e) {
					}
				}
			}
			else if(evenType == IGUIEventListener.IGUIEvenType.DID_DISAPPEAR){
				android.support.v4.app.FragmentManager fragmentManager = GuiGlobals.getMessageHandler().getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(mapFragment);
				// commitNow removes the fragment synchronously, before cameraInitialized is reset.
				transaction.commitNow();
				cameraInitialized = false;
			}
		}
		
		/**
		 * The region is always stored but applied at once only when the map exists; otherwise the
		 * first camera move applies it.
		 */
		@Override
		public void setRegion(double _span, double centerLat, double centerLon, boolean animate) {
			span = _span;
			center = new LatLng(centerLat, centerLon);
			animateCamera = animate;
			if(mapFragment != null && googleMap != null)
				updateCamera();
		}
		
		public static void updateCamera(){
			if(center != null && googleMap != null){
				// The bounds share one longitude and differ only in latitude. For example, span
				// 2000 at latitude 48.0 gives 1000 / 110852 ≈ 0.00902, so the bounds run from
				// 47.99098 to 48.00902 with no padding.
				LatLng sw = new LatLng(center.latitude - (span * 0.5) / metersPerDegree, center.longitude);
				LatLng ne = new LatLng(center.latitude + (span * 0.5) / metersPerDegree, center.longitude);
				com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne), 0);
				try{
					if(animateCamera)
						googleMap.b(cameraUpdate);
					else
						googleMap.a(cameraUpdate);
				}catch(Exception e){
					AppLogger.getInstance().logThrowable("TAG", e);
				}
			}
		}

		/**
		 * Looks up the given string as a layer key. When that layer's marker has been placed, it
		 * calls the marker's a() and drops the entry. An entry whose marker was never placed is
		 * kept.
		 */
		@Override
		public void setMapType(String type) {
			MarkerInfo marker = markers.get(type);
			if(marker != null && marker.getMarker() != null){
				marker.getMarker().a();
				markers.remove(type);
			}
		}
		
		@Override
		public void addAnnotation(String layer, final double lat, final double lon, final String label, final String snippet) {
			MarkerInfo mi = new MarkerInfo(layer, lat, lon, label, snippet);
			// Clears any marker already stored under this layer before the new info replaces it.
			setMapType(layer);
			markers.put(layer, mi);
			// Without a map, the info is only stored, and refreshMarkers places it on the first
			// camera move.
			if(mapFragment != null && googleMap != null)
				placeMarker(mi);
		}
		
		/**
		 * Rebuilds a marker for every stored info. The old marker is handled first, so calling
		 * this again after the map comes back does not leave stale marker objects in the map.
		 */
		public static void refreshMarkers(){
			for(MarkerInfo mi: markers.values()){
				if(mi.getMarker() != null)
					mi.getMarker().a();
				placeMarker(mi);
			}
		}
		
		public static void placeMarker(MarkerInfo mi){
			MarkerOptions markerOptions = new MarkerOptions();
			// The snippet and the label are each prefixed with the Unicode left-to-right mark
			// U+200E. googleMap must be non-null here.
			markerOptions.a("\u200e" + mi.getSnippet()).
			b("\u200e" + mi.getLabel()).position(mi.getPosition());
			mi.setMarker(googleMap.addMarker(markerOptions));
		}

		@Override
		public void setUserTracking(boolean follow) {
			// The flag is always stored but passed to the map now only after camera setup;
			// otherwise the first camera move applies it.
			followCamera = follow;
			if(googleMap != null && cameraInitialized)
				googleMap.a(follow);
		}


	}

}
