/*
 * A remote image view for previews. It shows an indicator only when the image is a photo and turns
 * off the base click behaviour by overriding setClickListener with an empty body. initView stores
 * the config and passes it to RemoteImageLayout before toggling the indicator.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.ConstantUtils;

public class PreviewImageLayout extends RemoteImageLayout
{

	private PreviewImageConfig config;
	private ImageView imageType;

	public PreviewImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PreviewImageLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void inflate(Context context)
	{
		super.inflate(context);
		// The indicator is the fourth child of the inflated layout, so this depends on the
		// layout's order.
		imageType = (ImageView) getChildAt(3);
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.layout_preview_image;
	}

	@Override
	protected void setClickListener()
	{
	}

	public PreviewImageLayout initView(PreviewImageConfig newConfig)
	{
		// The stored config is replaced only when it differs; in either case config.meta below is
		// newConfig's or an equal config's.
		if (config == null || !config.equals(newConfig))
		{
			config = newConfig;
		}
		super.initView(newConfig);
		if (config.meta.isPhoto())
		{
			imageType.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the indicator's space, so non-photo previews lay out the same way as
			// photos.
			imageType.setVisibility(View.INVISIBLE);
		}
		return this;
	}

	public static class PreviewImageConfig extends RemoteImageConfig
	{
		/**
		 * Kept typed as ImageMeta so initView can call isPhoto on it.
		 */
		ImageMeta meta;

		public PreviewImageConfig(int width, int height, ImageMeta meta)
		{
			// Defaults to file type PREVIEW_IMAGE and at most 3 retries.
			this(width, height, meta, ConstantUtils.PREVIEW_IMAGE, 3);
		}

		public PreviewImageConfig(int width, int height, ImageMeta meta,
				int fileType, int maxRetryCount)
		{
			super(width, height, meta, fileType, maxRetryCount);
			this.meta = meta;
		}
	}
}
