/*
 * Renders one comment row: the author's avatar and name, the comment time, and either the plain
 * text or a reply prefix naming the replied-to user. initView fills each part from locally stored
 * users. For any user it cannot find, it starts a background HttpRequestTask with this row as
 * callback and a tag saying which user is being fetched. handleResult later caches the fetched
 * user and fills the matching part only if the row still shows that comment. The reply button
 * appears on other users' comments and hands the author to the hosting ImageDetailActivity.
 */
package com.belritra.photoshare.androidclient.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ImageDetailActivity;
import com.belritra.photoshare.androidclient.model.CommentBrief;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class CommentItem extends ListItemView
{
	/**
	 * Action tags handed to HttpRequestTask; handleResult reads them back from the result bundle's
	 * "action" entry to tell the author fetch from the replied-to fetch.
	 */
	private static final String LOAD_COMMENT_USER = "LOAD_COMMENT_USER";
	private static final String LOAD_REF_USER = "LOAD_REF_USER";

	/**
	 * Square avatar edge, 64 passed through ConstantUtils.getScaledSize, shared by every comment
	 * row.
	 */
	private static final int edge = ConstantUtils.getScaledSize(64);
	private UserAvatarLayout userAvatar;
	private TextView userName;
	private TextView commentText;
	private TextView commentTime;
	private TextView replyComment;

	public CommentItem(Context context)
	{
		super(context);
	}

	protected void inflate(Context context)
	{
		super.inflate(context);
		userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		userName = (TextView) findViewById(R.id.userName);
		// Tapping the name behaves exactly like tapping the avatar.
		userName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				userAvatar.performClick();
			}
		});
		commentText = (TextView) findViewById(R.id.commentText);
		commentTime = (TextView) findViewById(R.id.commentTime);
		replyComment = (TextView) findViewById(R.id.replyComment);
	}

	@SuppressLint("HandlerLeak")
	public ListItemView initView(final MetaModel meta)
	{
		this.meta = meta;
		final CommentBrief comment = (CommentBrief) meta;
		// A local hit fills the author at once; otherwise the author is filled later by
		// handleResult.
		User user = User.getLocalUser(comment.getUserId());
		if (user != null)
		{
			setCommentUser(user);
		}
		else
		{
			// Until the author arrives, a reused row shows no earlier comment's author.
			userName.setText("");
			replyComment.setVisibility(View.GONE);
			new Thread(new HttpRequestTask("user/getUserDetail.do", this,
					LOAD_COMMENT_USER, true, new Object[]
					{ "id", comment.getUserId() })).start();
		}
		commentTime.setText(DateUtils.getShortLocalDateTime(comment
				.getCreateDateTime()));
		// A non-null refUserId marks the comment as a reply, and its text cannot be shown until
		// the replied-to user's name is known, because the prefix needs it.
		Double refUserId = comment.getRefUserId();
		if (refUserId != null)
		{
			User refUser = User.getLocalUser(refUserId);
			if (refUser != null)
			{
				setCommentText(refUser);
			}
			else
			{
				// Cleared so a reused row does not keep the previous comment's text while the
				// replied-to user loads.
				commentText.setText("");
				new Thread(new HttpRequestTask("user/getUserDetail.do", this,
						LOAD_REF_USER, true, new Object[]
						{ "id", refUserId })).start();
			}
		}
		else
		{
			commentText.setText(comment.getCommentText());
		}
		return this;
	}

	private void setCommentUser(final User user)
	{
		userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(edge, user));
		userName.setText(user.getUserName());
		// Own comments get no reply button; this assumes StatusUtils.getCurrentUser() returns a
		// signed-in user, since getId is called on it directly.
		if (StatusUtils.getCurrentUser().getId().equals(user.getId()))
		{
			replyComment.setVisibility(View.GONE);
		}
		else
		{
			replyComment.setVisibility(View.VISIBLE);
			// The listener captures this user and casts the row's context, so a row showing
			// another user's comment must live inside an ImageDetailActivity or the tap throws
			// ClassCastException.
			replyComment.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((ImageDetailActivity) context).replyComment(user);
				}
			});
		}
	}

	/**
	 * Concatenates the reply_comment string, the user name, a colon and the comment text; for user
	 * Ann and text Hi the result is the prefix followed by "Ann:Hi".
	 */
	private void setCommentText(final User user)
	{
		commentText.setText(new StringBuilder()
				.append(context.getString(R.string.reply_comment))
				.append(user.getUserName()).append(":")
				.append(((CommentBrief) meta).getCommentText()).toString());
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.widget_comment_item;
	}

	@Override
	public void handleResult(Bundle data, String action)
	{
		// The fetched user arrives as a map under "meta"; it is cached before being turned into a
		// User, so the cache is updated even when the row has since moved to another comment.
		Map<String, Object> ret = (Map<String, Object>) data.get("meta");
		CacheUtils.cacheUser(ret);
		User user = User.buildUserByMap(ret);
		// Branches on the bundle's "action" entry; anything other than LOAD_COMMENT_USER is
		// treated as the replied-to user. A reply for a comment the row no longer shows (the row
		// was reused) is only cached.
		if (LOAD_COMMENT_USER.equals(data.get("action")))
		{
			if (user.getId().equals(((CommentBrief) meta).getUserId()))
			{
				setCommentUser(user);
			}
		}
		else if (user.getId().equals(((CommentBrief) meta).getRefUserId()))
		{
			setCommentText(user);
		}
	}
}
