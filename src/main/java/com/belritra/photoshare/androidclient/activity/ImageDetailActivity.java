/*
 * Shows one image's detail screen: a preview, the owner, metadata, the comment list and the
 * actions on the image (like, dislike, comment, share, stop sharing, report, delete, edit). Each
 * network action starts an HttpRequestTask on a new thread, tagged with one of the task strings,
 * and handleResult or handleError picks its branch by that tag. Per-action flags block duplicate
 * posts until a result or an error clears them. Changes are passed back to the calling activity
 * through setResult, using extras such as imageModified, shareModified and userModified.
 */
package com.belritra.photoshare.androidclient.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.activity.map.MapActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.layout.PreviewImageLayout;
import com.belritra.photoshare.androidclient.layout.PreviewImageStatusBar;
import com.belritra.photoshare.androidclient.layout.UserAvatarLayout;
import com.belritra.photoshare.androidclient.model.CommentBrief;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.FileUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.CommentEditText;
import com.belritra.photoshare.androidclient.widget.ListItemRecyclerView;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class ImageDetailActivity extends TransitionActivity {

	/**
	 * Task tags are passed to HttpRequestTask and compared in handleResult and handleError, so
	 * each value must stay distinct or two actions would share a branch.
	 */
	private static final String POST_COMMENT = "POST_NEW_COMMENT";
	private static final String LOAD_IMAGE_META = "LOAD_IMAGE_META";
	private static final String LOAD_COMMENT = "LOAD_IMAGE_COMMENTS";
	private static final String DELETE_IMAGE = "DELETE_IMAGE";
	private static final String POST_THUMB_UP = "POST_THUMB_UP";
	private static final String POST_THUMB_DOWN = "POST_THUMB_DOWN";
	private static final String SHARE_IMAGE = "SHARE_IMAGE";
	private static final String STOP_SHARE_IMAGE = "STOP_SHARE_IMAGE";
	private static final String REPORT_IMAGE = "REPORT_IMAGE";

	private static final String TAG = "ImageDetailActivity";
	/**
	 * The server token from a SHARE_IMAGE result is appended after "t=" to build the link the user
	 * can copy.
	 */
	private static final String shareBaseURL = "http://www.photoshare.example:8080/photoShare/image/gsid.do?t=";

	private PreviewImageLayout previewImage;
	private PreviewImageStatusBar statusBar = null;
	
	private View bEdit;
	private TextView updateDateTime, device, description;

	private UserAvatarLayout userAvatar;
	private TextView userName;

	private ListItemRecyclerView commentHolder;
	private CommentEditText commentInput;
	private ListItemRecyclerView.CommentItemRecyclerAdapter recyclerAdapter;

	private View imagePosition;
	private View optionMenuButton;
	private View bShare;
	
	/**
	 * In-flight flags are set just before a request starts and cleared by the matching result or
	 * error branch. loadLocalImageMeta resets all three whenever the screen is reloaded.
	 */
	private boolean isPostingComment = false, isPostingThumbUp, isPostingThumbDown;

	/** data */
	private ImageMeta imageMeta;
	private User imageOwner;

	/**
	 * onActivityResult matches this request code to know that ImageEditActivity returned and the
	 * meta must be reloaded.
	 */
	protected static final int EDIT_META_REQUEST = 1000;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);
		commentInput = (CommentEditText) findViewById(R.id.commentInput);
		previewImage = (PreviewImageLayout) findViewById(R.id.previewImage);
		imagePosition = findViewById(R.id.bImagePosition);
		optionMenuButton = findViewById(R.id.bOptionMenu);
		statusBar = (PreviewImageStatusBar) findViewById(R.id.previewStats);
		commentHolder = (ListItemRecyclerView) findViewById(R.id.commentHolder);
		updateDateTime = (TextView) findViewById(R.id.uploadDateTime);
		description = (TextView) findViewById(R.id.description);

		userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		userName = (TextView) findViewById(R.id.userName);
		// A tap on the name is forwarded to the avatar, so both views run whatever click handling
		// the avatar has.
		userName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				userAvatar.performClick();
			}
		});
		
		device = (TextView) findViewById(R.id.device);
		bEdit = (TextView) findViewById(R.id.bEdit);
		bShare = (TextView) findViewById(R.id.bShare);
		
		commentHolder.setLayoutManager(new LinearLayoutManager(this));
		recyclerAdapter = new ListItemRecyclerView.CommentItemRecyclerAdapter();
		commentHolder.setAdapter(recyclerAdapter);

		Log.w("image detail>>>", "oncreate: extras" + extras);
		setBackButtonListener();
		
		bShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareImage(true);
			}
		});

		// On gaining focus the input grows taller. On losing focus it shrinks and the soft
		// keyboard is hidden from the input's window.
		commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setViewByInputMode(hasFocus);
				if (!hasFocus) {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),0);
				}
			}
		});

		// Moving focus to the preview keeps the comment input unfocused at start, so it begins in
		// its short state.
		previewImage.requestFocus();

		((Button) findViewById(R.id.postComment)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty comment is rejected with a toast. While a post is in flight, a second
				// tap only shows a toast. Otherwise the flag is set and the request also sends
				// refUserId, which replyComment fills in when the user replies to someone.
				String comment = commentInput.getCommentText();
				if (comment.isEmpty()) {
					Toast.makeText(ImageDetailActivity.this, "Cannot post empty comment.", Toast.LENGTH_SHORT).show();
				} else {
					if (isPostingComment) {
						Toast.makeText(ImageDetailActivity.this, R.string.posting_comment, Toast.LENGTH_SHORT).show();
					} else {
						// hide the keyboard after posting a new comment
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(commentInput.getWindowToken(),0);
						isPostingComment = true;
						new Thread(new HttpRequestTask("image/postComment.do", ImageDetailActivity.this, POST_COMMENT, true,
								"imageId", imageMeta.getId(), "commentText", comment, "refUserId",
								commentInput.getRefUserId())).start();
					}
				}
			}
		});
		// The like, dislike and comment icons in the status bar all route to the same actions as
		// the rest of the screen.
		statusBar.setThumbUpListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postThumbUpDownAction(true);
			}
		});
		statusBar.setThumbDownListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postThumbUpDownAction(false);
			}
		});
		statusBar.setCommentListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentInput.requestFocus();
			}
		});
		// Loading runs last, after every view and listener above exists, because it fills those
		// views.
		loadLocalImageMeta();
	}
	
	/**
	 * Both branches read imageMeta's id, so the "imageMeta" extra must be present. If the image id
	 * is cached and a local owner exists, the screen renders from local data and fetches only
	 * comments. Otherwise LOAD_IMAGE_META is requested, and its result handler fills the meta, the
	 * owner and the comments together.
	 */
	private void loadLocalImageMeta(){
		isPostingComment = false;
		isPostingThumbUp = false;
		isPostingThumbDown = false;

		if ((imageMeta = (ImageMeta) extras.get("imageMeta")) != null
				&& CacheUtils.hasCachedImageId(imageMeta.getId())) {
			if ((imageOwner = User.getLocalUserByImageId(imageMeta.getId())) != null) {
				// The extra's meta is replaced by the locally stored copy for the same id before
				// it is shown.
				imageMeta = ImageMeta.getLocalImageMeta(imageMeta.getId());
				addImageMetaToView();
				loadCommentList();
			} else {
				loadImageMeta();
			}
		} else {
			loadImageMeta();
		}
		// The preview and counts are drawn right away on both paths, from whichever meta is
		// current at this point.
		addImagePreviewToView();
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		// Reusing this activity for a new image reruns the whole load, which also resets the
		// posting flags.
		super.onNewIntent(intent);
		Log.w("image detail>>>", "onnewintent: extras" + extras);
		loadLocalImageMeta();
	}

	private void loadImageMeta() {
		new Thread(new HttpRequestTask("image/getImageDetail.do", this, LOAD_IMAGE_META, true,
				"id", imageMeta.getId())).start();
	}

	/** Add the preview image and update the statuses */
	private void addImagePreviewToView() {
		// The preview is 4:3. For example, a screen width of 1080 gives a height of 810.
		int width = StatusUtils.getScreenWidth(), height = (int) (width * 0.75);
		previewImage.initView(new PreviewImageLayout.PreviewImageConfig(width,
				height, imageMeta));
		statusBar.setCounts(imageMeta);
		Log.v("show preview>>>", "image id:" + imageMeta.getId());
	}

	/** Add user information, update date and time, etc. */
	private void addImageMetaToView() {
		// Needs a non-null imageOwner, because the ownership check below reads its id. Both
		// callers set imageOwner first.
		showImageOwner();

		updateDateTime.setText(DateUtils.getShortLocalDateTime(imageMeta
				.getCreateDateTime()));

		String device = imageMeta.getDevice();
		// A blank device falls back to a string resource. Any value containing "Android SDK" is
		// shortened to "sdk".
		if (device == null || device.trim().isEmpty()) {
			device = getString(R.string.default_device);
		} else if (device.contains("Android SDK")) {
			device = "sdk";
		}
		this.device.setText(device);

		String description = imageMeta.getDescription();
		if (description == null || description.trim().isEmpty()) {
			description = getString(R.string.default_image_description);
		}
		this.description.setText(description);

		// The map button appears only when both coordinates exist. It opens MapActivity with the
		// id and coordinates, then plays the back transition.
		if (imageMeta.getLongitude() != null && imageMeta.getLatitude() != null) {
			imagePosition.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new ArgumentIntent(ImageDetailActivity.this,
							MapActivity.getMapActivityClass(),
							"id", imageMeta.getId(),
							"longitude", imageMeta.getLongitude(),
							"latitude", imageMeta.getLatitude())
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					doBackTransition();
				}
			});
			imagePosition.setVisibility(View.VISIBLE);
		} else {
			imagePosition.setVisibility(View.GONE);
		}

		// image owner related layout
		Double userId = imageOwner.getId();
		// A null owner id, or one that differs from the current user, gets the viewer layout: no
		// edit button, and a menu with report and stop share. The owner gets the edit button and a
		// menu with delete and stop share.
		if (userId == null || !userId.equals(StatusUtils.getCurrentUser().getId())) {
			bEdit.setVisibility(View.GONE);
			setOptionMenuListener(optionMenuButton, R.menu.menu_image_detail_viewer, new PopupMenu.OnMenuItemClickListener() {

						// One slot per report reason, indexed by the dialog's which. The size must
						// cover every entry of report_image_reasons.
						private boolean[] reportItemCheck = new boolean[4];
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.mReport:
								// A fresh array on each opening matches the dialog, which starts
								// with nothing checked (null), so earlier picks don't carry over.
								reportItemCheck = new boolean[4];
								new AlertDialog.Builder(ImageDetailActivity.this)
										.setTitle(R.string.menu_report_image)
										.setIcon(R.drawable.report_gray)
										.setMultiChoiceItems(R.array.report_image_reasons, null, new DialogInterface.OnMultiChoiceClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which,boolean isChecked) {
												reportItemCheck[which] = isChecked;
											}
										}).setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														// Checked indexes are joined in order. For example,
														// reasons 0 and 2 give "02". Nothing checked gives
														// an empty string and no request is sent.
														StringBuilder sb = new StringBuilder();
														for (int i = 0, n = reportItemCheck.length; i < n; i++)
															if (reportItemCheck[i])
																sb.append(i);
														String reportItems = sb.toString();
														if (!"".equals(reportItems)) {
															new Thread(new HttpRequestTask("application/reportImage.do", ImageDetailActivity.this,
																			REPORT_IMAGE, true,
																			"imageId", imageMeta.getId(),
																			"reportItems", reportItems)).start();
															Log.i(TAG, "reportItems" + reportItems);
														}
													}
												}).setNegativeButton(R.string.cancel, null)
										.setCancelable(false
										).show();
								return true;
							case R.id.mStopShare:
								shareImage(false);
								return true;
							default: return false;

							}
						}
					});
		} else {
			bEdit.setVisibility(View.VISIBLE);
			bEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Sends the current meta and owner to the editor for a result.
					// onActivityResult then reloads from local storage.
					startActivityForResult(new ArgumentIntent(ImageDetailActivity.this,
									ImageEditActivity.class, "imageMeta", imageMeta,
									"imageOwner", imageOwner)
					.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), EDIT_META_REQUEST);
					ImageDetailActivity.this.overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
				}
			});

			setOptionMenuListener(optionMenuButton,
					R.menu.menu_image_detail_owner,
					new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.mDeleteImage:
								new AlertDialog.Builder(ImageDetailActivity.this)
										.setTitle(R.string.menu_delete_image)
										.setIcon(R.drawable.cross_gray)
										.setMessage(R.string.alert_delete_image)
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														// Deletion starts only after confirmation. The
														// DELETE_IMAGE result clears the cache and closes
														// this screen.
														new Thread(new HttpRequestTask(
																"image/deleteImage.do",
																ImageDetailActivity.this,
																DELETE_IMAGE, true, "id",
																imageMeta.getId())
														).start();
													}
												}).setNegativeButton(R.string.cancel, null)
										.setCancelable(false).show();
								return true;
							case R.id.mStopShare:
								shareImage(false);
								return true;
							default:
								return false;

							}
						}
					});
		}
		
		// Records the view time. The SELECT on VIEWHISTORY chooses between the insert and the
		// update statements, both bound to the same (time, id) args.
		final Double imageId = imageMeta.getId();
		Object[] args = {DateUtils.getCurrentFullTime(), imageId};
		DatabaseUtils.conditionalExecute("SELECT ID FROM VIEWHISTORY WHERE ID = ?", new String[]{imageId+""}, 0, 
				"insert into viewhistory (viewdatetime,id) values (?,?)", args, 
				"update viewhistory set viewdatetime=? where id=?", args);
		Log.w("save view>>>", "list:"+ DatabaseUtils.queryForList("select * from ViewHistory"));
	}
	
	/** Load user avatar information */
	private void showImageOwner(){
		// The guard covers the owner not yet being loaded, for example when called from
		// onActivityResult.
		if (imageOwner != null) {
			userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(ConstantUtils.getScaledSize(48), imageOwner));
			userName.setText(imageOwner.getUserName());
		}
	}

	/** Load comment list from network */
	protected void loadCommentList() {
		new Thread(new HttpRequestTask("image/getComment.do", this,
				LOAD_COMMENT, true, "imageId", imageMeta.getId())).start();
	}

	/**
	 * Set the height of commentInput according to its focus state
	 */
	private void setViewByInputMode(boolean isInputFocused) {
		// Focused input gets height 60 and unfocused gets 30, both passed straight to setHeight.
		commentInput.setHeight(isInputFocused ? 60 : 30);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleResult(Bundle data, final String task) {
		// The id is read up front for the database updates in the count branches.
		Double imageId = imageMeta.getId();

		if (task.equals(LOAD_COMMENT)) {
			recyclerAdapter
					.setData(CommentBrief.parseArray((Map<String, Object>[]) data
							.get("list")));
			// Scrolls to the top after each reload of the list.
			commentHolder.getLayoutManager().scrollToPosition(0);
		} else if (task.equals(POST_COMMENT)) {
			commentInput.setText("");
			// hide the keyboards after posting the new comment
			previewImage.requestFocus();

			// The server returns the new comment count. It updates the status bar, the in-memory
			// meta and the local ImageProfile row, then clears the flag and refetches the list so
			// the new comment shows.
			Double commentCount = (Double) ((Map<String, Object>) data
					.get("meta")).get("commentCount");
			statusBar.setCommentCount(commentCount);
			imageMeta.setCommentCount(commentCount);
			isPostingComment = false;
			DatabaseUtils.execute("update ImageProfile set commentCount=? where id=?", commentCount, imageId);
			setModifiedFlag();
			loadCommentList();
		} else if (task.equals(LOAD_IMAGE_META)) {

			Map<String, Object> meta = (Map<String, Object>) data.get("meta");
			// One map holds both image and owner fields. userId and userDescription are copied
			// into id and description before building the User, which overwrites the image's own
			// keys, so the ImageMeta must be built first.
			imageMeta = ImageMeta.buildImageMetaByMap(meta);
			meta.put("id", meta.get("userId"));
			meta.put("description", meta.get("userDescription"));
			imageOwner = User.buildUserByMap(meta);
			setModifiedFlag();
			addImageMetaToView();
			// The detail response also carries the comment list, so the LOAD_COMMENT branch is
			// reused on the same data.
			handleResult(data, LOAD_COMMENT);
		} else if (task.equals(DELETE_IMAGE)) {
			Log.i("image detail>>>", "delete image id:" + imageMeta.getId());
			// The deleted image leaves the cache, and the caller is told both its list and its
			// share state changed before the screen finishes.
			CacheUtils.removeImage(imageMeta.getId());
			setResult(
					RESULT_OK,
					getResultIntent().putExtra("listModified", true).putExtra(
							"shareModified", true));
			finish();
		} else if (task.equals(POST_THUMB_UP)) {
			// Like and dislike results update only the count shown and stored. The in-memory meta
			// is left as is.
			Double thumbUpCount = (Double) ((Map<String, Object>) data
					.get("meta")).get("thumbUpCount");
			statusBar.setThumbUpCount(thumbUpCount);
			DatabaseUtils.execute("update ImageProfile set thumbUpCount=? where id=?", thumbUpCount, imageId);
			setModifiedFlag();
			isPostingThumbUp = false;
		} else if (task.equals(POST_THUMB_DOWN)) {
			Double thumbDownCount = (Double) ((Map<String, Object>) data
					.get("meta")).get("thumbDownCount");
			statusBar.setThumbDownCount(thumbDownCount);
			DatabaseUtils.execute("update ImageProfile set thumbDownCount=? where id=?", thumbDownCount, imageId);
			setModifiedFlag();
			isPostingThumbDown = false;
		} else if (task.equals(SHARE_IMAGE)) {
			// The preview is saved to the gallery before the share dialog opens.
			FileUtils.storeToGallery(imageMeta.getId().toString(), ConstantUtils.PREVIEW_IMAGE, imageMeta.getCreateDateTime());
			final String url = shareBaseURL
					+ (String) ((Map<String, Object>) data.get("meta"))
							.get("token");
			Log.i(TAG, "share token:" + url);

			new AlertDialog.Builder(this)
					.setTitle(R.string.title_image_shared)
					.setMessage(getString(R.string.message_image_shared))
					.setPositiveButton(R.string.copy_link,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FileUtils.copyToClipboard(ImageDetailActivity.this,	url);
									ImageDetailActivity.this.showProgressBar(getString(R.string.link_copied));
									// Shows "link copied" as a progress message for 500 ms as a
									// short confirmation.
									handler.postDelayed(new Runnable() {
										@Override public void run() {
											hideProgressBar();
										}
									}, 500L);
								}
							})
					.setNegativeButton(R.string.close, null)
					.setCancelable(false).show();

			// Tells the caller the image's share state changed.
			setResult(RESULT_OK, getResultIntent().putExtra("shareModified", true));
		} else if (task.equals(STOP_SHARE_IMAGE)) {
			setResult(RESULT_OK, getResultIntent().putExtra("shareModified", true));
			showProgressBar(getString(R.string.image_sharing_stopped));
			// Stopping a share gives the same brief 500 ms message pattern as copying a link.
			handler.postDelayed(new Runnable() {
				@Override public void run() { hideProgressBar();	}
			}, 500L);
		} else if (task.equals(REPORT_IMAGE)) {
			showProgressBar(getString(R.string.image_reported));
			handler.postDelayed(new Runnable() {
				@Override public void run() {	hideProgressBar();	}
			}, 500L);
		}
	}

	@Override
	public void handleError(Bundle data, String task) {
		Log.e("image detail handler>>>", BundleUtils.getErrorText(data));
		// Clearing the flag on error lets the user retry the post. Share and stop-share errors are
		// only logged.
		if (POST_COMMENT.equals(task)) {
			isPostingComment = false;
		} else if (POST_THUMB_UP.equals(task)) {
			isPostingThumbUp = false;
		} else if (POST_THUMB_DOWN.equals(task)) {
			isPostingThumbDown = false;
		} else if (task.equals(SHARE_IMAGE)) {

		} else if (task.equals(STOP_SHARE_IMAGE)) {

		}

	}

	/**
	 * This method sets the result that the caller activity can use to check if
	 * the current image has been modified.
	 */
	private void setModifiedFlag() {
		// Adds imageModified and the image id to the result intent, so the caller can refresh that
		// one entry.
		setResult(RESULT_OK, getResultIntent().putExtra("imageModified", true)
				.putExtra("id", imageMeta.getId()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After an edit, the locally saved meta is written into extras first, so
		// loadLocalImageMeta picks up the edited copy.
		if(resultCode == RESULT_OK && data != null){
			if(EDIT_META_REQUEST == requestCode){
				Log.w("image detail>>>", "on activity result: extras" + extras);
				extras.putParcelable("imageMeta", ImageMeta.getLocalImageMeta(imageMeta.getId()));
				setModifiedFlag();
				loadLocalImageMeta();
			}

			// userModified may come back from any child activity. The owner view is refreshed only
			// when the current user owns this image, reloading that user locally and passing the
			// flag on to the caller.
			Double currentUserId = StatusUtils.getCurrentUser().getId();
			if (data.getBooleanExtra("userModified", false) // userModified returned
					&& currentUserId != null && currentUserId.equals(imageOwner.getId()) ) { // the current user owns the image
				imageOwner = User.getLocalUser(currentUserId);
				setResult(RESULT_OK, getResultIntent().putExtra("userModified", true));
				showImageOwner();
			}
		}
	}

	/**
	 * post action (like or dislike) of current image
	 * 
	 * @param isThumbUp
	 *            true for like and false for dislike
	 */
	private void postThumbUpDownAction(boolean isThumbUp) {
		// Nothing is sent while the same action is in flight, or when the current user uploaded
		// the image. type is "1" for like and "-1" for dislike.
		if ((isThumbUp ? isPostingThumbUp : isPostingThumbDown)
				|| imageMeta.getUserId()
						.equals(StatusUtils.getCurrentUser().getId())) {
			return;
		}
		if (isThumbUp)
			isPostingThumbUp = true;
		else
			isPostingThumbDown = true;
		new Thread(new HttpRequestTask("image/postThumbUpDown.do", this,
				isThumbUp ? POST_THUMB_UP : POST_THUMB_DOWN, true, "id",
				imageMeta.getId(), "type", isThumbUp ? "1" : "-1")).start();
	}

	/**
	 * reply comment action of current image
	 * 
	 * @param user
	 *            the user
	 */
	public void replyComment(User user) {
		// Sets the reply target that the post handler later sends as refUserId, then focuses the
		// input, which grows it.
		commentInput.setCommentUser(user);
		commentInput.requestFocus();
	}

	/** target action (share or not) of current image */
	private void shareImage(boolean isShare) {
		// Sharing starts at once. Stopping a share asks for confirmation first, and both send the
		// same endpoint with a different mode.
		if (isShare) {
			new Thread(new HttpRequestTask("image/shareImage.do", this,
					SHARE_IMAGE, true, "imageId", imageMeta.getId(), "mode",
					"share")).start();
		} else{
			new AlertDialog.Builder(this)
					.setTitle(R.string.menu_stop_share_image)
					.setIcon(R.drawable.cross_gray)
					.setMessage(R.string.alert_stop_share_image)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new Thread(
											new HttpRequestTask("image/shareImage.do",
													ImageDetailActivity.this,
													STOP_SHARE_IMAGE,
													true,
													"imageId",
													imageMeta.getId(),
													"mode",
													"unshare")).start();
								}
							}).setNegativeButton(R.string.cancel, null)
					.setCancelable(false).show();
		}
	}
}
