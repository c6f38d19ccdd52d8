/*
 * Builds the spring-type search options under the spring_type title as eleven checkable items.
 * Their keys match the type_ attributes that GeoObjectXmlParser reads.
 */
package com.lannotro.sento_onsen_map;

import com.lanrelia.geoobjectmap.CheckableItem;
import com.lanrelia.geoobjectmap.OptionFragment;

import java.util.ArrayList;
import java.util.List;

public class SpringTypeANDSearchFragment extends OptionFragment {

    @Override
    protected String getOptionTitle() {
        return getString(R.string.spring_type);
    }

    @Override
    protected List createItems() {
        // Each item pairs a localized label with a key, and the third constructor argument is null
        // for every entry. Keys are identical to the attribute names parsed in GeoObjectXmlParser,
        // for example type_iou, and the items are added in the same order as those attributes are
        // read.
        List items = new ArrayList();
        items.add(new CheckableItem(getString(R.string.type_tanjun), "type_tanjun", null));
        items.add(new CheckableItem(getString(R.string.type_nisankatanso), "type_nisankatanso", null));
        items.add(new CheckableItem(getString(R.string.type_tansansuiso), "type_tansansuiso", null));
        items.add(new CheckableItem(getString(R.string.type_enkabutsu), "type_enkabutsu", null));
        items.add(new CheckableItem(getString(R.string.type_ryusanen), "type_ryusanen", null));
        items.add(new CheckableItem(getString(R.string.type_gantetsu), "type_gantetsu", null));
        items.add(new CheckableItem(getString(R.string.type_ganaluminium), "type_ganaluminium", null));
        items.add(new CheckableItem(getString(R.string.type_gandou_tetsu), "type_gandou_tetsu", null));
        items.add(new CheckableItem(getString(R.string.type_iou), "type_iou", null));
        items.add(new CheckableItem(getString(R.string.type_sansei), "type_sansei", null));
        items.add(new CheckableItem(getString(R.string.type_housyanou), "type_housyanou", null));
        return items;
    }
}
