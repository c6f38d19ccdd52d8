/*
 * Adapts the shared stamp list screen to this app: replies are parsed with GeoObjectXmlParser, and
 * chosen entries open SentoInfoActivity.
 */
package com.lannotro.sento_onsen_map;

import android.content.Intent;

import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.PostFailures;
import com.lanrelia.geoobjectmap.MyStampListActivity;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MySentoStampListActivity extends MyStampListActivity
{
    /**
     * A reply gives an object only when it parses to exactly one item; zero items, several items
     * or a parse failure give null.
     */
    @Override
    protected MapItemData analyzeGeoObjectXML(InputStream inputStream) throws XmlPullParserException, InterruptedException, PostFailures.GeoObjectException
    {
        MapItemData geoObject = null;
        try
        {
            List<MapItemData> geoObjectList = GeoObjectXmlParser.parseGeoObjects(inputStream);
            if (geoObjectList.size() == 1)
                geoObject = geoObjectList.get(0);
        }

        catch(PostFailures.GeoObjectParseException e)
        {}

        return geoObject;
    }

    /**
     * Decides which screen the inherited list opens for a chosen entry.
     */
    @Override
    protected Intent getIntentToShowInfoActivity()
    { return new Intent(this, SentoInfoActivity.class); }
}
