package com.belritra.photoshare.androidclient.util;

import android.util.Log;

import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.LoginUser;
import com.belritra.photoshare.androidclient.model.User;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The two sets mirror the ids in ImageProfile and UserRegistry so each save can choose update or
 * insert without a query. initUtility must run before any other method, or the sets are still
 * null.
 */
public class CacheUtils {
	private static HashSet<Double> imageIds;
	private static HashSet<Double> userIds;
	
	public static void initUtility(){
		imageIds = fillCacheList(DatabaseUtils.queryForList("select distinct(id) as id from ImageProfile"));
		userIds = fillCacheList(DatabaseUtils.queryForList("select distinct(id) as id from UserRegistry"));
	}
	
	private static HashSet<Double> fillCacheList(List<Map<String, Object>> src){
		HashSet<Double> ret;
		if (src!=null) {
			ret = new HashSet<Double>(src.size());
			int n = src.size();
			for(int i=0; i<n; i++){
				Map<String, Object> item = src.get(i);
				// Each row's id must be a Double, or the cast throws ClassCastException.
				ret.add((Double)item.get("id"));
			}
		}else {
			ret = new HashSet<Double>();
		}
		return ret;
	}
	
	/**
	 * check if the given userId has been cached
	 * @param userId
	 * @return true: yes, false: no
	 */
	public static boolean hasCachedUserId(Double userId){
		return userIds.contains(userId);
	}
	
	/**
	 * check if the given photoId has been cached
	 * @param photoId
	 */
	public static boolean hasCachedImageId(Double photoId){
		return imageIds.contains(photoId);
	}
	
	/**
	 * Save or update the user in the database
	 * @param user
	 */
	public static void cacheUser(Map<String, Object> user){
		cacheUser((Double)user.get("id"), 
				(String)user.get("userName"), 
				(String)user.get("gender"), 
				(String)user.get("description"), 
				(String)user.get("nationality"), 
				(String)user.get("contactType"), 
				(Double)user.get("photoCount"), 
				(Double)user.get("imageCount"));
	}
	
	/**
	 * Save or update the user in the database
	 * @param user
	 */
	public static void cacheUser(User user){
		cacheUser(user.getId(), 
				user.getUserName(), 
				user.getGender(), 
				user.getDescription(), 
				user.getNationality(), 
				user.getContactType(), 
				user.getPhotoCount(), 
				user.getImageCount());
	}
	
	private static void cacheUser(Double id, String userName, String gender, String description, String nationality, String contactType, Double photoCount, Double imageCount){
		// The order must match both statements below: id comes last so it binds to "where id=?"
		// and to the last insert column.
		Object[] params = {userName, 
				gender, 
				description, 
				nationality, 
				contactType,
				DateUtils.getCurrentTimestamp(),
				photoCount, 
				imageCount, 
				id};
		Log.i("cache user>>", "id:"+id+",userName:"+userName);
		if(hasCachedUserId(id)){
			DatabaseUtils.execute("Update UserRegistry set userName=?,gender=?,description=?,nationality=?,contactType=?,updateTimestamp=?,photoCount=?,imageCount=? where id=?", params);
		}else{
			// The id is recorded before the insert, so it stays in the set even if the insert
			// fails.
			userIds.add(id);
			DatabaseUtils.execute("insert into UserRegistry (userName,gender,description,nationality,contactType,updateTimestamp,photoCount,imageCount,id) values (?,?,?,?,?,?,?,?,?)", params);
		}
	}
	
	/**
	 * Save or update the image in the database
	 * @param map
	 */
	public static void cacheImage(Map<String, Object> map){
		cacheImage(ImageMeta.buildImageMetaByMap(map));
	}
	
	/**
	 * Save or update the image in the database
	 * @param meta
	 */
	public static void cacheImage(ImageMeta meta){
		Double id = meta.getId();
		Long updateDateTime = DateUtils.getCurrentTimestamp(); //update timestamp
		Log.i("cache image>>", "id:"+id+",userId:"+meta.getUserId());
		// id is last for the same reason as in cacheUser, so one array serves both update and
		// insert.
		Object[] params = {meta.getUserId(),
				meta.getLatitude(),
				meta.getLongitude(),
				meta.getCreateDateTime(),
				meta.getDescription(),
				meta.isPhoto(),
				meta.getDevice(),
				updateDateTime,
				meta.getVisibleTo(),
				meta.getVisibleType(),
				meta.getVisibleDistance(),
				meta.getViewCount(),
				meta.getThumbUpCount(),
				meta.getCommentCount(),
				meta.getThumbDownCount(),
				id};
		if(hasCachedImageId(id)){
			DatabaseUtils.execute("update ImageProfile set userId=?,latitude=?,longitude=?,createDateTime=?,description=?,isPhoto=?,device=?,updateTimestamp=?,visibleTo=?,visibleType=?,visibleDistance=?,viewCount=?,thumbUpCount=?,commentCount=?,thumbDownCount=? where id=?", params);
		}else{
			imageIds.add(id);
			DatabaseUtils.execute("insert into ImageProfile (userId,latitude,longitude,createDateTime,description,isPhoto,device,updateTimestamp,visibleTo,visibleType,visibleDistance,viewCount,thumbUpCount,commentCount,thumbDownCount,id) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params);
		}
	}
	
	/**
	 * Save or update each image of the list; a null list or entry is skipped
	 * @param images
	 */
	public static void cacheImage(List<ImageMeta> images){
		if(images == null){
			return;
		}
		for(ImageMeta meta : images){
			if(meta != null){
				cacheImage(meta);
			}
		}
	}
	
	/**
	 * Remove image from cache by the imageId
	 * @param imageId
	 */
	public static void removeImage(Double imageId){
		// Removed from the set first, so a later cacheImage with this id takes the insert branch.
		imageIds.remove(imageId);
		DatabaseUtils.execute("delete from ImageProfile where id=?", new Object[]{imageId});
	}
	
	public static void cacheLoginUser(LoginUser loginUser){
		Double id = loginUser.getId();
		Object[] params = {loginUser.getEmail(),
				loginUser.getGender(),
				loginUser.getLatestLoginDateTime(),
				id};
		// A result size of 0 means no row yet, so insert; any other count updates. Both statements
		// end in id, so they share one params array.
		DatabaseUtils.conditionalExecute("select * from LoginUser where id=?",
				new String[]{String.valueOf(id)},
				0, 
				"insert into LoginUser (email, gender, loginDateTime, id) values (?,?,?,?)", 
				params,
				"update LoginUser set email=?, gender=?, loginDateTime=? where id=?", 
				params);
		// The login user is also stored in UserRegistry via the User overload.
		cacheUser(loginUser);
	}
	
	public static void removeAllUsers(){
		// Only the in-memory set is cleared; its caller, logoutUser, deletes the UserRegistry rows
		// first, so later saves of those ids take the insert branch.
		userIds = fillCacheList(null);
	}
}
