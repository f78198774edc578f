/*
 * Binds saved Contact favourites to rows that show a name, an avatar and presence details taken
 * from a separate PresenceBean list. For each row, getView looks up the contact's presence by
 * matching its contact id against each bean's jid, ignoring case. A match drives the presence text
 * and icon, and then either the location or, when there is no location, the status text as a mood
 * line. With no match, a freshly built unavailable presence is shown instead. The avatar is a
 * letter drawable, replaced through the image loader when the contact has an IMP id.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

public class FavoriteListAdapter extends BaseAdapter {

	private Context context;
	private List<Contact> objects;
	private LayoutInflater inflater;
	/**
	 * Shared across getView calls and reassigned on every call, so it only ever refers to the row
	 * currently being bound.
	 */
	private ViewHolder viewHolder;
	private DrawableGenerator drawableGenerator;
	/**
	 * Presence entries searched linearly by getUserPresence; null or empty means every row shows
	 * as unavailable.
	 */
	private ArrayList<PresenceBean> users;

	public FavoriteListAdapter(final Context context,
                               List<Contact> objects, ArrayList<PresenceBean> users) {
		super();
		this.context = context;
		this.objects = objects;
		this.users = users;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawableGenerator = new DrawableGenerator(context);
	}

	@Override
	public int getCount() {
		int retVal = 0;
		if (objects != null)
			retVal = objects.size();
		return retVal;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this assumes the list is non-null and the position is in range.
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a row is first inflated and cached in a ViewHolder
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.favorite_list_item, null,
					false);
			viewHolder = new ViewHolder();
			viewHolder.setFullName((TextView) convertView
					.findViewById(R.id.full_name));
			viewHolder.setLocation((TextView) convertView
					.findViewById(R.id.location));
			viewHolder.setPresence((TextView) convertView
					.findViewById(R.id.presence));

			viewHolder.setPresenceIcon(convertView
					.findViewById(R.id.presence_icon));
			viewHolder.setMood((TextView) convertView
					.findViewById(R.id.mood));
			viewHolder
					.setProfileImage((ImageView) convertView
							.findViewById(R.id.userPhoto));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Contact info = objects.get(position);
		String location = null;

		// The id must be non-empty before the lookup, since getUserPresence calls equalsIgnoreCase
		// on it; the lookup then runs a second time on the next line to fetch the bean.
		if (!TextUtils.isEmpty(info.getContactId()) && getUserPresence(info.getContactId()) != null) {

			PresenceBean presenceBean = getUserPresence(info
					.getContactId());
			viewHolder.getPresence().setVisibility(View.VISIBLE);

			PresenceManager.getInstance().displayPresenceText(
					viewHolder.getPresence(), presenceBean);

			PresenceManager.getInstance().drawPresenceDrawable(
					viewHolder.getPresenceIcon(), presenceBean, 1);

			// Location takes priority: when it is non-empty the mood line is hidden, and the
			// status is only shown when there is no location.
			location = PresenceManager.getInstance().getLocationText(
					presenceBean);
			if (!TextUtils.isEmpty(location)) {
				viewHolder.getLocation().setVisibility(View.VISIBLE);
				viewHolder.getLocation().setText(location);
				viewHolder.getMood().setVisibility(View.GONE);

			} else {
				viewHolder.getLocation().setVisibility(View.GONE);
				if (!TextUtils.isEmpty(presenceBean.getStatus())) {
					viewHolder.getMood().setVisibility(View.VISIBLE);
					// The status is parsed as HTML, turned back into plain text to drop markup and
					// entities, and then passed through EmojiHandler.convert.
					viewHolder.getMood().setText(
							EmojiHandler.convert(Html
									.fromHtml(presenceBean.getStatus())
									.toString()));
				} else {
					viewHolder.getMood().setVisibility(View.GONE);

				}
			}

		} else {

			// Without matching presence, a bean is built from the unavailable presence string so
			// the text and icon render the same way as for real presence.
			viewHolder.getLocation().setVisibility(View.GONE);

            PresenceManager.getInstance();
            String presenceString = PresenceManager.getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);

            PresenceBean presenceBean = new PresenceBean(presenceString);

			PresenceManager.getInstance().displayPresenceText(
					viewHolder.getPresence(), presenceBean);

			PresenceManager.getInstance().drawPresenceDrawable(
					viewHolder.getPresenceIcon(), presenceBean, 1);

			viewHolder.getMood().setVisibility(View.GONE);

		}

		viewHolder.getFullName().setText(Utils.getDisplayName(info));
		// The same initials feed both the immediate placeholder and the drawable handed to the
		// image loader.
		String displayLetter = Utils.getUserFirstLetters(info);

		// The letter avatar is set right away so a recycled row does not keep the previous
		// contact's image.
		viewHolder.getProfileImage().setImageDrawable(
				drawableGenerator.getRoundWithBorder(context.getResources()
								.getDimensionPixelSize(R.dimen.FixedLargeStyle),
						displayLetter, 0, 1));

		String imageUri = info.getImpId();

		TextDrawable drawable = drawableGenerator
				.getRoundWithBorder(
						context.getResources().getDimensionPixelSize(
								R.dimen.FixedLargeStyle), displayLetter, 0, 1);

		// Only the IMP id is used as the image key here; without one the letter drawable stays.
		if (imageUri != null) {
			ImageLoadManager.getInstance(context).loadImage(imageUri, drawable,
					viewHolder.getProfileImage());
		}else
			viewHolder.getProfileImage().setImageDrawable(drawable);
		return convertView;
	}

	/**
	 * Returns the first bean whose jid equals the given id ignoring case, or null when none match
	 * or the list is null or empty. The id must not be null.
	 */
	private PresenceBean getUserPresence(String jid) {
		if (users != null && users.size() > 0) {
			for (PresenceBean user : users)
				if (jid.equalsIgnoreCase(user.getJid())) {
					return user;
				}
		}

		return null;
	}

	/**
	 * Holds one row's child views, kept as that row's tag.
	 */
	class ViewHolder {
		private TextView fullName;
		private TextView location;
		private TextView presence;
		private View presenceIcon;
		private TextView mood;
		private ImageView profileImage;

		public ImageView getProfileImage() {
			return profileImage;
		}

		public void setProfileImage(ImageView profileImage) {
			this.profileImage = profileImage;
		}

		public TextView getFullName() {
			return fullName;
		}

		public void setFullName(TextView fullName) {
			this.fullName = fullName;
		}

		public TextView getLocation() {
			return location;
		}

		public void setLocation(TextView location) {
			this.location = location;
		}

		public TextView getPresence() {
			return presence;
		}

		public void setPresence(TextView presence) {
			this.presence = presence;
		}

		public TextView getMood() {
			return mood;
		}

		public void setMood(TextView mood) {
			this.mood = mood;
		}

		public void setPresenceIcon(View presenceIcon) {
			this.presenceIcon = presenceIcon;
		}

		public View getPresenceIcon() {
			return presenceIcon;
		}
	}
}
