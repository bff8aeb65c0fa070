/*
 * A list row that inflates the image item layout but binds no data, since initView ignores its
 * model and returns null rather than the row.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.util.AttributeSet;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.MetaModel;

public class ImageMetaItem extends ListItemView
{

	public ImageMetaItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public ListItemView initView(MetaModel model)
	{
		return null;
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.widget_image_item;
	}

}
