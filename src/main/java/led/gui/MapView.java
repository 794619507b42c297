/*
 * Provides a map element: the factory wraps the data with the defaults gathered by addDefaults and
 * builds an instance whose behaviour comes from GoogleMapView.GoogleMapInstance. The instance
 * resolves no path segments and lists no children.
 */
package led.gui;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import led.core.Instance;
import led.core.InstanceFactory;
import led.core.LedData;
import led.core.ScopedElement;
import led.util.PathResolver;

/**
 * Tells Android Lint not to apply its fragment-constructor check to this class.
 */
@SuppressLint("ValidFragment")
public class MapView extends BaseMapView
{
    @Override
    public Instance instantiate(LedData data, Instance parent)
    {
        List<LedData> defaults = new ArrayList<LedData>();
        this.addDefaults(defaults);
        // Wrapping happens only when addDefaults collected at least one entry.
        LedData data2 = defaults.size() != 0
                ? data.wrapList(defaults) : data;

        ScopedElement view = new MapViewInstance(this, data2, parent);
        view.initialize();
        return view;
    }

    public static class MapViewInstance extends GoogleMapView.GoogleMapInstance
    {
        public MapViewInstance(InstanceFactory factory, LedData ledData,
                                    Instance parent) {
            super(factory, ledData, parent);
        }

        @Override
        public PathResolver.Match getMatchFor(String name) {
            return PathResolver.SimpleMatch.empty();
        }

        @Override
        public List<Object> getChildren() {
            return new ArrayList<Object>();
        }
    }
}
