/*
 * Data holder for a map marker: a key, a position built from latitude and longitude, a label and a
 * snippet, plus a marker object attached later through setMarker.
 */
package led.android;

import com.google.android.gms.maps.model.LatLng;

public class MarkerInfo
{

    private String name = null;
    private LatLng position = null;
    private String label = null;
    private String snippet = null;
    /**
     * Null until setMarker is called.
     */
    private com.google.android.gms.maps.model.c marker = null;

    public MarkerInfo(String key, double lat, double lon, String lab, String snip)
    {
        name = key;
        position = new LatLng(lat, lon);
        label = lab;
        snippet = snip;

    }

    public String getLabel()
    {
        return label;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public String getSnippet()
    {
        return snippet;
    }

    public void setMarker(com.google.android.gms.maps.model.c m)
    {
        marker = m;
    }

    public com.google.android.gms.maps.model.c getMarker()
    {
        return marker;
    }
}
