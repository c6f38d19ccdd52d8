/*
 * Holds a latitude/longitude rectangle taken from a GoogleMap's visible region, and can widen it
 * by a ratio or test whether it strictly encloses another rectangle. updateFromMap reads the
 * corners and then checks the west/east order against the camera target. expandBy refreshes from
 * the map before widening, so any earlier values are replaced. A west value greater than east
 * marks a box that crosses the 180° meridian.
 */
package com.lanrelia.geoobjectmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapBounds
{
    public double north;
    public double south;
    public double west;
    public double east;

    /**
     * When west <= east but the camera target's longitude lies outside that span, the box is
     * treated as wrapping around 180°, and west and east are swapped to mark the crossing.
     */
    private void normalizeLongitude(final GoogleMap map)
    {
        if(!crossesAntimeridian()){
            final CameraPosition camera = map.getCameraPosition();
            final double longitude = camera.target.longitude;
            if(!(longitude >= west && longitude <= east)){
                double temp = west;
                west = east;
                east = temp;
            }
        }
    }

    public void reset()
    {
        north = 0.0;
        south = 0.0;
        west = 0.0;
        east = 0.0;
    }

    /**
     * All four comparisons are strict, so a box equal to this one or sharing an edge with it is
     * not contained. Crossing boxes are compared as plain numbers.
     */
    public boolean contains(final MapBounds other)
    {
        if(north > other.north && south < other.south && west < other.west && east > other.east){
            return true;
        }
        return false;
    }

    public boolean crossesAntimeridian()
    {
        return (west > east);
    }

    public void updateFromMap(final GoogleMap map)
    {
        final LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        north = latLngBounds.northeast.latitude;
        south = latLngBounds.southwest.latitude;
        west = latLngBounds.southwest.longitude;
        east = latLngBounds.northeast.longitude;

        normalizeLongitude(map);
    }

    public void expandBy(final GoogleMap map, final double expandRatio)
    {
        updateFromMap(map);

        final double expandVertical = Math.abs(north - south) * expandRatio;
        final double expandHorizontal;
        if(crossesAntimeridian()){
            // For a crossing box the width is the part east of the meridian plus the part west of
            // it; e.g. west 170, east -170 gives |-180 - (-170)| + 180 - 170 = 10 + 10 = 20
            // degrees.
            expandHorizontal = (Math.abs(-180.0 - east) + 180.0 - west) * expandRatio;
        }
        else{
            expandHorizontal = (east - west) * expandRatio;
        }
        north += expandVertical;
        south -= expandVertical;
        // Results are not clamped, so latitude can pass ±90 and longitude can pass ±180.
        west -= expandHorizontal;
        east += expandHorizontal;
    }
}
