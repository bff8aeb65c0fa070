/*
 * Builds a list row from a layout of icon, text and trailing arrow, then fills it from XML
 * attributes. The constructor runs inflate before applyAttributes because that step writes into
 * the child views and the context that inflate stores. Subclasses swap the layout through
 * getLayoutResource, which is called from this constructor before their own fields are set.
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

public class EntryItem extends RelativeLayout {

    /**
     * getResourceId returns this when the attribute is absent or is not a resource reference.
     */
    private static final int INVALID_RES_ID = -1;

    private View entryIcon;

    private TextView entryText;

    private View rightArrow;

    protected Context context;

    public EntryItem(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.entryItemDefStyle);
        inflate(context);
        applyAttributes(attrs);
    }

    /**
     * Child 0 of the layout must be the icon and child 1 a ViewGroup with the text at 0 and the
     * arrow at 1. Any other shape throws a ClassCastException or NullPointerException here.
     */
    protected void inflate(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(getLayoutResource(), this, true);
        entryIcon = this.getChildAt(0);
        ViewGroup holder = (ViewGroup) this.getChildAt(1);
        entryText = (TextView) holder.getChildAt(0);
        rightArrow = holder.getChildAt(1);
    }

    protected void applyAttributes(AttributeSet attrs) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EntryItem);
        setIcon(array.getResourceId(0, INVALID_RES_ID));
        int resourceId = array.getResourceId(1, INVALID_RES_ID);
        // A string resource is resolved, a literal is used as it is, and an absent attribute gives
        // null.
        String itemText = resourceId != INVALID_RES_ID ? getResources().getString(resourceId) : array.getString(1);
        setText(itemText);
        if (array.getBoolean(2, false)) {
            rightArrow.setVisibility(View.GONE);
        }
        // Index 3 may be a color resource or a literal color; with neither, the background stays
        // unchanged.
        resourceId = array.getResourceId(3, INVALID_RES_ID);
        if (resourceId != INVALID_RES_ID) {
            setIconBackgroundColor(getResources().getColor(resourceId));
        } else {
            resourceId = array.getColor(3, INVALID_RES_ID);
            if (resourceId != INVALID_RES_ID) {
                setIconBackgroundColor(resourceId);
            }
        }
        // Recycle only after the last read from the array.
        array.recycle();
    }

    protected int getLayoutResource() {
        return R.layout.widget_entry_item;
    }

    /**
     * On click, the stored context is cast to Activity, so it must be one; the result returns to
     * that activity with requestCode.
     */
    public void setTargetActivity(final Class<?> clazz, final int requestCode) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(new Intent(context, clazz), requestCode);
            }
        });
    }

    /**
     * -1 hides the icon rather than clearing it. An ImageView gets the image, and any other view
     * gets it as its background.
     */
    public EntryItem setIcon(int resId) {
        if (resId != INVALID_RES_ID) {
            if (entryIcon instanceof ImageView) {
                ((ImageView) entryIcon).setImageResource(resId);
            } else {
                entryIcon.setBackgroundResource(resId);
            }
        } else {
            entryIcon.setVisibility(View.GONE);
        }
        return this;
    }

    public EntryItem setIconBackgroundColor(int color) {
        entryIcon.setBackgroundColor(color);
        return this;
    }

    public EntryItem setText(String text) {
        entryText.setText(text);
        return this;
    }
}
