/*
 * Runs a single map action from markup. The factory appends a defaults child so that Animated
 * falls back to N, and the instance, an action step, reads its attributes on demand. When the step
 * acts, it resolves MapViewName, finds that element by name and treats it as a map view. It then
 * dispatches on Operation, compared without regard to case. Each attribute getter caches the raw
 * parameter object on first use and resolves it again on every call against the context stack's
 * current resolver. Every branch of doAct returns empty data.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.ActStep;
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

/**
 * Example usage:
 *
 <pre>
 <MapViewOperation
 MapViewName=""
 Operation=""           // Center, AddAnnotation, RemoveAnotation or setShowsUserLocation
 Latitude=""            // latitude of a Center/AddAnnotation operation
 Longtitude=""          // longitude of a Center/AddAnnotation operation
 Distance=""            // distance of a Center operation
 AnnotationId=""        // id of an AddAnnotation/RemoveAnotation operation
 Address=""             // address of an AddAnnotation operation
 Name=""                // name of an AddAnnotation operation
 Animated="Y"           // used by a Center operation, default = N
 ShowsUserLocation=""   // used by a setShowsUserLocation operation
 Polygon="" />
 ...
 </pre>
 */
public class MapViewOperation extends InstanceFactory
{
	/**
	 * Parsed once per factory; if the fixed XML fails to parse, the exception is reported and this
	 * stays null.
	 */
	private LedData defaults;

	@Override
	public Instance instantiate(LedData data, Instance parent)
	{
		// Adds the defaults as a child of the element's data, which is how an element without
		// Animated still gets the documented N.
		data = data.appendChild(defaults);

		ScopedElement instance = new MapViewOperationInstance(this, data, parent);
		instance.initialize();

		return instance;
	}

	public MapViewOperation()
	{
		try
		{
			// A parse failure is reported through the shared reporter instead of being thrown, so
			// building the factory does not fail on it.
			defaults = LedData.LedDataParser.parseXml(
					"<Defaults Animated=\"N\"/>"
			);
		}
		catch (LedXmlException ex)
		{
			LedReporter.getReporter().reportException(ex);
		}
	}

	public static class MapViewOperationInstance extends ActStep implements LedDataSource
	{
		/**
		 * Raw, unresolved parameter objects, each filled lazily by its getter; a parameter that
		 * getParam returns as null stays null and is looked up again on the next call.
		 */
		private Object mapViewName;
		private Object operation;
		private Object latitude;
		private Object longitude;
		private Object distance;
		/**
		 * Polygon is a stack definition rather than a parameter; it is reachable through
		 * getMatchFor and getChildren.
		 */
		private LedDataSupplier polygon;
		private Object annotationId;
		private Object name;
		private Object address;
		private Object animated;
		private Object showsUserLocation;

		public MapViewOperationInstance(InstanceFactory factory, LedData data, Instance parent)
		{
			super(factory, data, parent);
		}

		/**
		 * Caches the MapViewName parameter on first use, then resolves it with the resolver the
		 * caller passes; the String getter below uses the context stack's current resolver for
		 * both steps.
		 */
		public LedData getMapViewNameData(ValueResolver resolver)
		{
			if (mapViewName == null)
			{
				mapViewName = getParam("MapViewName");
			}
			return resolveData(mapViewName, resolver);
		}

		public String getMapViewName()
		{
			return resolveStringValue(getMapViewNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "MapViewName");
		}

		public LedData getOperationData(ValueResolver resolver)
		{
			if (operation == null)
			{
				operation = getParam("Operation");
			}
			return resolveData(operation, resolver);
		}

