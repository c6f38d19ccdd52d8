package com.lanrelia.geoobjectmap;

import java.util.List;

/**
 * Pairs a MapBounds header with an untyped child list.
 */
public class ItemGroup {
    
    public MapBounds header;
    public List children;
    
    public ItemGroup(MapBounds header, List children) {
        this.header = header;
        this.children = children;
    }

}
