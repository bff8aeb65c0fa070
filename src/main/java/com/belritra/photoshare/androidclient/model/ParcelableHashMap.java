/*
 * A HashMap that can travel through a Parcel. writeToParcel writes every entry with writeMap, and
 * CREATOR reads them back into a fresh instance, so keys and values must be types a Parcel can
 * write.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelableHashMap<K, V> extends HashMap<K, V> implements Parcelable
{
    private static final long serialVersionUID = -277649305679373795L;
    
    public static final Parcelable.Creator<ParcelableHashMap<?, ?>> CREATOR = new Parcelable.Creator<ParcelableHashMap<?, ?>>()
    {
        
        @Override
        public ParcelableHashMap<?, ?>[] newArray( int size )
        {
            // Java cannot create generic arrays, so a raw array is returned.
            return new ParcelableHashMap[size];
        }

        @Override
        public ParcelableHashMap<?, ?> createFromParcel( Parcel source )
        {
            // readHashMap returns a plain HashMap, so read the entries into a new instance instead
            ParcelableHashMap<Object, Object> map = new ParcelableHashMap<Object, Object>();
            // Uses this class's loader to rebuild any values that need a class loader.
            source.readMap( map, ParcelableHashMap.class.getClassLoader() );
            return map;
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeMap( this );
    }
}
