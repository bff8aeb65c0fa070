/*
 * Holds a latitude and longitude as public doubles and implements Parcelable, so the pair can be
 * put into an Intent or Bundle and rebuilt from it.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A WGS-84 point that can travel in an Intent.
 */
public class LocationModel implements Parcelable
{
    public double latitude;
    public double longitude;

    public static final Parcelable.Creator<LocationModel> CREATOR = new Parcelable.Creator<LocationModel>()
    {

        @Override
        public LocationModel[] newArray( int size )
        {
            return new LocationModel[size];
        }

        @Override
        public LocationModel createFromParcel( Parcel source )
        {
            // Java evaluates arguments left to right, so latitude is read first, matching the
            // order in writeToParcel; changing either order swaps the coordinates.
            return new LocationModel( source.readDouble(), source.readDouble() );
        }
    };

    public LocationModel( double latitude, double longitude )
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeDouble( this.latitude );
        dest.writeDouble( this.longitude );
    }
}
