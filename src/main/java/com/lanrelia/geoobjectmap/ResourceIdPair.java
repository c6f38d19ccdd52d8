/*
 * Two adjacent raw integer resource IDs, 0x7f0e0000 and 0x7f0e0001 in hexadecimal.
 */
package com.lanrelia.geoobjectmap;

public abstract class ResourceIdPair {
    public final static int resIdFirst = 2131623936;
    public final static int resIdSecond = 2131623937;
}
