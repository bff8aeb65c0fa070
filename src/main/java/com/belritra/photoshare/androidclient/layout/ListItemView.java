/*
 * Base for list rows. Each constructor inflates the subclass's layout into this RelativeLayout and
 * stores the context, and subclasses bind a MetaModel through initView. It implements
 * HttpResultCallback with empty handlers, so a row overrides only the callbacks it uses.
 */
package com.belritra.photoshare.androidclient.layout;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;

public abstract class ListItemView extends RelativeLayout implements
		HttpResultCallback
{
	protected MetaModel meta;
	protected Context context;

	public ListItemView(Context context)
	{
		this(context, (AttributeSet) null);
	}

	public abstract ListItemView initView(MetaModel model);

	protected abstract int getLayoutResource();

	public ListItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs, R.attr.listItemViewDefStyle);
		// inflate runs inside the super constructor, before subclass field initializers, so any
		// field an override sets must have no initializer, or it would be reset right after this
		// call.
		inflate(context);
	}

	protected void inflate(Context context)
	{
		this.context = context;
		LayoutInflater.from(context).inflate(getLayoutResource(), this);
	}

	public ListItemView(Context context, MetaModel meta)
	{
		// Because initView runs after inflate, the subclass's child views are already found when
		// it binds.
		this(context);
		this.meta = meta;
		initView(meta);
	}

	@Override
	public void handleResult(Bundle data, String action)
	{
	}

	@Override
	public void handleError(Bundle data, String action)
	{
	}

	@Override
	public void postHandleMessage(String action, Object... arguments)
	{
	}

	@Override
	public void handleProgress(int progress, String action)
	{
	}
}
