/*
 * Holds one image's metadata, which comes from a string-keyed map, from a row of the local
 * ImageProfile table read through DatabaseUtils, or from a Parcel, and can be written back to a
 * Parcel. getSortImages re-reads a list of images from ImageProfile so the sorting happens in SQL.
 * The coordinate field is filled in by Coordinate.clusterCoordinates, which links each located
 * image to its cluster.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageMeta extends MetaModel
{
    /**
     * False unless set; buildImageMetaByMap sets it only for the string "1".
     */
    private boolean isPhoto = false;
    private Double userId;
    private String description;
    private String createDateTime;
    private Integer updateTimestamp;
    private Double latitude;
    private Double longitude;
    private String device;
    private String visibleTo;
    private String visibleType;
    private Double visibleDistance;
    private Double viewCount;
    private Double thumbUpCount;
    private Double commentCount;
    private Double thumbDownCount;
    /**
     * The cluster this image belongs to, set through setCoordinate during clustering and not
     * written to the Parcel.
     */
    private Coordinate coordinate;

    /**
     * Reads fields in exactly the order writeToParcel writes them. readValue restores the fields
     * written with writeValue, so id, updateTimestamp, latitude, longitude and visibleDistance may
     * come back null, while the readDouble fields cannot; isPhoto is true only for the byte 1.
     */
    public static final Parcelable.Creator<ImageMeta> CREATOR = new Parcelable.Creator<ImageMeta>()
    {
        @Override
        public ImageMeta[] newArray( int size )
        {
            return new ImageMeta[size];
        }

        @Override
        public ImageMeta createFromParcel( Parcel source )
        {
            return new ImageMeta( ( Double ) source.readValue( null ), source.readDouble(), source.readString(),
                    source.readString(), ( Integer ) source.readValue( null ), ( Double ) source.readValue( null ),
                    ( Double ) source.readValue( null ), source.readByte() == 1, source.readString(),
                    source.readString(), source.readString(), ( Double ) source.readValue( null ), source.readDouble(),
                    source.readDouble(), source.readDouble(), source.readDouble(), 0D );
        }
    };

    public ImageMeta( Double id, Double userId, String description, String createDateTime, Integer updateTimestamp,
            Double latitude, Double longitude, boolean isPhoto, String device, String visibleTo, String visibleType,
            Double visibleDistance, Double viewCount, Double thumbUpCount, Double commentCount,
            Double thumbDownCount, Double paidCount )
    {
        this.id = id;
        this.userId = userId;
        this.description = description;
        this.createDateTime = createDateTime;
        this.updateTimestamp = updateTimestamp;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isPhoto = isPhoto;
        this.device = device;
        this.visibleTo = visibleTo;
        this.visibleType = visibleType;
        this.visibleDistance = visibleDistance;
        this.viewCount = viewCount;
        this.thumbUpCount = thumbUpCount;
        this.commentCount = commentCount;
        this.thumbDownCount = thumbDownCount;
    }

    public Double getUserId()
    {
        return this.userId;
    }

    public String getCreateDateTime()
    {
        return this.createDateTime;
    }

    /**
     * An unset updateTimestamp reads as 0.
     */
    public int getUpdateTimestamp()
    {
        return this.updateTimestamp == null ? 0 : this.updateTimestamp;
    }

    public Double getLatitude()
    {
        return this.latitude;
    }

    public Double getLongitude()
    {
        return this.longitude;
    }

    public String getDevice()
    {
        return this.device;
    }

    public boolean isPhoto()
    {
        return this.isPhoto;
    }

    public void setPhoto( boolean isPhoto )
    {
        this.isPhoto = isPhoto;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getVisibleTo()
    {
        return this.visibleTo;
    }

    public String getVisibleType()
    {
        return this.visibleType;
    }

    public Double getVisibleDistance()
    {
        return this.visibleDistance;
    }

    public Double getViewCount()
    {
        return this.viewCount;
    }

    public Double getCommentCount()
    {
        return this.commentCount;
    }

    public Double getThumbUpCount()
    {
        return this.thumbUpCount;
    }

    public Double getThumbDownCount()
    {
        return this.thumbDownCount;
    }

    public Coordinate getCoordinate()
    {
        return this.coordinate;
    }

    /**
     * Called by the Coordinate constructor, and again by clusterCoordinates to point at the
     * surviving cluster.
     */
    public void setCoordinate( Coordinate coordinate )
    {
        this.coordinate = coordinate;
    }

    public void setCommentCount( Double commentCount )
    {
        this.commentCount = commentCount;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public void setLatitude( Double latitude )
    {
        this.latitude = latitude;
    }

    public void setLongitude( Double longitude )
    {
        this.longitude = longitude;
    }

    public void setVisibleTo( String visibleTo )
    {
        this.visibleTo = visibleTo;
    }

    public void setVisibleType( String visibleType )
    {
        this.visibleType = visibleType;
    }

    public void setVisibleDistance( Double visibleDistance )
    {
        this.visibleDistance = visibleDistance;
    }

    /**
     * Builds a new image for the current user: no id or location, empty description, creation time
     * and device, timestamp 0, isPhoto true and zero counts. Visibility is taken from preferences,
     * with fallbacks "P" and "N".
     */
    public ImageMeta()
    {
        this( null, StatusUtils.getCurrentUser().getId(), "", "", 0, null, null, true, "", PreferenceUtils.getString(
                "defaultVisibleTo", "P" ), PreferenceUtils.getString( "defaultVisibleType", "N" ), null, 0D, 0D, 0D,
                0D, 0D );
    }

    /**
     * The id is bound as the text of its Double, for example "42.0" for 42. Only the first
     * matching row is used, and null comes back when the query returns null or no rows.
     */
    private static Map<String, Object> getImageMetaFromDatabase( Double imageId )
    {

        List<Map<String, Object>> ret = DatabaseUtils
                .queryForList(
                        "select id, userId, description, createDateTime, updateTimestamp, latitude, longitude, isPhoto, device, visibleTo, visibleType, visibleDistance, viewCount, thumbUpCount, commentCount, thumbDownCount from ImageProfile where id=? and id is not null",
                        new String[] { String.valueOf( imageId ) } );
        return ret != null && ret.size() > 0 ? ret.get( 0 ) : null;
    }

    /**
     * Returns null when no row matches, since buildImageMetaByMap passes a null map through as
     * null.
     */
    public static ImageMeta getLocalImageMeta( Double imageId )
    {
        return buildImageMetaByMap( getImageMetaFromDatabase( imageId ) );
    }

    /**
     * Casts each value to its field type, so numbers must arrive as Doubles and updateTimestamp as
     * an Integer, or a ClassCastException is thrown; a missing key leaves its field null. isPhoto
     * is true only when the value equals the string "1", so an Integer 1 gives false.
     */
    public static ImageMeta buildImageMetaByMap( Map<String, Object> meta )
    {
        ImageMeta ret = null;
        if( meta != null )
        {
            Log.v( "image meta>>>", "id:" + meta.get( "id" ) + ",latitude:" + meta.get( "latitude" ) + ",longitude:"
                    + meta.get( "longitude" ) );

            ret = new ImageMeta( ( Double ) meta.get( "id" ), ( Double ) meta.get( "userId" ), ( String ) meta
                    .get( "description" ), ( String ) meta.get( "createDateTime" ), ( Integer ) meta
                    .get( "updateTimestamp" ), ( Double ) meta.get( "latitude" ),
                    ( Double ) meta.get( "longitude" ), "1".equals( meta.get( "isPhoto" ) ), ( String ) meta
                            .get( "device" ), ( String ) meta.get( "visibleTo" ), ( String ) meta.get( "visibleType" ),
                    ( Double ) meta.get( "visibleDistance" ), ( Double ) meta.get( "viewCount" ),
                    ( Double ) meta.get( "thumbUpCount" ), ( Double ) meta.get( "commentCount" ), ( Double ) meta
                            .get( "thumbDownCount" ), ( Double ) meta.get( "paidCount" ) );
        }
        return ret;
    }

    /**
     * Re-reads the given images from ImageProfile in the order the SQL sort gives, and returns a
     * null or empty list as the same object. Ids are joined as Double text, as in "in(3.0,7.0".
     * field and order are appended as given, so field must be a column of ImageProfile and order a
     * sort direction such as asc or desc.
     */
    public static List<ImageMeta> getSortImages( List<ImageMeta> metas, String field, String order )
    {
        if( metas != null )
        {
            int n = metas.size();
            if( n != 0 )
            {
                // The first id opens the in-list so that each later id can be prefixed with a
                // comma.
                StringBuilder builder = new StringBuilder(
                        "select id, userId, description, createDateTime, updateTimestamp, latitude, longitude, isPhoto, device, visibleTo, visibleType, visibleDistance, viewCount, thumbUpCount, commentCount, thumbDownCount from ImageProfile where id in("
                                + metas.get( 0 ).getId() );
                int i;
                for( i = 1; i < n; i++ )
                {
                    builder.append( "," ).append( metas.get( i ).getId() );
                }
                builder.append( ") order by " ).append( field ).append( " " ).append( order );
                List<Map<String, Object>> list = DatabaseUtils.queryForList( builder.toString() );
                ArrayList<ImageMeta> ret = new ArrayList<ImageMeta>();
                // One image per row found: an id given twice comes back once, one not in the table
                // not at all.
                for( i = 0; i < list.size(); i++ )
                {
                    ret.add( buildImageMetaByMap( list.get( i ) ) );
                }
                return ret;
            }
        }
        return metas;
    }

    @Override
    public String toString()
    {
        // Leaves out id and coordinate.
        return "ImageMeta [userId=" + userId + ", description=" + description + ", createDateTime=" + createDateTime
                + ", updateTimestamp=" + updateTimestamp + ", latitude=" + latitude + ", longitude=" + longitude
                + ", isPhoto=" + isPhoto + ", device=" + device + ", visibleTo=" + visibleTo + ", visibleType="
                + visibleType + ", visibleDistance=" + visibleDistance + ", viewCount=" + viewCount + ", commentCount="
                + commentCount + ", thumbUpCount=" + thumbUpCount + ", thumbDownCount=" + thumbDownCount + "]";
    }

    /**
     * A null array gives an empty list, and a null element becomes a null entry.
     */
    public static List<ImageMeta> parseArray( Map<String, Object>[] args )
    {
        List<ImageMeta> ret = new ArrayList<ImageMeta>();
        if( args != null )
        {
            int n = args.length;
            for( int i = 0; i < n; i++ )
            {
                ret.add( ImageMeta.buildImageMetaByMap( args[i] ) );
            }
            return ret;
        }
        return ret;
    }

    /**
     * Works like parseArray but for a List: null gives an empty list, and a null map gives a null
     * entry.
     */
    public static List<ImageMeta> parseList( List<Map<String, Object>> list )
    {
        List<ImageMeta> ret = new ArrayList<ImageMeta>();
        if( list != null )
        {
            int n = list.size();
            for( int i = 0; i < n; i++ )
            {
                ret.add( ImageMeta.buildImageMetaByMap( list.get( i ) ) );
            }
            return ret;
        }
        return ret;
    }

    @Override
    public int describeContents()
    {
        return 0;

    }

    /**
     * The order here fixes the order CREATOR reads. Nullable fields go through writeValue, which
     * can carry null. userId and the four counts use writeDouble, which unboxes, so they must be
     * non-null. isPhoto is written as the byte 1 or 0.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeValue( this.id );
        dest.writeDouble( this.userId );
        dest.writeString( this.description );
        dest.writeString( this.createDateTime );
        dest.writeValue( this.updateTimestamp );
        dest.writeValue( this.latitude );
        dest.writeValue( this.longitude );
        dest.writeByte( ( byte ) ( this.isPhoto ? 1 : 0 ) );
        dest.writeString( this.device );
        dest.writeString( this.visibleTo );
        dest.writeString( this.visibleType );
        dest.writeValue( this.visibleDistance );
        dest.writeDouble( this.viewCount );
        dest.writeDouble( this.thumbUpCount );
        dest.writeDouble( this.commentCount );
        dest.writeDouble( this.thumbDownCount );
    }
}
