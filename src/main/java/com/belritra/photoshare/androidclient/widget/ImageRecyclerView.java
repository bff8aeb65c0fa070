/*
 * A RecyclerView of square image thumbnails, each bound into a ThumbnailLayout from a list of
 * ImageMeta. Both constructors attach an ImageRecyclerAdapter without a size, so the side comes
 * from the static edge, which StatusUtils.setScreenWidth sets to a third of the screen width.
 * setData, updateData and clearData forward to that adapter.
 */
package com.belritra.photoshare.androidclient.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.photoshare.androidclient.layout.ThumbnailLayout;
import com.belritra.photoshare.androidclient.model.ImageMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * used for image view in profile / snapshot / user preview
 */
public class ImageRecyclerView extends RecyclerView{

	public static class ImageRecyclerAdapter extends Adapter<ImageRecyclerViewHolder>{
		
		private List<ImageMeta> data = new ArrayList<>();
		
		/**
		 * Thumbnail side for this adapter; 0 uses the shared static edge.
		 */
		private int size;
		
		public ImageRecyclerAdapter(){
		}
		
		public ImageRecyclerAdapter(int size){
			this.size = size;
		}
		
		public void clearData(){
			data = new ArrayList<>();
			
			notifyDataSetChanged();			
		}
		
		/**
		 * Replaces only the first item with a matching id and redraws just that position; an id
		 * not in the list changes nothing.
		 */
		public void updateData(Double id, ImageMeta meta){
			if(id == null || meta == null || data == null){
				return;
			}
			
			int n = data.size();
			
			for(int i=0; i<n; i++){
				if(id.equals(data.get(i).getId())){
					data.set(i, meta);
					
					Log.w("image recycler update>>>", "i:" + i + ",id:" + id);
					
					notifyItemChanged(i);
					break;							
				}
			}
		}

		@Override
		public ImageRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			//create new layout
			Log.i("recycler adapter create>>>", "onCreateViewHolder>>>,parent:" + parent + ",viewType:" + viewType);
			return new ImageRecyclerViewHolder(new ThumbnailLayout(parent.getContext()));
		}
		
		/**
		 * The caller's list becomes the adapter's data, so updateData later writes into that same
		 * list.
		 */
		public void setData(List<ImageMeta> data){
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ImageRecyclerViewHolder holder, int position) {
			//fill data into new layout
			Log.i("recycler adapter bind>>>", "onBindViewHolder>>>,data:" + data.get(position));
			
			// An adapter built with a nonzero size uses it; otherwise it takes the shared edge,
			// e.g. 360 on a 1080-wide screen.
			int side = size == 0 ? edge : size;
			((ThumbnailLayout)holder.itemView)
				.initView(new ThumbnailLayout.ThumbnailConfig(side, side, data.get(position)))
				.setTagResource();
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
		
	}
		
	public static int edge;
	
	public static void setImageSize(int edge){
		ImageRecyclerView.edge = edge;
	}
	
	public ImageRecyclerView(Context context) {
		super(context);
		setHasFixedSize(true);
		setAdapter(new ImageRecyclerAdapter());
	}
	
	public void setData(List<ImageMeta> data){
		Log.w("reycler view>>>", "set data:" + data);
		((ImageRecyclerAdapter)getAdapter()).setData(data);
		// Needs a layout manager to be attached already; each new data set is shown from the first
		// item.
		getLayoutManager().scrollToPosition(0); // back to top
	}
	
	public void updateData(Double id, ImageMeta meta){
		((ImageRecyclerAdapter)getAdapter()).updateData(id, meta);
	}
	
	public void clearData(){
		((ImageRecyclerAdapter)getAdapter()).clearData();
	}

	public ImageRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHasFixedSize(true);
		setAdapter(new ImageRecyclerAdapter());
	}
	
	/**
	 * Its itemView field refers to the same view as the inherited one, and the adapter reaches the
	 * ThumbnailLayout through it.
	 */
	private static class ImageRecyclerViewHolder extends RecyclerView.ViewHolder{
		
		private View itemView;

		public ImageRecyclerViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
		}		
	}

}
