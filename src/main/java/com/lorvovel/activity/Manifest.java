package com.lorvovel.activity;

/** Wrapper class that will allow your application to resolve some resources
    in the APK package.
    
    <p>Currently you can still reference the resources directly by using their
    resource id.  Note that this is <strong>highly discouraged</strong> -- if
    you do, your code will break whenever the underlying resources change.  */
public final class Manifest {
    /**
     * The value embeds the application package name, so keep the two in step if the package is
     * renamed.
     */
    public static final class permission {
        /**
         * Allows an application to receive data from Google Maps-based services.
         */
        public static final String MAPS_RECEIVE="com.lorvovel.activity.permission.MAPS_RECEIVE";
    }
}
