/*
 * Holds a user's profile and builds User objects from maps keyed by column name. Every factory
 * goes through buildUserByMap, whether the map is a local UserRegistry row found by user id, a row
 * found through an image's owner in ImageProfile, or an entry of a list or array the caller
 * supplies. Users also pass between Android components as Parcelables, so writeToParcel and
 * CREATOR must handle the same fields in the same order.
 */
package com.belritra.photoshare.androidclient.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belritra.photoshare.androidclient.util.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class User extends MetaModel {

	private String userName, description, contactType, gender, nationality;
	private Double imageCount, photoCount;
	private Integer updateTimestamp;

	public User(Double id, String userName, String gender, String description,
			String nationality, String contactType, Double photoCount,
			Double imageCount) {
		this.id = id;
		this.userName = userName;
		this.gender = gender;
		this.description = description;
		this.nationality = nationality;
		this.contactType = contactType;
		this.photoCount = photoCount;
		this.imageCount = imageCount;
	}

	public String getGender() {
		return gender;
	}

	public String getDescription() {
		return description;
	}

	public String getNationality() {
		return nationality;
	}

	public String getContactType() {
		return contactType;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * A missing timestamp reads as 0. It is also 0 after a parcel round trip, because
	 * writeToParcel does not write it.
	 */
	public long getUpdateTimestamp() {
		return updateTimestamp == null ? 0 : updateTimestamp;
	}

	public Double getPhotoCount() {
		return photoCount;
	}

	public Double getImageCount() {
		return imageCount;
	}

	/**
	 * Returns the first matching row, or null when the query gives null or no rows. The id is
	 * bound as its String.valueOf text, so 12.0 is sent as "12.0". Nationality is not among the
	 * selected columns, so users built from this row have a null nationality.
	 */
	public static Map<String, Object> getUserFromDatabase(Double userId) {
		List<Map<String, Object>> ret = DatabaseUtils
				.queryForList(
						"select id,gender,description,contactType,userName,updateTimestamp,photoCount,imageCount from UserRegistry where id=?",
						new String[] { String.valueOf(userId) });
		return (ret != null && ret.size() > 0) ? ret.get(0) : null;
	}

	public static User getLocalUser(Double userId) {
		return buildUserByMap(getUserFromDatabase(userId));
	}

	public static User getLocalUserByImageId(Double imageId) {
		return buildUserByMap(getUserFromDatabaseByImageId(imageId));
	}

	/**
	 * The subquery finds the userId of the ImageProfile row with the given id, and the result is
	 * handled as in getUserFromDatabase.
	 */
	private static Map<String, Object> getUserFromDatabaseByImageId(
			Double imageId) {
		List<Map<String, Object>> ret = DatabaseUtils
				.queryForList(
						"select id,gender,description,contactType,userName,updateTimestamp,photoCount,imageCount from UserRegistry where id=(select userId from ImageProfile where id =?) and id is not null ",
						new String[] { String.valueOf(imageId) });
		return (ret != null && ret.size() > 0) ? ret.get(0) : null;
	}

	/**
	 * Returns null for a null map. The id comes from "userId" when that key is set, otherwise from
	 * "id". Ids and counts must already be Double and updateTimestamp an Integer, or the casts
	 * throw ClassCastException.
	 */
	public static User buildUserByMap(Map<String, Object> args) {
		User ret = null;
		if (args != null) {
			ret = new User((Double) (args.get("userId") != null ? args
					.get("userId") : args.get("id")), (String) args
					.get("userName"), (String) args.get("gender"),
					(String) args.get("description"), (String) args
							.get("nationality"), (String) args
							.get("contactType"), (Double) args.get("photoCount"), (Double) args.get("imageCount"));
			ret.updateTimestamp = (Integer) args.get("updateTimestamp");
		}
		return ret;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	/**
	 * A null list gives an empty list. Null maps become null entries, so the result keeps the
	 * input's size and order.
	 */
	public static List<User> parseList(List<Map<String, Object>> list) {
		List<User> ret = new ArrayList<User>();
		if (list != null) {
			int n = list.size();
			for (int i = 0; i < n; i++) {
				ret.add(buildUserByMap(list.get(i)));
			}
			return ret;
		}
		return ret;
	}

	public static List<User> parseArray(Map<String, Object>[] args) {
		List<User> ret = new ArrayList<User>();
		if (args != null) {
			int n = args.length;
			for (int i = 0; i < n; i++) {
				ret.add(buildUserByMap(args[i]));
			}
			return ret;
		}
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(id);
		dest.writeString(userName);
		dest.writeString(gender);
		dest.writeString(description);
		dest.writeString(nationality);
		dest.writeString(contactType);
		// Null counts are written as 0, so they read back as 0.0 rather than null.
		dest.writeDouble(photoCount == null ? 0 : photoCount);
		dest.writeDouble(imageCount == null ? 0 : imageCount);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in.readDouble(), in.readString(), in.readString(),
					in.readString(), in.readString(), in.readString(),
					in.readDouble(), in.readDouble());
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
