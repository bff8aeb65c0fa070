/*
 * A settings row that inflates its layout into itself, fills an icon and label from
 * SettingEntryItem XML attributes, and can open another activity when tapped. Subclasses swap the
 * layout through getLayoutResource and the styling through applyAttributes. Both run inside this
 * constructor before any subclass field is assigned, so overrides can rely only on the context set
 * by inflate.
 */
package com.belritra.photoshare.androidclient.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.photoshare.R;

public class SettingEntryItem extends RelativeLayout{
	
	protected Context context;
	
	public SettingEntryItem(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.settingEntryItemDefStyle);
		inflate(context);
		applyAttributes(attrs);
	}

	protected void inflate(Context context){
		this.context = context;
		LayoutInflater.from(context).inflate(getLayoutResource(), this, true);
	}

	/**
	 * Index 0 is the icon (default settings_white), index 1 the label as a string resource or
	 * literal text, and index 2, when true, hides the label holder's second child.
	 */
	protected void applyAttributes(AttributeSet attrs){
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SettingEntryItem);
		((ImageView)getChildAt(0)).setBackgroundResource(array.getResourceId(0, R.drawable.settings_white));
		
		int id = array.getResourceId(1, 0);
		
		String itemText = id > 0 ? getResources().getString(id) : array.getString(1);
		
		ViewGroup holder = (ViewGroup)getChildAt(1);
		((TextView)holder.getChildAt(0)).setText(itemText);
		
		if(array.getBoolean(2, false)){
			holder.getChildAt(1).setVisibility(View.GONE);
		}
		
		array.recycle();
	}
	
	protected int getLayoutResource(){
		return R.layout.widget_setting_entry_item;
	}
	
	/**
	 * The context must be an Activity; the result returns to it under requestCode, with the new
	 * screen sliding in from the right.
	 */
	public void setTargetActivity(final Class<?> clazz, final int requestCode){
		setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				((Activity)context).startActivityForResult(new Intent(context, clazz), requestCode);
				((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
			}
		});
	}
}
