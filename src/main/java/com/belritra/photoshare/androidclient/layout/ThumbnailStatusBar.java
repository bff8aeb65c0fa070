/*
 * A bar with two count labels, views and thumbs-up, inflated from component_thumbnail_stats. Each
 * label is the second child of the first or second child group, so the layout must keep that
 * nesting.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.photoshare.R;

public class ThumbnailStatusBar extends LinearLayout {

	protected Context context;
	
	protected TextView viewCount;
	
	protected TextView thumbUpCount;

	public ThumbnailStatusBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context);
	}

	protected void inflate(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(getLayoutResource(), this);
		viewCount = (TextView) ((ViewGroup) getChildAt(0)).getChildAt(1); 
		thumbUpCount = (TextView) ((ViewGroup) getChildAt(1)).getChildAt(1); 
	}
	
	protected int getLayoutResource() {
		return R.layout.component_thumbnail_stats;
	}
	
	public void setViewCount(Double count) {
		setCount(viewCount, count);
	} 
	
	public void setThumbUpCount(Double count) {
		setCount(thumbUpCount, count);
	}
	
	protected static void setCount(TextView txtView, Double count) {
		// A null count shows "0", and intValue drops the fraction, so 12.9 shows "12".
		txtView.setText(count == null ? "0" : String.valueOf(count.intValue()));
	}
	
}
