/*
 * Holds user events as value objects built from string-keyed maps and written to a Parcel, and
 * also stores them locally. persistEventList inserts raw event maps into the UserEvent table
 * through DatabaseUtils, and getLatestEventTime reads back the greatest stored eventDateTime.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.util.Log;

import com.belritra.photoshare.androidclient.util.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventBrief extends MetaModel
{
    private Double userId;
    private Double imageId;
    private String eventType;
    private String eventDateTime;
    private String eventText;

    public Double getUserId()
    {
        return this.userId;
    }

    public Double getImageId()
    {
        return this.imageId;
    }

    public String getEventType()
    {
        return this.eventType;
    }

    public String getEventDateTime()
    {
        return this.eventDateTime;
    }

    public String getEventText()
    {
        return this.eventText;
    }

    public EventBrief( Double id, Double userId, Double imageId, String eventType, String eventDateTime,
            String eventText )
    {
        this.id = id;
        this.userId = userId;
        this.imageId = imageId;
        this.eventType = eventType;
        this.eventDateTime = eventDateTime;
        this.eventText = eventText;
    }

    /**
     * A null map gives null rather than an object, so parseList can return null entries. Numeric
     * values must be Doubles or the cast throws.
     */
    private static EventBrief buildEventBriefByMap( Map<String, Object> meta )
    {
        EventBrief ret = null;
        if( meta != null )
        {
            ret = new EventBrief( ( Double ) meta.get( "id" ), ( Double ) meta.get( "userId" ), ( Double ) meta
                    .get( "imageId" ), ( String ) meta.get( "eventType" ),
                    ( String ) meta.get( "eventDateTime" ), ( String ) meta.get( "eventText" ) );
        }
        return ret;
    }

    /**
     * A null list gives an empty list; otherwise there is one entry per map, in list order.
     */
    public static List<EventBrief> parseList( List<Map<String, Object>> list )
    {
        ArrayList<EventBrief> ret = new ArrayList<EventBrief>();
        if( list != null )
        {
            int n = list.size();
            for( int i = 0; i < n; i++ )
            {
                ret.add( EventBrief.buildEventBriefByMap( list.get( i ) ) );
            }
            return ret;
        }
        return ret;
    }

    /**
     * Inserts one row per map, filling seven placeholders from the map in column order, so a
     * missing key supplies null. Any exception for a row, including one from a null map, is logged
     * with that row, and the loop goes on with the next one.
     */
    public static void persistEventList( Map<String, Object>[] list )
    {
        if( list != null )
        {
            Map<String, Object> row = null;

            int n = list.length;
            for( int i = 0; i < n; i++ )
            {
                try
                {
                    row = list[i];
                    DatabaseUtils
                            .execute(
                                    "insert into UserEvent (id, userId, imageId, eventType, eventDateTime, eventText, isConsumed) values (?,?,?,?,?,?,?)",
                                    new Object[] { row.get( "id" ), row.get( "userId" ), row.get( "imageId" ),
                                            row.get( "eventType" ), row.get( "eventDateTime" ), row.get( "eventText" ),
                                            row.get( "isConsumed" ) } );
                }
                catch( Exception e )
                {
                    Log.w( "save event>>>", row + ":" + e );
                }
            }
        }
    }

    /**
     * Sorts the stored text with order by, so the latest time is the greatest string. Returns null
     * when queryForMap yields no row.
     */
    public static String getLatestEventTime()
    {
        String ret = null;
        Map<String, Object> row = DatabaseUtils
                .queryForMap( "select eventDateTime from UserEvent order by eventDateTime desc limit 1" );
        if( row != null )
        {
            ret = ( String ) row.get( "eventDateTime" );
        }
        return ret;
    }

    @Override
    public int describeContents()
    {
        return 0;

    }

    /**
     * writeDouble unboxes, so id, userId and imageId must be non-null. Any reader must follow this
     * field order.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeDouble( this.id );
        dest.writeDouble( this.userId );
        dest.writeDouble( this.imageId );
        dest.writeString( this.eventType );
        dest.writeString( this.eventDateTime );
        dest.writeString( this.eventText );
    }

}
