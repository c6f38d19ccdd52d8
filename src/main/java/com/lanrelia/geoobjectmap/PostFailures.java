package com.lanrelia.geoobjectmap;

/**
 * The app's own checked exceptions, one family. The narrower names are subclasses, so an override
 * that throws one of them still fits a method declared with the wider one.
 */
public class PostFailures {

    /**
     * Input the server or a form refused; message is text the user can read.
     */
    public static class InvalidInputException extends Exception {
        public String message;

        public InvalidInputException(String message) {
            super(message);
            this.message = message;
        }
    }

    public static class GeoPostException extends InvalidInputException {
        public GeoPostException(String message) {
            super(message);
        }
    }

    /**
     * The reply carried an error element; errorCode (also read as code) is its error_code.
     */
    public static class ServerErrorException extends Exception {
        public String errorCode;
        public String code;

        public ServerErrorException(String errorCode) {
            super(errorCode);
            this.errorCode = errorCode;
            this.code = errorCode;
        }
    }

    public static class GeoObjectException extends ServerErrorException {
        public GeoObjectException(String errorCode) {
            super(errorCode);
        }
    }

    /**
     * The map shows its "no objects" message for this.
     */
    public static class GeoObjectsNotFoundException extends Exception {
    }

    /**
     * The reply says too_many_geo_objects.
     */
    public static class GeoObjectParseException extends GeoObjectsNotFoundException {
    }

    /**
     * The same request was already sent once from this device.
     */
    public static class AlreadyRequestedException extends Exception {
    }
}
