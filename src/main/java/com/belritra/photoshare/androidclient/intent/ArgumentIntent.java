/*
 * Builds an Intent aimed at the given component class, with its extras taken from the bundle that
 * BundleUtils.makeBundle builds from the varargs arguments.
 */
package com.belritra.photoshare.androidclient.intent;

import android.content.Context;
import android.content.Intent;

import com.belritra.photoshare.androidclient.util.BundleUtils;

public class ArgumentIntent extends Intent
{
	public ArgumentIntent(Context context, Class<?> clazz, Object... arguments)
	{
		super(context, clazz);
		putExtras(BundleUtils.makeBundle(arguments));
	}
}
