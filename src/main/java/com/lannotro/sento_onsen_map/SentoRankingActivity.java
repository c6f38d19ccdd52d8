/*
 * Ranking screen that opens SentoInfoActivity for a chosen item and reads geo object XML through
 * GeoObjectXmlParser, either as a whole list or as a single item.
 */
package com.lannotro.sento_onsen_map;

import android.content.Intent;

import com.lanrelia.geoobjectmap.MapItemData;
import com.lanrelia.geoobjectmap.RankingActivity;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.lanrelia.geoobjectmap.PostFailures.GeoObjectException;
import com.lanrelia.geoobjectmap.PostFailures.GeoObjectParseException;

public class SentoRankingActivity extends RankingActivity {

    @Override
    protected Intent getIntentToShowInfoActivity() {
        return new Intent(this, SentoInfoActivity.class);
    }

    @Override
    protected List<MapItemData> analyzeGeoObjectsXML(InputStream inputStream) throws XmlPullParserException, InterruptedException, GeoObjectException, GeoObjectParseException {
        return GeoObjectXmlParser.parseGeoObjects(inputStream);
    }

    @Override
    protected MapItemData analyzeJustOneGeoObjectXML(InputStream inputStream) throws XmlPullParserException, InterruptedException, GeoObjectException {
        MapItemData info = null;
        try {
            List geoObjects = GeoObjectXmlParser.parseGeoObjects(inputStream);
            if (geoObjects.size()==1) {
                info = (MapItemData) geoObjects.get(0);
            }
        } catch (GeoObjectParseException e) {
            // too many objects: no single result
        }
        return info;
    }
}
