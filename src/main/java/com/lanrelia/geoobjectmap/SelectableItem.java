package com.lanrelia.geoobjectmap;

import java.io.Serializable;
import java.util.List;

public class SelectableItem implements Serializable {

    private static final long serialVersionUID = -7956214909590274636L;

    public String name;
    public String detail;
    /**
     * 1 means selected. The three-argument constructor turns any value other than 1 or -1 into 0.
     */
    public int state;

    /**
     * Leaves state at 0.
     */
    public SelectableItem(String name, String value) {
        this.name = name;
        this.detail = value;
    }
    public SelectableItem(String name, String value, int state) {
        this(name, value);
        switch (state) {
            case -1:
                this.state = -1;
                break;
            case 1:
                this.state = 1;
                break;
            default:
                this.state = 0;
        }
    }

    /**
     * Get the comma-separated names of the selected items.
     * @param items List of SelectableItem objects.
     * @return The comma-separated names, or an empty string if the list is null or empty.
     */
    public static String joinSelectedNames(List items) {

        // E.g. names A, B, C with states 1, 0, 1 give "A, C". No items selected also gives "".
        if (items == null || items.isEmpty()) return "";

        StringBuilder builder = new StringBuilder();
        // Unchecked cast: every element must be a SelectableItem.
        for (SelectableItem item : (List<SelectableItem>) items) {
            if (item.state == 1) {
                // Item is checked
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(item.name);
            }
        }
        return builder.toString();
    }

}
