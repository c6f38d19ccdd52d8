package com.lanrelia.geoobjectmap;

import java.util.List;

/**
 * Pairs a MapBounds with an untyped child list.
 */
public class ItemGroup {
    
    public MapBounds bounds;
    public List children;
    
    public ItemGroup(MapBounds bounds, List children) {
        this.bounds = bounds;
        this.children = children;
    }

}
