/*
 * Exposes the app's single custom permission name as a string constant for code that refers to it.
 */
package com.belritra.photoshare;

public final class Manifest {
    public final static class permission {
        public static final String MAPS_RECEIVE = "com.belritra.photoshare.androidclient.permission.MAPS_RECEIVE";
    }
}
