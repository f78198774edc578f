/*
 * Feeds a RecyclerView with LocationInfo rows, using each item's integer type both as the
 * RecyclerView view type and as the key for choosing a layout and how to bind it.
 * onCreateViewHolder inflates a layout per type and wraps it in one of three holder classes, and
 * onBindViewHolder casts the holder by the same type, so the two switches must list the same types
 * in the same groups. How rows are coloured and enabled depends on PresenceManager's current
 * location status: the publish row is highlighted when the status is automatic, and the label rows
 * are highlighted when it is not. The caller's click and checked-change listeners are attached to
 * rows, delete buttons and the publish switch, and items are stored as view tags.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.datamodel.LocationInfo;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IItemDivider {
	private final Context mContext;
	/**
	 * The caller's list is stored by reference, so positions index straight into it and any change
	 * the caller makes must be followed by a notify call.
	 */
	private List<LocationInfo> mLocationList;
	private final LayoutInflater mInflater;
	private final View.OnClickListener mClickListener;
	private final CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
	public LocationAdapter(Context context, List<LocationInfo> locationList, View.OnClickListener onClickListener,
						   CompoundButton.OnCheckedChangeListener _onCheckedChangeListener) {
		mContext = context;
		// The inflater comes from the context's system service and is reused for every row
		// created.
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mClickListener = onClickListener;
		mCheckedChangeListener = _onCheckedChangeListener;
		mLocationList = locationList;
	}
	@Override
	public boolean isItemDividerRequired(View view, int position) {
		// Types 2, -1, 1, 6 and 4 ask for a divider, while 0, 3, 5 and 7 do not; for example, a
		// type 3 label row gets no divider even though it uses the same layout as type 2.
		LocationInfo item = mLocationList.get(position);
		return item.getType() == 2 ||
				item.getType() == -1 || item.getType() == 1 ||
				item.getType() == 6 || item.getType() == 4;
	}
	@Override
	public int getItemViewType(int position) {
		LocationInfo item = mLocationList.get(position);
		// Because the raw type is returned, RecyclerView passes it back as viewType and only
		// recycles a holder for items of the same type, which makes the casts in onBindViewHolder
		// hold.
		return item.getType();
	}

	@Override
	public int getItemCount() {
		return mLocationList.size();
	}
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;

		// Types 0, 5 and 7 inflate different layouts but share LocationHeaderViewHolder, so each
		// of those layouts needs a view with id label.
		switch(viewType) {
			case 4:
				View publishLocationView = mInflater.inflate(R.layout.publish_location,
						viewGroup, false);
				viewHolder = new PublishLocationViewHolder(publishLocationView);
				break;

			case 0:
				View locationHeaderView = mInflater.inflate(R.layout.location_header,
						viewGroup, false);
				viewHolder = new LocationHeaderViewHolder(locationHeaderView);
				break;

			case -1:
			case 1:
			case 2:
			case 3:
			case 6:
				View locationView = mInflater.inflate(R.layout.location_with_label,
						viewGroup, false);
				// Only label rows send whole-row clicks to the caller's listener; header and
				// publish rows are not clickable through this adapter.
				locationView.setOnClickListener(mClickListener);
				viewHolder = new LocationLabelViewHolder(locationView);
				break;

			case 5:
				View locationSeparatorView = mInflater.inflate(R.layout.location_separator,
						viewGroup, false);
				viewHolder = new LocationHeaderViewHolder(locationSeparatorView);
				break;
			case 7:
				View locationServiceHeaderView = mInflater.inflate(R.layout.location_service_header,
						viewGroup, false);
				viewHolder = new LocationHeaderViewHolder(locationServiceHeaderView);
				break;
		}
		return viewHolder;
	}

	// Uses the given color (or the primary text color for -1) when enabled, the dimmed color otherwise
	private void updateViewColor(View view, LocationInfo locationInfo, boolean enabled, int color){
		if (enabled) {
			if(color == -1){
				color = R.color.PrimaryContentText;
			}
			((TextView)view).setTextColor(mContext.getResources().getColor(color));
		} else {
			((TextView)view).setTextColor(mContext.getResources().getColor(R.color.DimmedText));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final LocationInfo item = mLocationList.get(position);
		switch(item.getType()) {
			case 4: {
				// The publish switch shows the presence status, not the item's own selection,
				// while its enabled state comes from the item.
				boolean isAutomaticLocation = PresenceManager.getInstance().getLocationStatus() ==
						PresenceManager.LocationStatus.AUTOMATIC_LOCATION;

				PublishLocationViewHolder itemViewHolder = (PublishLocationViewHolder) holder;
				itemViewHolder.title.setText(item.getTitle());
				itemViewHolder.subTitle.setText(item.getSubTitle());
				itemViewHolder.timeStamp.setText(item.getFormattedTime());
				itemViewHolder.status.setChecked(isAutomaticLocation);
				itemViewHolder.status.setEnabled(item.isEnabled());

				// When the status is not automatic, updateViewColor ignores the colour passed in
				// and dims all four views.
				updateViewColor(itemViewHolder.title,item,isAutomaticLocation,R.color.PrimaryContentText);
				updateViewColor(itemViewHolder.subTitle,item,isAutomaticLocation,R.color.TertiaryContentText);
				updateViewColor(itemViewHolder.timeStamp,item,isAutomaticLocation,R.color.TertiaryContentText);
				updateViewColor(itemViewHolder.status,item,isAutomaticLocation,R.color.TertiaryContentText);

				break;
			}
			case 7:
			case 0: {
				LocationHeaderViewHolder itemViewHolder = (LocationHeaderViewHolder) holder;
				CharSequence title = item.getTitle();
				itemViewHolder.title.setText(title);

				//Enable click listener for HTML type
				if (title instanceof SpannableString) {
					itemViewHolder.title.setMovementMethod(LinkMovementMethod.getInstance());
				}
				break;
			}
			case -1:
			case 1:
			case 2:
			case 3:
			case 6:
				LocationLabelViewHolder itemViewHolder = (LocationLabelViewHolder) holder;
				itemViewHolder.title.setText(item.getTitle());
				// Both branches are needed because holders are recycled: without the GONE branch,
				// a row with an empty subtitle would keep the visibility and text of the previous
				// item.
				if (!TextUtils.isEmpty(item.getSubTitle())) {
					itemViewHolder.subTitle.setVisibility(View.VISIBLE);
					itemViewHolder.subTitle.setText(item.getSubTitle());
				} else {
					itemViewHolder.subTitle.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(item.getStatus())) {
					itemViewHolder.status.setVisibility(View.VISIBLE);
					itemViewHolder.status.setText(item.getStatus());
				} else {
					itemViewHolder.status.setVisibility(View.GONE);
				}
				itemViewHolder.title.setText(item.getTitle());

				// This is the reverse of the publish row: label rows are dimmed while the location
				// is automatic and coloured while it is manual.
				boolean isPresenceManual = PresenceManager.getInstance().getLocationStatus() !=
						PresenceManager.LocationStatus.AUTOMATIC_LOCATION;
				// The title uses the item's own colour resource, and -1 falls back to the primary
				// text colour inside updateViewColor.
				updateViewColor(itemViewHolder.title,item,isPresenceManual,item.getColor());
				updateViewColor(itemViewHolder.subTitle,item,isPresenceManual, R.color.TertiaryContentText);
				updateViewColor(itemViewHolder.status,item,isPresenceManual,R.color.TertiaryContentText);

				// The checkbox is hidden first so a recycled holder starts clean; it is then shown
				// for types 6 and 3, and for type -1 only when the item is selected (a type -1
				// item that is not selected shows no checkbox).
				itemViewHolder.checkBox.setVisibility(View.GONE);
				if(item.getType() == 6 || item.getType() == 3
						|| (item.getType() == -1  && item.isSelected())){
					itemViewHolder.checkBox.setChecked(item.isSelected());
					itemViewHolder.checkBox.setVisibility(View.VISIBLE);
				}
				itemViewHolder.checkBox.getRootView().setTag(item);
				// Only type 6 rows can be swiped open to reach the delete button; swiping is
				// turned off explicitly for the other types because holders are reused.
				if(item.getType() == 6){
					itemViewHolder.swipeLayout.setSwipeEnabled(true);
				}else{
					itemViewHolder.swipeLayout.setSwipeEnabled(false);
				}

				// The delete button shares the row click listener, and its tag carries the item so
				// the listener can tell which entry to act on.
				itemViewHolder.btnDelete.setTag(item);
				itemViewHolder.btnDelete.setOnClickListener(mClickListener);
				break;
		}
	}
	public Object getItem(int position){
		// Returns the list element as is; List.get throws IndexOutOfBoundsException for a position
		// outside the list.
		return mLocationList.get(position);
	}

 public class PublishLocationViewHolder extends RecyclerView.ViewHolder{
	 private TextView title;
	 private TextView subTitle;
	 private TextView timeStamp;
	 private CompoundButton status;
	 public PublishLocationViewHolder(View view){
		 super(view);
		 title = (TextView)view.findViewById(R.id.title);
		 subTitle = (TextView)view.findViewById(R.id.subTitle);
		 timeStamp = (TextView)view.findViewById(R.id.timestamp);
		 status = (CompoundButton)view.findViewById(R.id.publishLocationSwitch);
		 // The listener is attached once when the holder is created, so the setChecked call in
		 // onBindViewHolder also reaches it whenever the bound state differs from the current one.
		 status.setOnCheckedChangeListener(mCheckedChangeListener);
	 }
 }

 /**
  * Holds only the label text view, and is shared by the header, separator and service header
  * layouts.
  */
 public class LocationHeaderViewHolder extends RecyclerView.ViewHolder{
	 private TextView title;

	 public LocationHeaderViewHolder(View view){
		 super(view);
		 title = (TextView)view.findViewById(R.id.label);
	 }
 }


 public class LocationLabelViewHolder extends RecyclerView.ViewHolder{
	 private TextView title;
	 private TextView subTitle;
	 private TextView status;
	 private CheckBox checkBox;
	 private SwipeLayout swipeLayout;
	 private Button btnDelete;

	 public LocationLabelViewHolder(View view){
		 super(view);
		 title = (TextView)view.findViewById(R.id.title);
		 subTitle = (TextView)view.findViewById(R.id.subTitle);
		 status = (TextView)view.findViewById(R.id.status);
		 checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		 swipeLayout = (SwipeLayout) view.findViewById(R.id.recyclerview_swipe);
		 btnDelete = (Button) view.findViewById(R.id.swipeDelete);
		 // The checkbox drawable is tinted once per holder rather than on each bind.
		 Drawable checkBoxDrawable = Utils.tintSelector(R.drawable.checkbox_selector, R.color.PrimaryBackground);
		 checkBox.setButtonDrawable(checkBoxDrawable);
	 }

 }

}
