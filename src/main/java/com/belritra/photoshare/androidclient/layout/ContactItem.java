/*
 * Renders one user row with avatar, name, gender icon, description, photo and image counts, and a
 * button to follow, unfollow or unblock that user. The button label and the action sent are both
 * derived from the user's contactType: B gives unblock, F or S gives unfollow, and anything else
 * gives follow. Pressing the button posts contact/modifyContact.do on a background thread, and
 * isModifying blocks further presses until handleResult or handleError clears it. handleResult
 * writes the new contactType to the local UserRegistry table, notifies the hosting ContactActivity
 * or FindUserActivity, rebinds the locally stored user and refreshes the button.
 */
package com.belritra.photoshare.androidclient.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ContactActivity;
import com.belritra.photoshare.androidclient.activity.FindUserActivity;
import com.belritra.photoshare.androidclient.model.MetaModel;
import com.belritra.photoshare.androidclient.model.User;
import com.belritra.photoshare.androidclient.net.HttpRequestTask;
import com.belritra.photoshare.androidclient.util.BundleUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.DatabaseUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;

import java.util.Map;

@SuppressLint("HandlerLeak")
public class ContactItem extends ListItemView
{
	private static final String TAG = "ContactItem";

	protected static final String MODIFY_CONTACT = "MODIFY_CONTACT";
	private static final int edge = ConstantUtils.getScaledSize(80);
	/**
	 * True while a modify request is in flight; initView, handleResult and handleError each reset
	 * it to false.
	 */
	private boolean isModifying = false;
	private UserAvatarLayout userAvatar;
	private TextView userName;
	private TextView description;
	private TextView photoCount;
	private TextView imageCount;
	private TextView bModifyContact;
	private ImageView userGender;

	public ContactItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ContactItem(Context context)
	{
		this(context, null);
	}

	protected void inflate(Context context)
	{
		super.inflate(context);
		userAvatar = (UserAvatarLayout) findViewById(R.id.userAvatar);
		userName = (TextView) findViewById(R.id.userName);
		description = (TextView) findViewById(R.id.description);
		bModifyContact = (TextView) findViewById(R.id.modifyContact);
		photoCount = (TextView) findViewById(R.id.photoCount);
		imageCount = (TextView) findViewById(R.id.imageCount);
		userGender = (ImageView) findViewById(R.id.userGender);
		userName.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				userAvatar.performClick();
			}
		});
		bModifyContact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops a second tap from sending another request before the first one answers.
				if (!isModifying)
				{
					modifyContact();
					isModifying = true;
				}
			}
		});
	}

	public ListItemView initView(MetaModel meta)
	{
		this.meta = meta;
		// A reused row starts with the button usable, even if a request made for its previous user
		// is still pending.
		isModifying = false;
		User user = (User) meta;
		userAvatar.initView(new UserAvatarLayout.UserAvatarConfig(edge, user));
		userName.setText(user.getUserName());
		// A gender of "1" shows the male icon; any other value, including null, shows the female
		// icon.
		userGender.setImageResource("1".equals(user.getGender()) ? R.drawable.male
				: R.drawable.female);
		description.setText(user.getDescription());
		// Counts are Doubles: null shows "0", otherwise only the integer part is shown, so 12.0
		// becomes "12".
		photoCount.setText(user.getPhotoCount() == null ? "0" : String
				.valueOf(user.getPhotoCount().intValue()));
		imageCount.setText(user.getImageCount() == null ? "0" : String
				.valueOf(user.getImageCount().intValue()));
		setViewByContactType();
		return this;
	}

	@SuppressWarnings("unchecked")
	public void handleResult(Bundle data, String action)
	{
		isModifying = false;
		Map<String, Object> user = (Map<String, Object>) data.get("meta");
		// The new relationship as reported by the server; null or empty means no contact remains.
		String contactType = (String) user.get("contactType");
		// The id of the user currently bound to the row keys both the database update and the
		// activity callbacks below.
		Double userId = meta.getId();
		DatabaseUtils.execute("update UserRegistry set contactType=? where id=?",
				new Object[] { contactType, userId });
		if (context instanceof ContactActivity)
		{
			((ContactActivity) context).updateCacheByFollowStatus(userId);
			// On the contacts screen, a cleared contact type also removes the user from the
			// visible list.
			if (contactType == null || contactType.isEmpty())
			{
				((ContactActivity) context).removeFromContactList(userId);
			}
		}
		else if (context instanceof FindUserActivity)
		{
			((FindUserActivity) context).setContactModified();
		}
		// Rebinds meta to the locally stored user, which is what setViewByContactType reads; if no
		// local user is found, meta becomes null and the button is left as it was.
		meta = User.getLocalUser(userId);
		setViewByContactType();
	}

	public void handleError(Bundle data, String action)
	{
		isModifying = false;
		Log.e(TAG, "modify contact:" + BundleUtils.getErrorText(data));
	}

	private void setViewByContactType()
	{
		if (meta != null)
		{
			// The button is hidden on the current user's own row.
			bModifyContact.setVisibility(meta.getId().equals(
					StatusUtils.getCurrentUser().getId()) ? View.GONE
					: View.VISIBLE);
			setModifyActionText();
		}
	}

	private void modifyContact()
	{
		String contactType = ((User) meta).getContactType();
		String action = "follow";
		// This mapping must stay in step with setModifyActionText so that the action sent matches
		// the label the user tapped.
		if ("B".equals(contactType))
		{
			action = "unblock";
		}
		else if ("F".equals(contactType) || "S".equals(contactType))
		{
			action = "unfollow";
		}
		new Thread(new HttpRequestTask("contact/modifyContact.do", this,
				MODIFY_CONTACT, true, new Object[]
				{ "contactUserId", meta.getId(), "actionType", action }))
				.start();
	}

	private void setModifyActionText()
	{
		String contactType = ((User) meta).getContactType();
		Log.w(TAG, "set contact text>>>id:" + meta.getId() + ",contactType:" + contactType);
		bModifyContact.setText(context.getString("B".equals(contactType) ? R.string.text_unblock
				: "F".equals(contactType) || "S".equals(contactType) ? R.string.text_unfollow
						: R.string.text_follow));
	}

	@Override
	protected int getLayoutResource()
	{
		return R.layout.widget_contact_item;
	}
}
