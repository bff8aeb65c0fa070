/*
 * Base for the parcelable models, holding an id that subclasses assign directly.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcelable;

public abstract class MetaModel implements Parcelable
{
    protected Double id = null;
    
    public Double getId()
    {
        return this.id;
    }
}
