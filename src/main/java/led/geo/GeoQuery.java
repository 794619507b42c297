/*
 * Evaluates a geographic query chosen by the Query parameter: the distance in metres between
 * PointA and PointB, a short text form of a Distance value, or whether PointA lies inside Polygon.
 * The factory builds a GeoQueryRunner and initializes it, and doGenerate then reads the query name
 * and dispatches on it. PointA, PointB and Polygon are suppliers looked up on the definition stack
 * on first use and then cached. Path lookups and child listings expose the same three suppliers.
 * Point data is read from Lat and Long child nodes, while polygon vertices are read from lat and
 * lng child nodes.
 */
package led.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import led.core.GenerateStep;
import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.LedDataSupplier;
import led.core.ValueResolver;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

public class GeoQuery extends InstanceFactory
{
	/**
	 * Each call creates a new runner, and initialize runs before the runner is handed back to the
	 * caller.
	 */
	@Override
	public Instance instantiate(LedData baseData, Instance parentScope)
	{
		GeoQueryRunner instance = new GeoQueryRunner(this, baseData, parentScope);
		instance.initialize();
		return instance;
	}

	public static class GeoQueryRunner extends GenerateStep implements LedDataSupplier
	{
		/**
		 * These hold the raw Query and Distance parameter objects. Each is fetched once by
		 * getParam, then resolved again with the resolver passed in on every read, so the resolved
		 * value can differ between contexts.
		 */
		private java.lang.Object queryData;
		private java.lang.Object distanceData;
		
		private LedDataSupplier pointA;
		/**
		 * Looks up the PointA definition on first use and caches it. A null result is not cached,
		 * so the lookup repeats on later calls until it finds something.
		 */
		public LedDataSupplier getPointA()
		{
			if (pointA == null)
				pointA = getStackDefinition("PointA");
			
			return pointA;
		}
		
		/**
		 * Throws instead of returning null when no PointA definition exists, so a query that needs
		 * the point fails with a message that names it.
		 */
		public LedData getPointAData()
		{
			LedDataSupplier src = getPointA();
			if (src == null)
				throw new RuntimeException("Failed to generate \"PointA\" since it is null");

			return src.getData3();
		}
		
		private LedDataSupplier pointB;
		/**
		 * Uses the same lazy lookup and caching as PointA, for the PointB definition.
		 */
		public LedDataSupplier getPointB()
		{
			if (pointB == null)
				pointB = getStackDefinition("PointB");
			
			return pointB;
		}
		
		public LedData getPointBData()
		{
			LedDataSupplier src = getPointB();
			if (src == null)
				throw new RuntimeException("Failed to generate \"PointB\" since it is null");

			return src.getData3();
		}
		
		private LedDataSupplier polygon;
		/**
		 * Uses the same lazy lookup and caching, for the polygon definition whose children are the
		 * vertices.
		 */
		public LedDataSupplier getPolygon()
		{
			if (polygon == null)
				polygon = getStackDefinition("Polygon");
			
			return polygon;
		}
		
		public LedData getPolygonData()
		{
			LedDataSupplier src = getPolygon();
			if (src == null)
				throw new RuntimeException("Failed to generate \"Polygon\" since it is null");
			return src.getData3();
		}
		
		

		public GeoQueryRunner(InstanceFactory factory, LedData baseData, Instance parentScope)
		{
			super(factory, baseData, parentScope);
		}
		
		public LedData getQuery(ValueResolver resolver)
		{
			if (queryData == null)queryData = getParam("Query");
			return resolveData(queryData, resolver);
		}
		
