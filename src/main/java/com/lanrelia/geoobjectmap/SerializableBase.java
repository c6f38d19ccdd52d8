/*
 * Abstract Serializable root with a fixed serialVersionUID and a no-argument constructor.
 */
package com.lanrelia.geoobjectmap;

import java.io.Serializable;

public abstract class SerializableBase implements Serializable {

    private static final long serialVersionUID = 2243026709017717891L;

    public SerializableBase() {

    }

}
