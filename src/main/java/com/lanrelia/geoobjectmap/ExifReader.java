/*
 * Builds a platform ExifInterface from an input stream so the image's EXIF tags can be read.
 */
package com.lanrelia.geoobjectmap;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifReader {
    public static ExifInterface readExif(InputStream input) throws IOException {
        return new ExifInterface(input);
    }
}
