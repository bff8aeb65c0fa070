/*
 * A status bar for the image preview that reuses the image item's counts with its own layout. It
 * also lets callers attach click handlers to the thumb-up, thumb-down and comment icons.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.ImageMeta;

public class PreviewImageStatusBar extends ImageItemStatusBar
{

	public PreviewImageStatusBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Each listener goes on the first child of the group at index 1, 2 or 3, so the icons must
	 * keep those positions in the layout.
	 */
	public void setThumbUpListener(View.OnClickListener l)
	{
		((ViewGroup) getChildAt(1)).getChildAt(0).setOnClickListener(l);
	}

	public void setThumbDownListener(View.OnClickListener l)
	{
		((ViewGroup) getChildAt(2)).getChildAt(0).setOnClickListener(l);
	}

	public void setCommentListener(View.OnClickListener l)
	{
		((ViewGroup) getChildAt(3)).getChildAt(0).setOnClickListener(l);
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.component_preview_stats;
	}

	/**
	 * Fills all four counts from one ImageMeta, for example after a vote or comment changes them.
	 */
	public void setCounts(ImageMeta meta)
	{
		setViewCount(meta.getViewCount());
		setThumbUpCount(meta.getThumbUpCount());
		setThumbDownCount(meta.getThumbDownCount());
		setCommentCount(meta.getCommentCount());
	}

}