		public String getQueryName()
		{
			return resolveStringValue(getQuery(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Query");
		}
		
		public LedData getDistance(ValueResolver resolver)
		{
			if (distanceData == null)distanceData = getParam("Distance");
			return resolveData(distanceData, resolver);
		}

		public int getDistanceValue()
		{
			return resolveInteger(getDistance(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(),
					"Distance");
		}

		@Override
		public Match getMatchFor(String path)
		{
			// Maps the three named children to their suppliers for path resolution; any other path
			// gives an empty match.
			if ("PointA".equals(path))
				return new SimpleMatch(getPointA(), false);
			else 	if ("PointB".equals(path))
				return new SimpleMatch(getPointB(), false);
			else if ("Polygon".equals(path))
				return new SimpleMatch(getPolygon(), false);
			else return SimpleMatch.empty();
		}

		
		/**
		 * Lists the children in the order PointA, PointB, Polygon and leaves out any that has no
		 * definition.
		 */
		@Override
		public List<Object> getChildren()
		{
			ArrayList<Object> children = new ArrayList<Object>();
			if (getPointA() != null)
				children.add(getPointA());
			if (getPointB() != null)
				children.add(getPointB());
			if (getPolygon() != null)
				children.add(getPolygon());
			return children;
		}
		
		
		
				/**
				 * Builds a LatLng from the Lat and Long child nodes of a point, with each resolved
				 * as a double in the current context.
				 */
				LatLng toLatLng(LedData l)
				{
					double dLat = resolveDouble(l.getFirstNode("Lat"), getRuntime().getContextStack().getResolver(), "dataToLocation.Lat");
					double dLong = resolveDouble(l.getFirstNode("Long"), getRuntime().getContextStack().getResolver(), "dataToLocation.Long");
					LatLng latLng = new LatLng(dLat, dLong);
					return latLng;
				}
		
				
			    // Ray casting test: PointA lies inside when a ray from it crosses the polygon edges an odd number of times
			    boolean isInPolygon(){
		        	
		            // The vertex arrays are sized from the polygon data and filled from its
		            // children, one vertex per child; nvert is the number actually read.
		            LedData p= getPolygonData();
		            LedData pt= getPointAData();
		            double vertx[]=new double[p.size()];
		            double verty[]=new double[p.size()];
		        	
		            double testx;
		            double testy;
		        			            
		        	// The point's latitude serves as x and its longitude as y, which matches how
		        	// the vertices are stored below.
		        	testx = resolveDouble(pt.getFirstNode("Lat"), getRuntime().getContextStack().getResolver(), "dataToLocation.Lat");
			        testy = resolveDouble(pt.getFirstNode("Long"), getRuntime().getContextStack().getResolver(), "dataToLocation.Lat");
		            
		        	int cntr = 0;
		        	for (Object oldObj : p.getChildren()) {
		        		
		        		double dLat = resolveDouble(((LedData)oldObj).getFirstNode("lat"), getRuntime().getContextStack().getResolver(), "dataToLocation.Lat");
		    			double dLong = resolveDouble(((LedData)oldObj).getFirstNode("lng"), getRuntime().getContextStack().getResolver(), "dataToLocation.Long");
		    			vertx[cntr] = dLat;
		    			verty[cntr] = dLong;
		    			cntr++;
		    		}
		        	int nvert= cntr;
					
		        		        			        	
					// j starts at the last vertex, so the first edge checked closes the ring from
					// last to first. An edge counts when one end lies strictly below testy and the
					// other at or above it, and the x where it crosses testy is left of testx.
					// Example: for the square (0,0),(0,2),(2,2),(2,0) and the point (1,1), only
					// the edge from (0,0) to (0,2) qualifies. It crosses at x 0, which is less
					// than 1, so c flips once and ends true.
					int i, j=nvert-1;
			        boolean  c = false;
			        for (i = 0; i < nvert; i++) {
			          if (((verty[i]<testy && verty[j]>=testy) || (verty[j]<testy && verty[i]>=testy)) &&
			              (vertx[i]<=testx || vertx[j]<=testx)) {
			            if (vertx[i]+(testy-verty[i])/(verty[j]-verty[i])*(vertx[j]-vertx[i])<testx) {
			              c=!c;
			            }
			          }
			          j=i;
			        }
			        return c;
			      }
		
			
		@Override
		public LedData doGenerate()
		{
			LedData outData = null;
			  String toAddrStr = getQueryName();			  
			  // Query names are matched case-insensitively. An unknown name gives empty data
			  // rather than an error.
			  if (toAddrStr.equalsIgnoreCase("DISTANCE"))
			  {
				  
				  LedData  pA= getPointAData();
				  LedData  pB= getPointBData();
				  LatLng lPntA = toLatLng(pA);
				  LatLng lPntB = toLatLng(pB);
				  
				  
				  // Location.distanceBetween writes the distance in metres into results[0]. That
				  // value is rounded to the nearest whole metre and stored under the name
				  // Distance.
				  float[] results = new float[1];
				  Location.distanceBetween(lPntA.latitude,lPntA.longitude, lPntB.latitude, lPntB.longitude, results);
				  outData= LedData.fromObject((int)Math.round(results[0]), "Distance");				  
			  }
			  else if (toAddrStr.equalsIgnoreCase("FORMAT"))
			  {
				  // Integer division truncates. For example, 850 gives 850m, 12345 gives 12km, and
				  // 100000 or more gives far.
				  int v = getDistanceValue();
				  Object outVal=null;
				  if (v<1000)
					  outVal/*String*/= String.format("%dm", v);
				  else if (v<100000)
					  outVal/*String*/= String.format("%dkm", v/1000);
				  else 
					  outVal/*String*/= "far";
				  outData= LedData.fromObject( outVal);
			  }
			  else if (toAddrStr.equalsIgnoreCase("IsInPolygon"))
			  {
				  
				  outData= LedData.fromObject(isInPolygon());
			  }
			  
			  
			  else
				  outData= LedData.empty();
			
			return outData;
		}
		
	}

}
