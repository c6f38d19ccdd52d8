package com.lanrelia.geoobjectmap;

/**
 * The name some screens use for BaseAdConfig; it adds nothing.
 */
public abstract class AdLoader extends BaseAdConfig
{
}
