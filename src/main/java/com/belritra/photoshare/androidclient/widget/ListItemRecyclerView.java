/*
 * A fixed-size RecyclerView with four adapters, one each for contacts, comments, events and image
 * items. Each adapter keeps a typed list, creates the matching item layout per view holder and
 * binds by calling initView with the element at the position. No adapter is attached here, so the
 * caller picks one with setAdapter. setData swaps in the caller's list and redraws everything,
 * while remove and updateData change a single position so RecyclerView can animate just that row.
 */
package com.belritra.photoshare.androidclient.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.photoshare.androidclient.layout.CommentItem;
import com.belritra.photoshare.androidclient.layout.ContactItem;
import com.belritra.photoshare.androidclient.layout.EventItem;
import com.belritra.photoshare.androidclient.layout.ImageItem;
import com.belritra.photoshare.androidclient.model.CommentBrief;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.model.User;

import java.util.ArrayList;
import java.util.List;

public class ListItemRecyclerView extends RecyclerView {
	
	/**
	 * Shared by all four adapters; each adapter casts itemView to the layout class it created.
	 */
	private static class ItemRecyclerViewHolder extends RecyclerView.ViewHolder{
		private View itemView;
		public ItemRecyclerViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
		}
	}
	
	public static class ContactItemRecyclerAdapter extends Adapter<ItemRecyclerViewHolder>{
		
		private List<User> data = new ArrayList<>();

		@Override
		public ItemRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemRecyclerViewHolder(new ContactItem(parent.getContext()));
		}
		
		public void setData(List<User> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		@Override
		public void onBindViewHolder(ItemRecyclerViewHolder holder, int position) {
			((ContactItem)holder.itemView).initView(data.get(position));			
		}
		
		@Override
		public int getItemCount() {
			return data.size();
		}
		
		/**
		 * Removes only the first contact with an equal id; breaking right after the removal avoids
		 * reading past the list, which is now one shorter than n. Notifying the removed index lets
		 * the rows below shift instead of the whole list redrawing.
		 */
		public void remove(Double id){
			if(data == null || id == null){
				return;
			}
			
			int n = data.size();
			
			for(int i=0; i<n; i++){
				User item = data.get(i);
				if(id.equals(item.getId())){
					data.remove(i);					
					notifyItemRemoved(i);
					break;
				}
			}
		}
	}
	
	public static class CommentItemRecyclerAdapter extends Adapter<ItemRecyclerViewHolder>{
		
		private List<CommentBrief> data = new ArrayList<>();

		@Override
		public ItemRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemRecyclerViewHolder(new CommentItem(parent.getContext()));
		}
		
		public void setData(List<CommentBrief> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		@Override
		public void onBindViewHolder(ItemRecyclerViewHolder holder, int position) {
			((CommentItem)holder.itemView).initView(data.get(position));			
		}
		
		@Override
		public int getItemCount() {
			return data.size();
		}
	}
	
	public static class EventItemRecyclerAdapter extends Adapter<ItemRecyclerViewHolder>{
		
		private List<EventBrief> data = new ArrayList<>();

		@Override
		public ItemRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemRecyclerViewHolder(new EventItem(parent.getContext()));
		}
		
		public void setData(List<EventBrief> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		@Override
		public void onBindViewHolder(ItemRecyclerViewHolder holder, int position) {
			((EventItem)holder.itemView).initView(data.get(position));			
		}
		
		@Override
		public int getItemCount() {
			return data.size();
		}
	}
	
	public static class ImageItemRecyclerAdapter extends Adapter<ItemRecyclerViewHolder>{
		
		private List<ImageMeta> data = new ArrayList<>();

		@Override
		public ItemRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemRecyclerViewHolder(new ImageItem(parent.getContext()));
		}
		
		public void setData(List<ImageMeta> data){
			this.data = data;
			notifyDataSetChanged();
		}
		
		@Override
		public void onBindViewHolder(ItemRecyclerViewHolder holder, int position) {
			((ImageItem)holder.itemView).initView(data.get(position));
		}
		
		@Override
		public int getItemCount() {
			return data.size();
		}
		
		/**
		 * First id match is replaced in place and only that row rebinds; a null id or meta, or an
		 * id not present, leaves the list untouched.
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
	}
	
	/**
	 * setHasFixedSize tells RecyclerView that adapter changes do not alter this view's own size,
	 * so item updates can skip a full layout of the view.
	 */
	public ListItemRecyclerView(Context context) {
		super(context);
		setHasFixedSize(true);
	}

	public ListItemRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHasFixedSize(true);
	}

}
