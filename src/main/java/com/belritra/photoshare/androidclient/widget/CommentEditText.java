/*
 * An EditText that starts a reply by writing a reply tag at the head of the text. The tag is a
 * string resource, then the target's user name, then a colon, and it is stripped again when the
 * comment text is read. A watcher drops the reply target and the whole text once the text stops
 * starting with the tag.
 */
package com.belritra.photoshare.androidclient.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.User;

public class CommentEditText extends EditText{
	
	private Double commentUserId = null;
	private String commentUserName = null;
	private String replyPrefix;
	private static final String replySuffix = ":";

	public CommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		replyPrefix = context.getString(R.string.reply_comment);
		
		addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(commentUserId != null){
					String currentText = getText().toString();
					
					//check the current text, if it doesn't contain the tag, clear the current component
					if(!currentText.startsWith(getReplyTag())){
						commentUserId = null;
						commentUserName = null;

						setText("");					
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	private String getReplyTag(){
		String ret = "";
		
		if(commentUserName != null){
			ret = replyPrefix + commentUserName + replySuffix;
		}
		
		return ret;
	}
	
	public void setCommentUser(User user){
		if(user != null){
			this.commentUserId = user.getId();
			this.commentUserName = user.getUserName();
			
			setText(getReplyTag());
		}
	}
	
	public String getCommentText(){
		String ret = getText().toString().trim();
		String reply = getReplyTag();
		
		if(!reply.isEmpty()){
			ret = ret.substring(reply.length()); // pure text
		}
		
		return ret;
	}
	
	public Double getRefUserId(){
		return commentUserId;
	}
}
