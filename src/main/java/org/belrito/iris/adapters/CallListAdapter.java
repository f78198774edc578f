/*
 * Renders call-log entries as rows showing name, number, time and an avatar. Each row is a swipe
 * layout with swiping turned off, whose delete, profile and more buttons share one click listener
 * and carry the row's CallLogInfo under separate tag keys. Missed calls get an accent colour for
 * the name, and placed calls that were not missed show an outgoing icon. When the number matches a
 * stored contact, that contact's display name and image id replace the log's name.
 */
package org.belrito.iris.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.core.CallLogInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

/**
 * Adapter to support Call list for iris
 *
 */
public class CallListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Must not be null: getCount calls size on it directly.
	 */
	private ArrayList<CallLogInfo> objects;
	private LayoutInflater inflater;
	/**
	 * One listener serves all three swipe buttons; it reaches the entry through the id-keyed tags
	 * set in getView.
	 */
	private View.OnClickListener onClickListener;
	private ViewHolder viewHolder;
	private SimpleDateFormat formatDate;
	private DrawableGenerator drawableGenerator;


	public CallListAdapter(Context context, ArrayList<CallLogInfo> objects,
			View.OnClickListener onClickListener) {
		this.context = context;
		this.objects = objects;
		this.onClickListener = onClickListener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.drawableGenerator = new DrawableGenerator(context);
		formatDate = new SimpleDateFormat("hh:mm a");
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {	
		CallLogInfo info = objects.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.call_list_item, null, false);
			// Swiping is switched off only when a row is first inflated; recycled rows keep that
			// setting.
			if (convertView instanceof SwipeLayout) {
				((SwipeLayout) convertView).setSwipeEnabled(false);
			}
			viewHolder = new ViewHolder();
			viewHolder.setFullName((TextView) convertView.findViewById(R.id.full_name));
			viewHolder.setProfileImage((ImageView) convertView.findViewById(R.id.userPhoto));
			viewHolder.setCallTypeIcon((ImageView) convertView.findViewById(R.id.callTypeIcon));
			viewHolder.setNumber((TextView) convertView.findViewById(R.id.number));
			viewHolder.setTime((TextView) convertView.findViewById(R.id.lastCallTime));
			viewHolder.setSwipeDelete((Button) convertView.findViewById(R.id.swipeDelete));
			viewHolder.setSwipeMore((Button) convertView.findViewById(R.id.swipeMore));
			viewHolder.setSwipeProfile((Button) convertView.findViewById(R.id.swipeProfile));		
			convertView.setTag(viewHolder);
		}
		viewHolder = (ViewHolder) convertView.getTag();
		// Tags and listeners are set on every bind, because a recycled row would otherwise still
		// point to the entry it showed before.
		viewHolder.getSwipeDelete().setTag(R.id.calllog_swipe_delete, info);
		viewHolder.getSwipeProfile().setTag(R.id.calllog_swipe_profile, info);
		viewHolder.getSwipeMore().setTag(R.id.calllog_swipe_more, info);
		viewHolder.getSwipeDelete().setOnClickListener(onClickListener);
		viewHolder.getSwipeMore().setOnClickListener(onClickListener);
		viewHolder.getSwipeProfile().setOnClickListener(onClickListener);
		// Reset on each bind so a recycled row does not keep an outgoing icon from an earlier
		// placed call; missed calls never show it.
		viewHolder.getCallTypeIcon().setVisibility(View.GONE);
		if (info.isMissed()) {
			// Both branches set the colour, so a recycled missed-call row does not keep the accent
			// colour.
			viewHolder.getFullName().setTextColor(ContextCompat.getColor(viewHolder.getFullName().getContext(), R.color.AccentMissedCalls));
		} else {
			viewHolder.getFullName().setTextColor(ContextCompat.getColor(viewHolder.getFullName().getContext(), R.color.PrimaryContentText));
			if (info.isPlaced()) {
				viewHolder.getCallTypeIcon().setVisibility(View.VISIBLE);
				viewHolder.getCallTypeIcon().setImageResource(R.drawable.outgoing_call);
			}
		}
		String fullname = info.getName();
		viewHolder.getNumber().setText(info.getNumber());	
		// The lookup is by the logged number; a hit overrides both the shown name and the image
		// source.
		Contact tempContact = ContactsManager.getInstance().getContactByNumber(info.getNumber());
		String uri =null;
		if(tempContact != null){
			uri = tempContact.getImpId();
			fullname = Utils.getDisplayName(tempContact);
		}
		viewHolder.getFullName().setText(fullname);
		viewHolder.getTime().setText(Utils.getFormattedTimeStamp(info.getTime().getTime()));

		// Initials come from the log entry's name, passed as both arguments, even when the
		// contact's display name is shown.
		String imageText = Utils.getUserFirstLetters(info.getName(), info.getName());
		TextDrawable drawable = drawableGenerator.getRoundWithBorder(context.getResources().
				getDimensionPixelSize(R.dimen.FixedLargeStyle), imageText, 0, 1);
		// Only a matched contact supplies an image id; otherwise the initials drawable is shown
		// directly.
		if (uri != null) {
			ImageLoadManager.getInstance(context).loadImage(uri, drawable, viewHolder.getProfileImage());
		} else {
			viewHolder.getProfileImage().setImageDrawable(drawable);
		}	
		return convertView;
	}

	/**
	 * Caches a row's child views so each bind avoids repeated findViewById calls; the instance is
	 * stored as the row view's tag.
	 */
	class ViewHolder {
		private TextView fullName;
		private ImageView profileImage;
		private ImageView callTypeIcon;
		private TextView number;
		private TextView time;	
		private Button swipeCall;	
		private Button swipeProfile;
		private Button swipeDelete;
		private Button swipeMore;		

		public ImageView getCallTypeIcon() {
			return callTypeIcon;
		}
		public void setCallTypeIcon(ImageView callTypeIcon) {
			this.callTypeIcon = callTypeIcon;
		}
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
		public TextView getNumber() {
			return number;
		}
		public void setNumber(TextView number) {
			this.number = number;
		}
		public TextView getTime() {
			return time;
		}
		public void setTime(TextView time) {
			this.time = time;
		}		
		public Button getSwipeMore() {
			return swipeMore;
		}
		public void setSwipeMore(Button swipeMore) {
			this.swipeMore = swipeMore;
		}		
		public Button getSwipeProfile() {
			return swipeProfile;
		}
		public void setSwipeProfile(Button swipeProfile) {
			this.swipeProfile = swipeProfile;
		}
		public Button getSwipeCall() {
			return swipeCall;
		}
		public void setSwipeCall(Button swipeCall) {
			this.swipeCall = swipeCall;
		}
		public Button getSwipeDelete() {
			return swipeDelete;
		}
		public void setSwipeDelete(Button swipeDelete) {
			this.swipeDelete = swipeDelete;
		}		

	}

}
