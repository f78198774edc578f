/*
 * Feeds contact rows to an auto-complete field. Its filter narrows nothing: it only stores the
 * typed text in query and returns the whole list it was given. getView then highlights the first
 * case-insensitive match of query in each display name. Rows show an initials avatar that doubles
 * as the placeholder for an image loaded from the contact's image id. The query and objects fields
 * are shared between the filter's background work and getView on the UI thread.
 */
package org.belrito.iris.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.util.Utils;

/**
 * Adapter to support AutoCompleteTextView
 *
 */
public class AutoCompleteListAdapter extends BaseAdapter implements Filterable {

	private Context context;
	/**
	 * The caller's list is held, not copied; it may be null, which gives zero rows until a filter
	 * pass replaces it with an empty list.
	 */
	private List<ContactInfo> objects;
	private LayoutInflater inflater;
	private ContactsFilter contactsFilter;
	private String query;
	/**
	 * Reassigned from the row's tag on every getView call, so it only refers to the row currently
	 * being bound.
	 */
	private ViewHolder viewHolder;
	private DrawableGenerator drawableGenerator;


	public AutoCompleteListAdapter(Context context, List<ContactInfo> objects) {
		this.context = context;
		this.objects = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.drawableGenerator = new DrawableGenerator(context);
		this.contactsFilter = new ContactsFilter();
	}

	@Override
	public int getCount() {
		int retValue = 0;
		if(objects != null){
			retValue = objects.size();
		}
		return retValue;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.auto_complete_list_item, null, false);
			viewHolder = new ViewHolder();
			viewHolder.setFullName((TextView) convertView.findViewById(R.id.full_name));
			viewHolder.setLocation((TextView) convertView.findViewById(R.id.location));
			viewHolder.setProfileImage((ImageView) convertView.findViewById(R.id.userPhoto));			
			convertView.setTag(viewHolder);
		}
		ContactInfo info = objects.get(position);
		viewHolder = (ViewHolder) convertView.getTag();
		String fullName = Utils.getDisplayName(info);
		// Example: name "Main Office" with query "off" gives start 5, so the three spans cover
		// indexes 5 to 8 ("Off") in bold on a dark blue background.
		if (!TextUtils.isEmpty(query) && fullName.toLowerCase().indexOf(query.toLowerCase()) != -1) {
			int start = fullName.toLowerCase().indexOf(query.toLowerCase());
			Spannable sb = new SpannableString(fullName);			
			sb.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, android.R.color.holo_blue_dark)), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.PrimaryText)), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sb.setSpan(new StyleSpan(Typeface.BOLD), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			
			viewHolder.getFullName().setText(sb);
		} else {
			viewHolder.getFullName().setText(fullName);	
		}
		// The initials drawable is built for every row: it is the placeholder while an image loads
		// and the final avatar when there is no image id.
		String imageText = Utils.getUserFirstLetters(info);		
		String uri = info.getImpId();		
		TextDrawable drawable = drawableGenerator.getRoundWithBorder(context.getResources().
				getDimensionPixelSize(R.dimen.FixedLargeStyle), imageText, 0, 1);
		if (!TextUtils.isEmpty(uri)) {
			// An empty or null image id skips the loader entirely.
			ImageLoadManager.getInstance(context).loadImage(uri, drawable, viewHolder.getProfileImage());
		} else {
			viewHolder.getProfileImage().setImageDrawable(drawable);
		}	
		return convertView;
	}

	class ViewHolder {
		private TextView fullName;
		private TextView location;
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
	}

	@Override
	public Filter getFilter() {
		return contactsFilter;
	}


	class ContactsFilter extends Filter {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			// A chosen suggestion is inserted as first name, a space and last name, which can
			// differ from the display name shown in the row.
			String fullName = ((ContactInfo) resultValue).getFirstName() + " " 
					+ ((ContactInfo) resultValue).getLastName();
			return fullName;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Filter runs this off the UI thread; a null constraint clears query, so rows are
			// drawn without highlighting.
			if (constraint != null) {
				query = constraint.toString();
			} else {
				query = null;
			}			
			if (objects == null) {				
				objects = new ArrayList<ContactInfo>();
			}
			final FilterResults results = new FilterResults();
			// Every contact is returned whatever the constraint, so the count is always the full
			// list size.
			results.values = objects;
			results.count = objects.size(); 			
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Zero results, for example an empty or null source list, invalidate the data set
			// instead of refreshing it.
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}		
	}
}
