/*
 * Holds one comment's fields, built either from a string-keyed map or from the six values
 * directly, and flattens them into an Android Parcel. parseArray turns an array of such maps into
 * a list with one entry per map, in array order.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommentBrief extends MetaModel
{
    private Double userId;
    private String commentText;
    private String createDateTime;
    private Double refCommentId;
    private Double refUserId;

    /**
     * This is the only setter, so the id can be assigned after construction while the other fields
     * stay as built.
     */
    public void setId( Double id )
    {
        this.id = id;
    }

    public Double getUserId()
    {
        return this.userId;
    }

    public String getCommentText()
    {
        return this.commentText;
    }

    public String getCreateDateTime()
    {
        return this.createDateTime;
    }

    public Double getRefCommentId()
    {
        return this.refCommentId;
    }

    public Double getRefUserId()
    {
        return this.refUserId;
    }

    /**
     * Each value is cast straight to its field type. A missing key gives a null field, but a
     * numeric value that is not a Double, such as an Integer id, throws ClassCastException.
     */
    public static CommentBrief buildCommentBriefByMap( Map<String, Object> map )
    {
        return new CommentBrief( ( Double ) map.get( "id" ), ( Double ) map.get( "userId" ),
                ( String ) map.get( "commentText" ), ( String ) map.get( "createDateTime" ), ( Double ) map
                        .get( "refCommentId" ), ( Double ) map.get( "refUserId" ) );
    }

    public CommentBrief( Double id, Double userId, String commentText, String createDateTime, Double refCommentId,
            Double refUserId )
    {
        this.id = id;
        this.userId = userId;
        this.commentText = commentText;
        this.createDateTime = createDateTime;
        this.refCommentId = refCommentId;
        this.refUserId = refUserId;
    }

    /**
     * A null array gives an empty list. A null element reaches map.get inside
     * buildCommentBriefByMap and throws there.
     */
    public static List<CommentBrief> parseArray( Map<String, Object>[] args )
    {
        List<CommentBrief> ret = new ArrayList<CommentBrief>();
        if( args != null )
        {
            int n = args.length;
            for( int i = 0; i < n; i++ )
            {
                ret.add( CommentBrief.buildCommentBriefByMap( args[i] ) );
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
     * Fields are written in a fixed order that any reader must follow. writeDouble unboxes each
     * Double, so id, userId, refCommentId and refUserId must be non-null here.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeDouble( this.id );
        dest.writeDouble( this.userId );
        dest.writeString( this.commentText );
        dest.writeString( this.createDateTime );
        dest.writeDouble( this.refCommentId );
        dest.writeDouble( this.refUserId );
    }
}
