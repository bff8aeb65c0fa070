/*
 * A User extended with email, credential and latest login time, parceled as the User fields
 * followed by these three. getLoginUser looks up the local LoginUser table by email and returns a
 * plain User holding just the id and gender.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belritra.photoshare.androidclient.util.DatabaseUtils;

import java.util.List;
import java.util.Map;

public class LoginUser extends User
{
    private String email;
    private String credential;
    private Integer latestLoginDateTime;

    /**
     * Reads the eight User constructor arguments first, which must match the order
     * User.writeToParcel writes them. It then reads email, credential and latestLoginDateTime as
     * written below, and passes updateTimestamp as 0.
     */
    public static final Parcelable.Creator<LoginUser> CREATOR = new Parcelable.Creator<LoginUser>()
    {

        @Override
        public LoginUser[] newArray( int size )
        {
            return new LoginUser[size];
        }

        @Override
        public LoginUser createFromParcel( Parcel source )
        {
            return new LoginUser( source.readDouble(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readDouble(), source.readDouble(),
                    source.readString(), source.readString(), source.readInt(), 0 );
        }
    };

    public String getEmail()
    {
        return this.email;
    }

    public String getCredential()
    {
        return this.credential;
    }

    public void setCredential( String credential )
    {
        this.credential = credential;
    }

    public Integer getLatestLoginDateTime()
    {
        return this.latestLoginDateTime;
    }

    public LoginUser( Double id, String userName, String gender, String description, String nationality,
            String contactType, Double photoCount, Double imageCount, String email, String credential,
            Integer latestLoginDateTime, Integer updateTimestamp )
    {
        super( id, userName, gender, description, nationality, contactType, photoCount, imageCount );
        this.email = email;
        this.credential = credential;
        this.latestLoginDateTime = latestLoginDateTime;
    }

    /**
     * super.writeToParcel must come first so the layout matches CREATOR. writeInt unboxes, so
     * latestLoginDateTime must be non-null.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );
        dest.writeString( this.email );
        dest.writeString( this.credential );
        dest.writeInt( this.latestLoginDateTime );
    }

    /**
     * Returns null when the query gives null, no rows or a null first row. Otherwise it returns a
     * User, not a LoginUser, with empty strings and zero counts for every field except id and
     * gender.
     */
    public static User getLoginUser( String email )
    {
        List<Map<String, Object>> ret = DatabaseUtils.queryForList( "select id, gender from LoginUser where email=?",
                new String[] { email } );
        return ret != null && ret.size() != 0 && ret.get( 0 ) != null ? new User( ( Double ) ret.get( 0 ).get( "id" ),
                "", ( String ) ret.get( 0 ).get( "gender" ), "", "", "", 0D, 0D ) : null;
    }
}
