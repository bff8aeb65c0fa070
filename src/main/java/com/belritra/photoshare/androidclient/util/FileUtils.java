/*
 * Manages the app's picture files. initUtility must run before any other call: it stores the
 * context and builds the folder table that every kindOfAppExtPath index selects from, creating the
 * five picture subfolders. Bitmap loading first reads only the image bounds, derives a sample size
 * from a bound box, decodes, and can then rotate or flip the result by its EXIF orientation. Other
 * helpers save, copy, delete and JPEG-compress files, hash files or bytes with one shared MD5
 * digest, resolve a content uri to a file path, and publish an app image to the system gallery.
 */
package com.belritra.photoshare.androidclient.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * One shared instance, thrown by the bounded getBitmap whenever decodeFile returns null.
	 */
	private static final Exception INVALID_BITMAP_EXCEPTION = new Exception(
			"Bitmap not exist or decoding error.");
	
	/*folder for app files, such as thumbnail, original photo, user avatar*/
	private static String[] appExtFolder;

	/**
	 * Created once in the static block and shared by both getMD5 methods; it stays null if MD5 is
	 * unavailable.
	 */
	private static MessageDigest messagedigest = null;
	/**
	 * Set by initUtility; storeToGallery uses it for the content resolver and the scan broadcast.
	 */
	private static Context context;
	
	/**
	 * The only column read from the media query in getFilePathFromUri.
	 */
	private static final String[] CURSOR_PROJECTION = new String[] {
		MediaStore.Images.Media.DATA
	};

	static {
		try {
			messagedigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			Log.e("init MD5>>>", String.valueOf(e.getMessage()));
		}
	}

	public static void initUtility(Context context) {

		FileUtils.context = context;

		// Indices 0-4 are picture subfolders. Index 5 is the DCIM app folder; the loop below
		// neither creates it nor appends a separator, because its path already ends with one.
		appExtFolder = new String[6];

		String extFolder = 
				context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
				.getPath()
				+ File.separator;

		appExtFolder[0] = extFolder + "thumbnail";
		appExtFolder[1] = extFolder + "userAvatar";
		appExtFolder[2] = extFolder + "previewImage";
		appExtFolder[3] = extFolder + "fullImage";
		appExtFolder[4] = extFolder + "temp";
		appExtFolder[5] = 
				context.getExternalFilesDir(Environment.DIRECTORY_DCIM)
				.getPath()
				+ File.separator;

		File file = null;
		int i = 0;
		// The bound of 5 excludes index 5. Each created path gets a trailing separator so
		// getFullPath can append a bare file name; for example, index 0 becomes
		// '<pictures>/thumbnail/'.
		for (; i < 5; i++) {
			file = new File(appExtFolder[i]);
			if (!file.exists()) {
				file.mkdirs();
			}

			appExtFolder[i] += File.separator;
		}
	}

	/**
	 * Plain concatenation with no check on the index or the name; kindOfAppExtPath must be 0-5,
	 * and initUtility must have run first.
	 */
	public static String getFullPath(String fileName, int kindOfAppExtPath) {
		return appExtFolder[kindOfAppExtPath] + fileName;
	}

	/**
	 * save byte[] to file
	 * @param bytes
	 * @param fileName full path of a file
	 * @param append
	 * @throws Exception
	 */
	public static void saveToFile(byte[] bytes, String fileName,
			boolean append) throws Exception {
		saveToFile(bytes, bytes == null ? 0 : bytes.length, fileName, append);
	}

	public static void saveToFile(byte[] bytes, int length, String fileName,
			boolean append) throws Exception {
		Log.v("save file>>>", fileName);
		// The buffer is sized to length (one byte at least), so the whole array goes out in one write.
		BufferedOutputStream bof = new BufferedOutputStream(
				new FileOutputStream(fileName, append), Math.max(length, 1));
		try {
			bof.write(bytes, 0, length);
			bof.flush();
		} finally {
			bof.close();
		}
	}

	public static Bitmap getBitmap(String fileName) {
		// Decodes at full size, with sample size 1.
		return getBitmap(fileName, 1.0f);
	}

	public static Bitmap getBitmap(String filePath, float sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Rounded to the nearest integer, so 2.4f gives 2 and 2.5f gives 3, and the decoder keeps
		// every second or third pixel along each side.
		options.inSampleSize = Math.round(sampleSize);
		return getBitmap(filePath, options);
	}

	public static Bitmap getBitmap(String fileName, int kindOfAppExtPath) {
		return getBitmap(getFullPath(fileName, kindOfAppExtPath));
	}

	private static Bitmap getBitmap(String filePath, BitmapFactory.Options options) {
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	public static Bitmap getBitmap(String filePath, int boundWidth, int boundHeight)
			throws Exception {
		return getBitmap(filePath, boundWidth, boundHeight, false);
	}
	
	public static Bitmap getBitmap(String filePath, int boundWidth, int boundHeight, boolean orientationCompensation)
			throws Exception {
		// -1 marks an unknown orientation. It is kept when reading EXIF fails and then falls to
		// the default case below, so the bitmap is returned as decoded.
		int deg = -1;
		if (orientationCompensation) {
			try {
				ExifInterface exifInterface = new ExifInterface(filePath);
				deg = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, -1);
				Log.v("exif>>>", "orientation:" + deg);
			} catch (Exception e) {
				Log.w("exif>>>", e);
			}
			
			// Decoding happens before rotation, so for a quarter-turn the stored width must be
			// limited by the height bound and the stored height by the width bound; swapping the
			// bounds keeps the sample size right for the upright image.
			if (deg == ExifInterface.ORIENTATION_ROTATE_90 || deg == ExifInterface.ORIENTATION_ROTATE_270) {
				int temp = boundWidth;
				boundWidth = boundHeight;
				boundHeight = temp;
			}
		}
		
		// First reads only the dimensions, then turns the same options into a real decode with a
		// sample size.
		BitmapFactory.Options options = getBitmapOptions(filePath);
		setCompressedOptions(options, boundWidth, boundHeight);
		
		Bitmap bm = BitmapFactory.decodeFile(filePath, options);
		if (bm == null) {
			throw INVALID_BITMAP_EXCEPTION;
		}
		
		if (orientationCompensation) {
			Matrix m = new Matrix();
            // Each case builds the matrix that turns the stored pixels into the upright image; the
            // mirrored orientations combine a rotation with a horizontal flip.
            switch (deg) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    m.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.setRotate(180);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    m.setRotate(90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    m.setRotate(-90);
                    m.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(-90);
                    break;
                // A normal, undefined or unread orientation needs no transform, so the decoded
                // bitmap is returned unchanged.
                default:
                	return bm;
            }
            
            Bitmap original = bm;
            bm = Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                    original.getHeight(), m, true);
            // The transformed copy replaces the decoded bitmap, and the decoded bitmap's pixel
            // memory is released here.
            original.recycle();
		}

		return bm;

	}

	public static BitmapFactory.Options getBitmapOptions(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth, outHeight and the mime type are filled in; no pixels are allocated, and
		// decodeFile returns null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		return options;
	}
	
	public static Bitmap getBitmap(String fileName, int kindOfAppExtPath,
			int bitmapWidthLimit, int bitmapHeightLimit) throws Exception {
		return getBitmap(getFullPath(fileName, kindOfAppExtPath),
				bitmapWidthLimit, bitmapHeightLimit);
	}

	/**
	 * True only for an existing regular file; a directory with that name gives false.
	 */
	public static boolean fileExist(String fileName) {
		File file = new File(fileName);
		return file.exists() && file.isFile();
	}

	public static boolean fileExist(String fileName, int kindOfAppExtPath) {
		return fileExist(getFullPath(fileName, kindOfAppExtPath));
	}

	public static void delete(String fileName) {
		File file = new File(fileName);
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	}

	public static void moveFile(String oldPath, String newName,
			int kindOfAppExtPath) {
		if (newName == null || oldPath == null) {
			return;
		}
		// A name without a slash is taken as a bare file name inside the chosen app folder; any
		// other value is used as a full path.
		if (!newName.contains("/")) {
			newName = getFullPath(newName, kindOfAppExtPath);
		}

		moveFile(oldPath, newName);
	}

	public static void moveFile(String oldPath, String newPath) {
		try {
			if (oldPath == null || newPath == null) {
				return;
			}
			File oldFile = new File(oldPath);
			if (!oldFile.exists()) {
				return;
			}

			// Copies in 1024-byte chunks, creating or overwriting newPath and leaving oldPath in
			// place; both streams close even when a read or write fails.
			try (InputStream inStream = new FileInputStream(oldPath);
					FileOutputStream fs = new FileOutputStream(newPath)) {
				byte[] buffer = new byte[1024];
				int byteRead;
				while ((byteRead = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteRead);
				}

				fs.flush();
			}
		} catch (Exception e) {
			// Failures go to the debug log and are not rethrown, so the caller cannot tell whether
			// the copy happened.
			DebugUtils.errorToFile("move file>>>", e);
		}
	}
	
	public static void compressFile(String sourceFileName, String destFileName, int boundWidth, int boundHeight) {
		
		if (sourceFileName == null || destFileName == null) {
			return;
		}
		
		try {
			// Decodes with the bound-based sample size but no orientation correction, then
			// re-encodes the result as JPEG at quality 99 into destFileName.
			Bitmap bm = getBitmap(sourceFileName, boundWidth, boundHeight);
			FileOutputStream fos = new FileOutputStream(new File(destFileName));
			try {
				bm.compress(Bitmap.CompressFormat.JPEG, 99, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			DebugUtils.errorToFile("compress bitmap>>>", e);
		}
		
	}

	public static void delete(String fileName, int kindOfAppExtPath) {
		delete(getFullPath(fileName, kindOfAppExtPath));
	}

	public static Uri getFileURI(String fileName) {
		return Uri.fromFile(new File(fileName));
	}

	/**
	 * Set decoding options according to the bound size. The sample size is
	 * the smaller of the width and height ratios, so the decoded image is not
	 * smaller than the bound size. If the bitmap itself is smaller, doesn't
	 * change anything
	 * 
	 * @param options
	 * @param bitmapWidthLimit
	 * @param bitmapHeightLimit
	 */
	private static void setCompressedOptions(BitmapFactory.Options options,
			int bitmapWidthLimit, int bitmapHeightLimit) {
		int tempW = options.outWidth / bitmapWidthLimit;
		int tempH = options.outHeight / bitmapHeightLimit;
		
		// RGB_565 uses two bytes per pixel instead of four, at the cost of alpha and colour depth.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// For example, a 4000x3000 image with a 1000x1000 bound gives ratios 4 and 3, so size is
		// 3. Ratios of 0 or 1, as for an image smaller than the bound, become 1, which means full
		// size.
		int size = (tempW >= tempH ? tempH : tempW);
		if (size < 2) {
			size = 1;
		}
		options.inSampleSize = size;
		// Turns the bounds-only options from getBitmapOptions into options for a real decode.
		options.inJustDecodeBounds = false;
	}

	public static void clearFolder(int kindOfFilePath) {
		File dir = new File(appExtFolder[kindOfFilePath]);
		File[] files = dir.listFiles();
		Log.w("clear folder>>>", "files:" + files.length);
		// Deletes only the folder's direct entries; File.delete fails on a subfolder that is not
		// empty, so such a subfolder stays.
		for (File file : files) {
			file.delete();
		}
	}

	public static String getMD5(String path) {
		String result = null;
		FileInputStream is = null;
		try {
			File file = new File(path);
			is = new FileInputStream(file);
			FileChannel ch = is.getChannel();
			// Maps the whole file read-only and feeds it to the shared digest; digest() below then
			// resets the digest for the next call.
			MappedByteBuffer byteBuffer = ch.map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			messagedigest.update(byteBuffer);
			ch.close();
			is.close();

			// Signum 1 reads the 16 digest bytes as a positive number, which is then written as
			// lowercase hex.
			BigInteger bi = new BigInteger(1, messagedigest.digest());
			result = bi.toString(16);
		} catch (Exception e) {
			// On any failure the error is logged, and null is returned.
			DebugUtils.errorToFile("generate md5>>>", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {

				}
			}
		}
		return result;
	}

	public static String getMD5(byte[] bytes) {
		// digest(bytes) hashes and resets in one step, using the same shared instance as the file
		// variant.
		BigInteger bi = new BigInteger(1, messagedigest.digest(bytes));
		return bi.toString(16);
	}

	public static String generateTempFileName() {
		// The folder comes from ConstantUtils.TEMP_FILE and the name from the current time in
		// milliseconds; the extension is the enum name, so the file ends in '.JPEG'.
		return getFullPath(DateUtils.getCurrentTimeInMillisecend(), ConstantUtils.TEMP_FILE) + "."
				+ Bitmap.CompressFormat.JPEG.toString();
	}

	@SuppressLint("NewApi")
	public static String getFilePathFromUri(Context context, Uri uri) {
		
		Uri queryUri = uri;
		
		String[] selectArgs = null;
		String selection = null;
		
		// Here the uri must be a document uri; an id of the form "prefix:number" has its number
		// matched against the images _ID, and an id without a prefix (a download) gives null.
		if (ConstantUtils.IS_KITKAT_API) {
			String id = DocumentsContract.getDocumentId(uri);
			if (id.indexOf(':') < 0) {
				return null;
			}
			// For an id such as 'image:42', this keeps '42'.
			id = id.split(":")[1];
			
			selectArgs = new String[] { id };
			selection = MediaStore.Images.Media._ID + "=?";
			queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		// Before KitKat the given uri is queried directly with no selection, and its first row is
		// used.
		Cursor cursor = context.getContentResolver().query(queryUri,
				CURSOR_PROJECTION, selection, selectArgs, null);
		String filePath = null;
		if (cursor != null) {
			// An empty result leaves filePath null.
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(cursor
						.getColumnIndex(CURSOR_PROJECTION[0]));
			}
			cursor.close();
		}
		return filePath;
	}

	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String text) {
		try {
			// Honeycomb and later use the content clipboard with a labelled plain-text clip; older
			// versions use the text-only clipboard.
			if (ConstantUtils.IS_HONEYCOMB_API) {
				ClipboardManager clipboard = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Observer-X", text);
				clipboard.setPrimaryClip(clip);
			} else {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
			// Any exception, such as a missing clipboard service, is logged and reported as false.
			return true;
		} catch (Exception e) {
			Log.w(TAG, "e:" + e);
			return false;
		}
	}
	
	public static void storeToGallery(String fileName, int storagePath, String fileKey) {
		storeToGallery(getFullPath(fileName, storagePath), fileKey);
	}
	
	public static void storeToGallery(String fileName, String fileKey) {
		try {
			// Decodes the file at full size and inserts it into the media store, titled with the
			// timestamp of fileKey plus '.jpg'; context must already be set by initUtility.
			MediaStore.Images.Media.insertImage(context.getContentResolver(),
					getBitmap(fileName),
					DateUtils.getTimestamp(fileKey) + ".jpg",
					"Observer-X Shared Image");
			// Also asks the media scanner to index the source file itself.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					FileUtils.getFileURI(fileName)));
		} catch (Exception e) {
			// Failures are only logged.
			Log.w(TAG, "e:" + e);
		}
	}

}
