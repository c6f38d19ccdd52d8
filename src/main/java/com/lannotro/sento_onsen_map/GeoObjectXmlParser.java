/*
 * Turns an XML response into a list of map items. Each geo_object element becomes one SentoInfo
 * filled from its attributes, each picture element is attached to the item read just before it,
 * and an error element aborts the parse with an exception. The caller passes the whole stream and
 * gets the items in document order, and interrupting the reading thread stops the parse.
 * trimSeconds shortens the business-hour attributes while they are copied.
 */
package com.lannotro.sento_onsen_map;

import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;
import com.lanrelia.geoobjectmap.ImageItem;
import com.lanrelia.geoobjectmap.MapItemData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.lanrelia.geoobjectmap.PostFailures.GeoObjectException;
import com.lanrelia.geoobjectmap.PostFailures.GeoObjectParseException;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class GeoObjectXmlParser {

    /**
     * Throws GeoObjectParseException for a too_many_geo_objects error, GeoObjectException carrying
     * the code for any other error element, and InterruptedException when the thread is
     * interrupted. A document with no geo_object elements yields an empty list.
     */
    static List parseGeoObjects(InputStream inputStream) throws GeoObjectException, GeoObjectParseException, InterruptedException, XmlPullParserException {
        List geoObjects = new ArrayList();
        XmlPullParser parser = Xml.newPullParser();
        // The stream is read as UTF-8.
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // Checked once per parser event, so a cancelled load stops within one element.
            // Thread.interrupted also clears the flag.
            if (Thread.interrupted())
                throw new InterruptedException();
            try {
                // Only start tags are acted on; text, end tags and unknown tag names just advance
                // the parser.
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    if ("geo_object".equals(tagName)) {
                        SentoInfo geoInfo = new SentoInfo();
                        // The item's name holds the coordinate id, which the picture branch and
                        // FavoriteGeoObject.matches compare against.
                        geoInfo.name = parser.getAttributeValue(null, "coordinate_id");
                        geoInfo.description = parser.getAttributeValue(null, "name");
                        // A missing lat or lng makes Double.parseDouble throw
                        // NullPointerException, and a non-number throws NumberFormatException.
                        // Neither is caught in this method, so one bad element ends the whole
                        // parse.
                        geoInfo.position = new LatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
                                Double.parseDouble(parser.getAttributeValue(null, "lng")));
                        geoInfo.altitude = Double.parseDouble(parser.getAttributeValue(null, "reputation_avg"));
                        // Integer.parseInt throws NumberFormatException for a missing or
                        // non-integer attribute, so each of these counts and flags must be present
                        // as a plain integer such as "3", or the parse ends.
                        geoInfo.primaryCount = Integer.parseInt(parser.getAttributeValue(null, "reputation_1"));
                        geoInfo.secondaryCount = Integer.parseInt(parser.getAttributeValue(null, "reputation_2"));
                        geoInfo.tertiaryCount = Integer.parseInt(parser.getAttributeValue(null, "reputation_3"));
                        geoInfo.quaternaryCount = Integer.parseInt(parser.getAttributeValue(null, "reputation_4"));
                        geoInfo.quinaryCount = Integer.parseInt(parser.getAttributeValue(null, "reputation_5"));
                        geoInfo.websiteUrl = parser.getAttributeValue(null, "memo");
                        geoInfo.name3 = parser.getAttributeValue(null, "address");
                        geoInfo.name2 = parser.getAttributeValue(null, "phone_number");
                        geoInfo.accessInfo = parser.getAttributeValue(null, "web_page_url");
                        geoInfo.nearestStation = parser.getAttributeValue(null, "web_page_url_by_admin");
                        // Business hours lose their trailing seconds field, and a missing
                        // attribute stays null.
                        geoInfo.openFrom1 = trimSeconds(parser.getAttributeValue(null, "bh1_start"));
                        geoInfo.openTo1 = trimSeconds(parser.getAttributeValue(null, "bh1_end"));
                        geoInfo.openFrom2 = trimSeconds(parser.getAttributeValue(null, "bh2_start"));
                        geoInfo.openTo2 = trimSeconds(parser.getAttributeValue(null, "bh2_end"));
                        // Only the exact string "1" sets the flag; "0", any other text or a
                        // missing attribute gives false.
                        geoInfo.open24Hours = "1".equals(parser.getAttributeValue(null, "is_24_hours"));
                        geoInfo.address = parser.getAttributeValue(null, "holiday");
                        geoInfo.priceAdult = parser.getAttributeValue(null, "price_adult");
                        geoInfo.priceChild = parser.getAttributeValue(null, "price_child");
                        geoInfo.website = parser.getAttributeValue(null, "credit_card");
                        geoInfo.phone = parser.getAttributeValue(null, "web_detail_page_url");
                        geoInfo.bathCount = Integer.parseInt(parser.getAttributeValue(null, "uneditable"));
                        geoInfo.parking = Integer.parseInt(parser.getAttributeValue(null, "parking"));
                        geoInfo.restaurant = Integer.parseInt(parser.getAttributeValue(null, "restaurant"));
                        geoInfo.restingSpace = Integer.parseInt(parser.getAttributeValue(null, "resting_space"));
                        geoInfo.barrierFree = Integer.parseInt(parser.getAttributeValue(null, "barrier_free"));
                        geoInfo.shampooBodysoap = Integer.parseInt(parser.getAttributeValue(null, "shampoo_bodysoap"));
                        geoInfo.yukata = Integer.parseInt(parser.getAttributeValue(null, "yukata"));
                        geoInfo.towel = Integer.parseInt(parser.getAttributeValue(null, "towel"));
                        geoInfo.naturalSpring = Integer.parseInt(parser.getAttributeValue(null, "natural_spring"));
                        geoInfo.kakenagashi = Integer.parseInt(parser.getAttributeValue(null, "kakenagashi"));
                        geoInfo.rotenburo = Integer.parseInt(parser.getAttributeValue(null, "rotenburo"));
                        geoInfo.sauna = Integer.parseInt(parser.getAttributeValue(null, "sauna"));
                        geoInfo.ganbanyoku = Integer.parseInt(parser.getAttributeValue(null, "ganbanyoku"));
                        geoInfo.konyoku = Integer.parseInt(parser.getAttributeValue(null, "konyoku"));
                        geoInfo.massage = Integer.parseInt(parser.getAttributeValue(null, "massage"));
                        geoInfo.esthetic = Integer.parseInt(parser.getAttributeValue(null, "esthetic"));
                        geoInfo.publicBath = Integer.parseInt(parser.getAttributeValue(null, "public_bath"));
                        geoInfo.accommodations = Integer.parseInt(parser.getAttributeValue(null, "accommodations"));
                        geoInfo.tattooFriendly = Integer.parseInt(parser.getAttributeValue(null, "tattoo_friendly"));
                        geoInfo.secretHotSpring = Integer.parseInt(parser.getAttributeValue(null, "secret_hot_spring"));
                        geoInfo.charter = Integer.parseInt(parser.getAttributeValue(null, "charter"));
                        geoInfo.dayTrip = Integer.parseInt(parser.getAttributeValue(null, "day_trip"));
                        geoInfo.coldBath = Integer.parseInt(parser.getAttributeValue(null, "cold_bath"));
                        geoInfo.typeTanjun = Integer.parseInt(parser.getAttributeValue(null, "type_tanjun"));
                        geoInfo.typeNisankatanso = Integer.parseInt(parser.getAttributeValue(null, "type_nisankatanso"));
                        geoInfo.typeTansansuiso = Integer.parseInt(parser.getAttributeValue(null, "type_tansansuiso"));
                        geoInfo.typeEnkabutsu = Integer.parseInt(parser.getAttributeValue(null, "type_enkabutsu"));
                        geoInfo.typeRyusanen = Integer.parseInt(parser.getAttributeValue(null, "type_ryusanen"));
                        geoInfo.typeGantetsu = Integer.parseInt(parser.getAttributeValue(null, "type_gantetsu"));
                        geoInfo.typeGanaluminium = Integer.parseInt(parser.getAttributeValue(null, "type_ganaluminium"));
                        geoInfo.typeGandouTetsu = Integer.parseInt(parser.getAttributeValue(null, "type_gandou_tetsu"));
                        geoInfo.typeIou = Integer.parseInt(parser.getAttributeValue(null, "type_iou"));
                        geoInfo.typeSansei = Integer.parseInt(parser.getAttributeValue(null, "type_sansei"));
                        geoInfo.typeHousyanou = Integer.parseInt(parser.getAttributeValue(null, "type_housyanou"));
                        // These three are copied as raw strings with no format check.
                        geoInfo.category = parser.getAttributeValue(null, "updated_time");
                        geoInfo.subcategory = parser.getAttributeValue(null, "created_time");
                        geoInfo.phoneNumber = parser.getAttributeValue(null, "latest_comment");
                        geoInfo.sortOrder = Integer.parseInt(parser.getAttributeValue(null, "likes_of_geo_object"));
                        // The item is added before any of its picture elements are read, so those
                        // pictures find it as the list's last entry.
                        geoObjects.add(geoInfo);
                    } else if ("picture".equals(tagName)) {
                        // A picture belongs to the geo object parsed just before it
                        try {
                            // imageUrl receives the picture's coordinate id, which is used for the
                            // match below, and thumbnailUrl receives the file name that
                            // FavoriteGeoObject.matches compares.
                            ImageItem photo = new ImageItem();
                            photo.label = parser.getAttributeValue(null, "picture_id");
                            photo.imageUrl = parser.getAttributeValue(null, "coordinate_id");
                            photo.imagePath = parser.getAttributeValue(null, "comment_id");
                            photo.thumbnailUrl = parser.getAttributeValue(null, "picture_file_name");
                            photo.caption = parser.getAttributeValue(null, "picture_date");
                            // A picture that arrives before any geo_object makes get(-1) throw,
                            // and an item with a null name throws on equals. The surrounding catch
                            // swallows both, so the picture is skipped and parsing goes on.
                            MapItemData info = (MapItemData) geoObjects.get(geoObjects.size() - 1);
                            // A picture whose coordinate id differs from the last item's is
                            // dropped. The photo list is created only when the first matching
                            // picture arrives, so an item without pictures keeps photos null.
                            if (info.name.equals(photo.imageUrl)) {
                                if (info.photos == null) {
                                    info.photos = new ArrayList();
                                }
                                info.photos.add(photo);
                            }
                        } catch (Exception e) {
                        }
                    } else if ("error".equals(tagName)) {
                        // An error element stops the parse at once, and the items read so far are
                        // discarded.
                        String errorCode = parser.getAttributeValue(null, "error_code");
                        if ("too_many_geo_objects".equals(errorCode)) {
                            throw new GeoObjectParseException();
                        }
                        throw new GeoObjectException(errorCode);
                    }
                }
                // Attributes belong to the current start tag, so they must be read before this
                // call moves on.
                eventType = parser.next();
            } catch (IOException e) {
                // I/O failures from the stream are rethrown as XmlPullParserException, so callers
                // deal with one parse-failure type plus the error exceptions.
                throw new XmlPullParserException(e.getMessage());
            }
        }
        return geoObjects;
    }

    // Cuts the value at its last colon, e.g. "10:00:00" becomes "10:00"
    public static String trimSeconds(String string) {
        // lastIndexOf finds the final colon, so "10:00" becomes "10". A value with no colon gives
        // -1, and substring then throws StringIndexOutOfBoundsException.
        return string != null ? string.substring(0, string.lastIndexOf(":")) : null;
    }
}
