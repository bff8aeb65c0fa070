/*
 * Adds thumb-down and comment counts to the thumbnail status bar; both fields are located by
 * position within the inflated layout.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritra.photoshare.R;

public class ImageItemStatusBar extends ThumbnailStatusBar
{
	protected TextView thumbDownCount;
	protected TextView commentCount;

	public ImageItemStatusBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	protected void inflate(Context context)
	{
		super.inflate(context);
		// Depends on layout order: children 2 and 3 must be groups whose second child is the count
		// TextView, otherwise these casts fail.
		thumbDownCount = (TextView) ((ViewGroup) getChildAt(2)).getChildAt(1);
		commentCount = (TextView) ((ViewGroup) getChildAt(3)).getChildAt(1);
	}

	protected int getLayoutResource()
	{
		return R.layout.component_image_item_stats;
	}

	public void setThumbDownCount(Double count)
	{
		setCount(thumbDownCount, count);
	}

	public void setCommentCount(Double count)
	{
		setCount(commentCount, count);
	}
}
