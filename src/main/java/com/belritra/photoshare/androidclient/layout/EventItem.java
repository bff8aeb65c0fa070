/*
 * Renders one notification row: the acting user's avatar and name, the event time, a label for the
 * event type and the event text. The user is taken from the local store or, if absent, from a
 * background user/getUserDetail.do request; handleResult caches the returned user and shows it.
 * Every bind also marks the event as consumed in the local UserEvent table, so displaying a row is
 * what counts it as seen.
 */
package com.belritra.photoshare.androidclient.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.EventBrief;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.DateUtils;

import java.util.Map;

public class EventItem extends ListItemView
{
	/**
	 * Square avatar edge, 80 passed through ConstantUtils.getScaledSize.
	 */
	private static final int edge = ConstantUtils.getScaledSize(80);
	private UserAvatarLayout userAvatar;
	private TextView userName;
	private TextView eventDateTime;
	private TextView eventDescription;
	private TextView eventText;

	public EventItem(Context context)
	{
		super(context);
	}

	public EventItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	protected void inflate(Context context)
	{
		super.inflate(context);
		userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		userName = (TextView) findViewById(R.id.userName);
		userName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				userAvatar.performClick();
			}
		});
		eventDateTime = (TextView) findViewById(R.id.eventDateTime);
		eventText = (TextView) findViewById(R.id.eventText);
		eventDescription = (TextView) findViewById(R.id.eventDescription);
	}

	protected int getLayoutResource()
	{
		return R.layout.widget_event_item;
	}

	@SuppressLint("HandlerLeak")
	public ListItemView initView(MetaModel meta)
	{
		this.meta = meta;
		EventBrief event = (EventBrief) meta;
		User user = User.getLocalUser(event.getUserId());
		if (user != null)
		{
			setEventUser(user);
		}
		else
		{
			// While this request runs, the avatar and name keep whatever the row showed before;
			// handleResult applies the returned user without comparing it to the event now bound.
			new Thread(new HttpRequestTask("user/getUserDetail.do", this,
					"LOAD_EVENT_USER", true, new Object[]
					{ "id", event.getUserId() })).start();
		}
		eventDateTime.setText(DateUtils.getShortLocalDateTime(event
				.getEventDateTime()));
		eventDescription.setText(parseEventType(event));
		eventText.setText(formatEventText(event.getEventText()));
		// Runs on each bind, including rebinding the same event, and sets the same value each
		// time.
		DatabaseUtils.execute(
				"update UserEvent set isConsumed = '1' where id=?",
				new Object[] { event.getId() });
		return this;
	}

	public void handleResult(Bundle data, String action)
	{
		Map<String, Object> ret = (Map<String, Object>) data.get("meta");
		CacheUtils.cacheUser(ret);
		setEventUser(User.buildUserByMap(ret));
	}

	private void setEventUser(User user)
	{
		userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(edge, user));
		userName.setText(user.getUserName());
	}

	/**
	 * The types comment, follow, friend, thumbUp and reply map to string resources; any other
	 * type, or null, yields an empty label.
	 */
	private String parseEventType(EventBrief event)
	{
		String ret = "";
		String eventType = event.getEventType();
		if ("comment".equals(eventType))
		{
			ret = context.getString(R.string.event_text_comment);
		}
		else if ("follow".equals(eventType))
		{
			ret = context.getString(R.string.event_text_followed);
		}
		else if ("friend".equals(eventType))
		{
			ret = context.getString(R.string.event_text_friend);
		}
		else if ("thumbUp".equals(eventType))
		{
			ret = context.getString(R.string.event_text_thumbUp);
		}
		else if ("reply".equals(eventType))
		{
			ret = context.getString(R.string.event_text_reply);
		}
		return ret;
	}

	/**
	 * Null event text becomes an empty string; any other text passes through unchanged.
	 */
	private String formatEventText(String eventText)
	{
		String ret = "";
		if (eventText != null)
		{
			ret = eventText;
		}
		return ret;
	}
}
