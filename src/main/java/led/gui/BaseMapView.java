/*
 * Builds map view elements: instantiate wraps the data with the collected defaults and returns an
 * initialized MapViewInstance. The instance offers no subtrees and no children, and its region,
 * annotation, map type and tracking methods have empty bodies at this level.
 */
package led.gui;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.util.PathResolver.Match;
import led.util.PathResolver.SimpleMatch;

//------------------------------------------------------------------------------
public class BaseMapView extends BaseGUI
{

    //--------------------------------------------------------------------------
    @Override
    public Instance instantiate(LedData data, Instance environment)
    {
        LedData runtimeData;

        List<LedData> d = new ArrayList<LedData>();
        // All defaults come from the BaseGUI chain, since this factory adds none of its own; if
        // that chain adds nothing, the raw data is used.
        addDefaults(d);

        if (d.size() != 0)
            runtimeData = data.wrapList(d);
        else
            runtimeData = data;

        // The instance is initialized before it is returned, as with the other factories.
        MapViewInstance ret = new MapViewInstance(this, runtimeData, environment);
        ret.initialize();
        return ret;
    }

    //--------------------------------------------------------------------------
    public static class MapViewInstance extends BaseGUIInstance
    {

        //----------------------------------------------------------------------
        public MapViewInstance(InstanceFactory blueprint, LedData data, Instance environment)
        {
            super(blueprint, data, environment);
        }

        //----------------------------------------------------------------------
        @Override
        public Match getMatchFor(String subtreeName)
        {
            // Path lookups find nothing below a map view, whatever name is asked for.
            return SimpleMatch.empty();
        }

        //----------------------------------------------------------------------
        @Override
        public List<Object> getChildren()
        {
            // Returns a new empty list on each call, so callers may add to it without affecting
            // the instance.
            List<Object> list = new ArrayList<Object>();
            return list;
        }

        //----------------------------------------------------------------------
        public void setRegion(double lat, double lon, double span, boolean animated)
        {

        }

        //----------------------------------------------------------------------
        public void addAnnotation(String imageName, double latitude, double longitude, String title, String description)
        {

        }

        //----------------------------------------------------------------------
        public void setMapType(String type)
        {

        }

        //----------------------------------------------------------------------
        public void setUserTracking(boolean track)
        {

        }
    }
}
