package com.lanrelia.geoobjectmap;

/**
 * The app's own checked exceptions. Only the member the pin-tap worker needs is here; the whole
 * family comes with the model branch, whose file replaces this one.
 */
public class PostFailures {

    /**
     * The reply carried an error element; errorCode is its error_code.
     */
    public static class GeoObjectException extends Exception {
        public String errorCode;

        public GeoObjectException(String errorCode) {
            super(errorCode);
            this.errorCode = errorCode;
        }
    }
}
