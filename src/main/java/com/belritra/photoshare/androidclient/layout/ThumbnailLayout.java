/*
 * A clickable thumbnail built from an ImageMeta, with its view and thumbs-up counts in a status
 * bar. initView binds the config, lets the superclass load the image, then finds the status bar as
 * the last child and fills or hides it according to the hideStatsBar attribute. The count setters
 * update both the bar and the stored config, so a later rebind with the same config shows the new
 * values. A click opens ImageDetailActivity with the meta.
 */
package com.belritra.photoshare.androidclient.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ImageDetailActivity;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.Coordinate;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

/**
 * 缩略图组件；底层使用了RemoteImageLayout
 * 如果想使用缩略图组件，首先要创建一个对应的配置类{@link ThumbnailConfig}对象
 * 然后调用{@link ThumbnailLayout#initView(ThumbnailConfig)}来绑定并显示此缩略图
 * 
 */
public class ThumbnailLayout extends PreviewImageLayout {

	private ThumbnailConfig config;
	
	private ThumbnailStatusBar statusBar;
	
	/**
	 * Read from the hideStatsBar attribute, default false; when true the status bar is hidden on
	 * every initView.
	 */
	private boolean hideStatsBar = false;
	
	/**
	 * fileType THUMBNAIL and maxRetry 1 give a thumbnail exactly one download attempt.
	 */
	public static class ThumbnailConfig extends PreviewImageConfig {
		
		Double viewCount;
		Double thumbUpCount;
		
		public ThumbnailConfig(int width, int height, ImageMeta meta) {
			super(width, height, meta, ConstantUtils.THUMBNAIL, 1);
			viewCount = meta.getViewCount();
			thumbUpCount = meta.getThumbUpCount();
		}
		
	}
	
	public ThumbnailLayout(Context context) {
		// The cast picks the AttributeSet constructor rather than the ThumbnailConfig one.
		this(context, (AttributeSet) null);
	}
	
	public ThumbnailLayout(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.thumbnailLayoutDefStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, 
			new int[]{R.attr.hideStatsBar});
		hideStatsBar = ta.getBoolean(0, false);
		ta.recycle();
	}
	
	/**
	 * Builds the view and binds it in one step, so the image load starts during construction.
	 */
	public ThumbnailLayout(Context context, ThumbnailConfig config) {
		this(context);
		
		initView(config);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.layout_thumbnail;
	}
	
	public ThumbnailLayout initView(ThumbnailConfig config) {
		// An equal config keeps the stored instance; otherwise the new one replaces it.
		if(this.config == null || !this.config.equals(config)) {
			this.config = config;
		}
		super.initView(this.config);
		// The status bar must be the last child of layout_thumbnail.
		statusBar = (ThumbnailStatusBar) getChildAt(getChildCount() - 1);
		if(hideStatsBar) {
			statusBar.setVisibility(GONE);
		} else {
			setViewCount(this.config.viewCount);
			setThumbUpCount(this.config.thumbUpCount);
			statusBar.setVisibility(VISIBLE);
		}
		return this;
	}
	
	public void setTagResource() {
		Coordinate coordinate = config.meta.getCoordinate();
		if(coordinate != null) {
			// The tag image is taken as child index 4, so the layout must keep it there.
			ImageView tagImage = (ImageView) this.getChildAt(4);
			int tagResource = coordinate.getTagResource();
			if(tagResource != -1) {
				tagImage.setImageResource(tagResource);
			}
			// A tag resource of -1 means no tag, and INVISIBLE keeps its space in the layout; a
			// null coordinate leaves the tag untouched.
			tagImage.setVisibility(tagResource != -1 ? VISIBLE : INVISIBLE);
		}
	}
	
	@Override
	protected void setClickListener() {
		
		// The context must be an Activity, since it is cast to start the detail screen for a
		// result.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				((Activity) context).startActivityForResult(new ArgumentIntent(
						context, ImageDetailActivity.class, "imageMeta", config.meta)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), ConstantUtils.IMAGE_DETAIL_ACTIVITY);
				
				((Activity) context).overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
				
			}
		});
	}
	
	public void setViewCount(Double count) {
		statusBar.setViewCount(count);
		if(config != null) {
			config.viewCount = count;
		}
	}
	
	public void setThumbUpCount(Double count) {
		statusBar.setThumbUpCount(count);
		if(config != null) {
			config.thumbUpCount = count;
		}
	}
	
}
