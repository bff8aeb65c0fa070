/*
 * Renders one image row: a square thumbnail, the upload time, a description with a default
 * fallback, and a status bar with view, thumb-up, thumb-down and comment counts. initView fills
 * all of these from an ImageMeta.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;

public class ImageItem extends ListItemView
{
	/**
	 * Used as both width and height, so the thumbnail is square at 100 scaled.
	 */
	private static final int edge = ConstantUtils.getScaledSize(100);
	private ThumbnailLayout imageHolder;
	private TextView uploadDateTime;
	private TextView description;
	private ImageItemStatusBar statusBar;

	/**
	 * Binds the given meta during construction, through ListItemView's constructor calling
	 * initView.
	 */
	public ImageItem(Context context, MetaModel meta)
	{
		super(context, meta);
	}

	public ImageItem(Context context)
	{
		super(context);
	}

	protected void inflate(Context context)
	{
		super.inflate(context);
		imageHolder = (ThumbnailLayout) findViewById(R.id.imageHolder);
		uploadDateTime = (TextView) findViewById(R.id.uploadDateTime);
		statusBar = (ImageItemStatusBar) findViewById(R.id.imageStat);
		description = (TextView) findViewById(R.id.description);
	}

	public ListItemView initView(MetaModel meta)
	{
		this.meta = meta;
		ImageMeta imageMeta = (ImageMeta) meta;
		imageHolder.initView(new ThumbnailLayout.ThumbnailConfig(edge, edge, imageMeta));
		uploadDateTime.setText(DateUtils.getShortLocalDateTime(imageMeta
				.getCreateDateTime()));
		description.setText(formatDescription(imageMeta.getDescription()));
		statusBar.setViewCount(imageMeta.getViewCount());
		statusBar.setThumbUpCount(imageMeta.getThumbUpCount());
		statusBar.setThumbDownCount(imageMeta.getThumbDownCount());
		statusBar.setCommentCount(imageMeta.getCommentCount());
		return this;
	}

	/**
	 * Null, empty or whitespace-only descriptions show default_image_description; for example "  "
	 * gives the default, while " cat " is kept as given, untrimmed.
	 */
	private String formatDescription(String desc)
	{
		return desc == null || desc.trim().isEmpty() ? context
				.getString(R.string.default_image_description) : desc;
	}

	protected int getLayoutResource()
	{
		return R.layout.widget_image_item;
	}
}