		public String getOperation()
		{
			return resolveStringValue(getOperationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Operation");
		}

		public LedData getLatitudeData(ValueResolver resolver)
		{
			if (latitude == null)
			{
				latitude = getParam("Latitude");
			}
			return resolveData(latitude, resolver);
		}

		public double getLatitude()
		{
			return resolveDouble(getLatitudeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Latitude");
		}

		public LedData getLongitudeData(ValueResolver resolver)
		{
			if (longitude == null)
			{
				// The attribute is read under the name Longtitude, matching the usage example, so
				// markup must use that spelling for the longitude to be found.
				longitude = getParam("Longtitude");
			}
			return resolveData(longitude, resolver);
		}

		public double getLongitude()
		{
			return resolveDouble(getLongitudeData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Longtitude");
		}

		public LedData getDistanceData(ValueResolver resolver)
		{
			if (distance == null)
			{
				distance = getParam("Distance");
			}
			return resolveData(distance, resolver);
		}

		public double getDistance()
		{
			return resolveDouble(getDistanceData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Distance");
		}

		/**
		 * Unlike the attributes, the supplier itself is cached and returned unresolved; a null
		 * lookup is retried on each call.
		 */
		public LedDataSupplier getPolygon()
		{
			if (polygon == null)
			{
				polygon = getStackDefinition("Polygon");
			}
			return polygon;
		}

		public LedData getAnnotationIdData(ValueResolver resolver)
		{
			if (annotationId == null)
			{
				annotationId = getParam("AnnotationId");
			}
			return resolveData(annotationId, resolver);
		}

		public String getAnnotationId()
		{
			return resolveStringValue(getAnnotationIdData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "AnnotationId");
		}

		public LedData getNameData(ValueResolver resolver)
		{
			if (name == null)
			{
				name = getParam("Name");
			}
			return resolveData(name, resolver);
		}

		/**
		 * Reads the Name attribute, which labels the annotation in AddAnnotation.
		 */
		public String getAnnotationName()
		{
			return resolveStringValue(getNameData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Name");
		}

		public LedData getAddressData(ValueResolver resolver)
		{
			if (address == null)
			{
				address = getParam("Address");
			}
			return resolveData(address, resolver);
		}

		public String getAddress()
		{
			return resolveStringValue(getAddressData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Address");
		}

		public LedData getAnimatedData(ValueResolver resolver)
		{
			if (animated == null)
			{
				animated = getParam("Animated");
			}
			return resolveData(animated, resolver);
		}

		/**
		 * With no Animated on the element, the defaults child supplies N.
		 */
		public boolean isAnimated()
		{
			return resolveBoolean(getAnimatedData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "Animated");
		}

		public LedData getShowsUserLocationData(ValueResolver resolver)
		{
			if (showsUserLocation == null)
			{
				showsUserLocation = getParam("ShowsUserLocation");
			}
			return resolveData(showsUserLocation, resolver);
		}

		public boolean isShowsUserLocation()
		{
			return resolveBoolean(getShowsUserLocationData(getRuntime().getContextStack().getResolver()), getRuntime().getContextStack().getResolver(), "ShowsUserLocation");
		}

		@Override
		public Match getMatchFor(String fieldName)
		{
			// Only Polygon is addressable by path; every other field name gets an empty match.
			if ("Polygon".equals(fieldName))
			{
				return new SimpleMatch(getPolygon(), false);
			}
			return SimpleMatch.empty();
		}

		@Override
		public List<Object> getChildren()
		{
			List<Object> list = new ArrayList<Object>();

			// The list holds the polygon supplier only when one is defined, so it has zero or one
			// entry.
			if (this.getPolygon() != null) {
				list.add(this.getPolygon());
			}

			return list;
		}

		@Override
		public LedData doAct()
		{
			String name = getMapViewName();
			String operation = getOperation();
			// The named element must be a BaseMapView.MapViewInstance, since findSource's result
			// is cast directly.
			BaseMapView.MapViewInstance mapView = (BaseMapView.MapViewInstance) findSource(name);

			// Matching ignores case, so center or CENTER also selects this branch; Center reads
			// Distance, Latitude, Longitude and Animated and passes the distance first to
			// setRegion.
			if (operation.equalsIgnoreCase("Center")){
                double distance = getDistance();
                boolean animated = isAnimated();
                mapView.setRegion(distance, getLatitude(), getLongitude(), animated);
            }
            else if (operation.equalsIgnoreCase("AddAnnotation")){
                // AddAnnotation passes id, latitude, longitude, address and name in that order;
                // Animated and Distance are not read here.
                mapView.addAnnotation(getAnnotationId(), getLatitude(), getLongitude(), getAddress(), getAnnotationName());
            }
            else if (operation.equalsIgnoreCase("RemoveAnotation")){
                mapView.setMapType(getAnnotationId());
            }
			else if (operation.equalsIgnoreCase("setShowsUserLocation")) {
				// ShowsUserLocation is resolved as a boolean and handed to the map view's user
				// tracking setting.
				mapView.setUserTracking(isShowsUserLocation());
			}
            else {
                // An unmatched operation is reported on the context stack rather than thrown, and
                // the step still returns empty data.
                this.getRuntime().getContextStack().reportError(String.format("Unknown InflateIGUI operation: %s", operation));
            }
			return LedData.empty();
		}
	}
}
