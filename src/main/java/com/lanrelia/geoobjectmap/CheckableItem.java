package com.lanrelia.geoobjectmap;

import java.io.Serializable;

/**
 * One row of a checkable search list: the label shown, the request field it adds when checked.
 * Serializable because the fragments save their item lists in the instance state.
 */
public class CheckableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String label;
    public String paramName;
    public String detail;
    public boolean checked;

    public CheckableItem(String label, String paramName, String detail) {
        this.label = label;
        this.paramName = paramName;
        this.detail = detail;
    }
}
