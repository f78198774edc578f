/*
 * Builds the rows of a slide-out menu shown in a RecyclerView, choosing one of five row layouts
 * from each item's numeric id and its position. getItemViewType picks the type, onCreateViewHolder
 * inflates the matching layout and wraps it in a ViewHolder or, for the header, a HeaderHolder,
 * and onBindViewHolder fills titles, icons and switch state from the SliderListItem at that
 * position. The header holder is kept in a field so callers can later refresh its photo, presence,
 * name and notification panel. The header click listener and the switch listener are read only
 * when rows are created or bound, so they must be set before then.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.SliderListItem;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.manager.SystemNotificationManager;
import org.belrito.iris.util.Utils;

public class SliderListAdapter extends RecyclerView.Adapter<SliderListAdapter.SliderItemHolder> {

    /**
     * Slider list view types.
     */
    private static final int TYPE_DIVIDER = 0, TYPE_ITEM = 1, TYPE_ITEM_WITH_SWITCH = 2, TYPE_HEADER = 3, TYPE_LABEL = 4;
    /**
     * Shared by every switch row and attached at bind time, so replacing it only reaches rows
     * bound afterwards.
     */
    private CompoundButton.OnCheckedChangeListener mSlideListener;
    /**
     * Held by reference, not copied, so the caller's later edits to this list are what
     * getItemCount and binding read.
     */
    private ArrayList<SliderListItem> items;
    /**
     * Set when a header row is created and null until then; if another header holder is created,
     * this reference is replaced by the newer one.
     */
    private HeaderHolder mHeaderView;
    /**
     * Read only in onCreateViewHolder, so setting it after the header row exists does not reach
     * that HeaderHolder.
     */
    private View.OnClickListener headerOnClickListener;

    public SliderListAdapter(ArrayList<SliderListItem> items) {
        this.items = items;
    }

    public void setSlideListener(CompoundButton.OnCheckedChangeListener slideListener) {
        this.mSlideListener = slideListener;
    }

    @Override
    public SliderItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SliderItemHolder holder = null;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item, parent, false);
            // ViewHolder looks up different child views for each view type, so it must receive the
            // same type that chose the layout here.
            holder = new ViewHolder(v, viewType);
        }  else if (viewType == TYPE_DIVIDER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_divider, parent, false);
            holder = new ViewHolder(v, viewType);
        }  else if (viewType == TYPE_ITEM_WITH_SWITCH) {
          View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.left_menu_list_item_with_switch, parent, false);
          holder = new ViewHolder(v, viewType);
        }  else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sliding_list_header, parent, false);
            // HeaderHolder never calls setHolderId, so its holderId stays 0, equal to
            // TYPE_DIVIDER, and onBindViewHolder binds nothing for it; its content changes only
            // through its own update methods.
            holder = new HeaderHolder(v, headerOnClickListener);
            mHeaderView = (HeaderHolder) holder;
        }  else if (viewType == TYPE_LABEL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_slider_header, parent, false);
            holder = new ViewHolder(v, viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(SliderItemHolder holder, int position) {
        // Dispatches on the type stored in the holder rather than calling getItemViewType again;
        // divider and header holders match no branch and are left as inflated.
        if (holder.holderId == TYPE_ITEM) {
            ViewHolder viewHolder = ((ViewHolder) holder);
            viewHolder.textView.setText(items.get(position).getTitle());
            Utils.tintColor(viewHolder.menuImage, items.get(position).getDrawableId(), R.color.PrimaryBackground);
        } else if (holder.holderId == TYPE_ITEM_WITH_SWITCH) {
          ViewHolder viewHolder = ((ViewHolder) holder);
          viewHolder.textView.setText(items.get(position).getTitle());
          viewHolder.hintView.setText(items.get(position).getActionHint());
          Utils.tintColor(viewHolder.menuImage, items.get(position).getDrawableId(), R.color.PrimaryBackground);
          // tags are used in mSlideListener to determine the position of the onCheckedChanged event
          viewHolder.slideSwitch.setTag(R.id.preference_slideswitch, position);
          // The checked state is restored from the item on every bind because a recycled holder
          // still shows the previous row's state.
          viewHolder.slideSwitch.setChecked(items.get(position).isSelected());
          viewHolder.slideSwitch.setOnCheckedChangeListener(mSlideListener);
        } else if (holder.holderId == TYPE_LABEL) {
            ViewHolder viewHolder = ((ViewHolder) holder);
            viewHolder.txtLabel.setText(items.get(position).getTitle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Order of checks sets precedence: divider ids, then id 1012 as a switch row, then
        // position 0 as the header, then id 1023 as a label, else a plain item. For example, an
        // item with id 1004 at position 0 becomes a divider, not the header.
        return isPositionDivider(position) ? TYPE_DIVIDER : isDND(position)?TYPE_ITEM_WITH_SWITCH:(position == 0 ? TYPE_HEADER : (isApps(position)? TYPE_LABEL : TYPE_ITEM));
    }

    /**
     * Matches only id 1012; such a row gets the switch layout at any position, including position
     * 0.
     */
    private boolean isDND(int position) {
      return (items.get(position).getId() == 1012);
    }

    /**
     * Four ids mark divider rows: 1004, 1008, 1011 and 1016.
     */
    private boolean isPositionDivider(int position) {
        return (items.get(position).getId() == 1004 || items.get(position).getId() == 1008 || items.get(position).getId() == 1011 || items.get(position).getId() == 1016);
    }

    /**
     * An item with id 1023 is drawn as a label row that shows only its title.
     */
    private boolean isApps(int position) {
        return (items.get(position).getId() == 1023);
    }

    /**
     * Returns null until RecyclerView has created a header row.
     */
    public HeaderHolder getHeaderView() {
        return mHeaderView;
    }

    public void setHeaderOnClickListener(View.OnClickListener onClickListener) {
        headerOnClickListener = onClickListener;
    }

    /**
     * Base holder that records its view type so onBindViewHolder can cast to the right subclass.
     */
    public static class SliderItemHolder extends RecyclerView.ViewHolder {

        /**
         * Defaults to 0, which is TYPE_DIVIDER, unless setHolderId is called.
         */
        int holderId;

        public SliderItemHolder(View itemView) {
            super(itemView);
        }

        public void setHolderId(int viewType) {
            this.holderId = viewType;
        }
    }

    public static class HeaderHolder extends SliderItemHolder {

        ImageView profileImage;
        View callRoom, joinRoom, sliderNotificationPanel, pullCall;
        View mSliderPresenceView;
        TextView userName, userLocation, userFreeText, presence, sliderNotification, sliderNotificationsCount;
        View.OnClickListener mClickListener;

        /**
         * One listener receives clicks from the call-room, join-room and pull-call shortcuts, the
         * notification panel and the whole header, so it has to tell them apart by the clicked
         * view.
         */
        public HeaderHolder(View itemView, final View.OnClickListener clickListener) {
            super(itemView);
            mClickListener = clickListener;
            userName = itemView.findViewById(R.id.userName);
            userLocation = itemView.findViewById(R.id.location);
            userFreeText = itemView.findViewById(R.id.freetext);
            profileImage = itemView.findViewById(R.id.userPhoto);
            presence = itemView.findViewById(R.id.presence);
            mSliderPresenceView = itemView.findViewById(R.id.slide_presence_icon);


            callRoom = itemView.findViewById(R.id.shortcut_call_room_layout);
            Utils.tintColor((ImageView) itemView.findViewById(R.id.callRoom), R.color.PrimaryBackground);
            callRoom.setOnClickListener(clickListener);

            joinRoom = itemView.findViewById(R.id.shortcut_join_room_layout);
            joinRoom.setOnClickListener(clickListener);

	        // When the callpulldisabled resource is true the pull-call shortcut is hidden; it
	        // still gets the click listener.
	        boolean callpullDisabled = itemView.getContext().getResources().getBoolean(R.bool.callpulldisabled);
	        pullCall = itemView.findViewById(R.id.shortcut_pull_call_layout);
            Utils.tintColor((ImageView) itemView.findViewById(R.id.pullCall), R.color.PrimaryBackground);
            pullCall.setOnClickListener(clickListener);
	        if (callpullDisabled) {
	            pullCall.setVisibility(View.GONE);
            }

            sliderNotification = itemView.findViewById(R.id.sliderNotification);
            sliderNotificationsCount = itemView.findViewById(R.id.sliderNotificationCount);
            sliderNotificationPanel = itemView.findViewById(R.id.sliderNotificationPanel);
            sliderNotificationPanel.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Loads the logged-in user's image into profileImage through ImageLoadManager, handing
         * over the given drawable and two frame drawables.
         */
        public void updatePhoto(Context context, TextDrawable drawable) {
            ImageLoadManager.getInstance(context).loadImageWithBorder(HttpManager.getInstance().getLoggedInUser(), drawable, profileImage, R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);

        }

        public void updateSliderNotificationVisibility(int visibility) {
            sliderNotificationPanel.setVisibility(visibility);
        }

        /**
         * A null presenceBean leaves every header view as it was.
         */
        public void updatePresence(PresenceBean presenceBean, PresenceBean.Location geoLocation) {
            if (presenceBean != null) {
                PresenceBean.Location location = presenceBean.getLocation();
                // Hidden first so the location stays hidden when the bean has no location at all.
                userLocation.setVisibility(View.GONE);
                if (location != null) {
                	// display user location text
                    String locationTxt = PresenceManager.getInstance().getLocationText(presenceBean);
                    if (!TextUtils.isEmpty(locationTxt)) {
                        userLocation.setVisibility(View.VISIBLE);
                        userLocation.setText(locationTxt);
                        Drawable d = Utils.tintColor(R.drawable.location_icon, R.color.ContentBackground);
                        userLocation.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
                    } else {
                        userLocation.setVisibility(View.GONE);
                        userLocation.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                }

                String statusMsg = presenceBean.getStatus();
                // The status may hold HTML; it is parsed with the API-appropriate fromHtml
                // overload and turned back into plain text with toString, so markup is removed and
                // no styling is kept.
                if (!TextUtils.isEmpty(statusMsg)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        userFreeText.setText(Html.fromHtml(statusMsg, Html.FROM_HTML_MODE_LEGACY).toString());
                    } else {
                        userFreeText.setText(Html.fromHtml(statusMsg).toString());
                    }
                    userFreeText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    userFreeText.setVisibility(View.VISIBLE);
                } else {
                    userFreeText.setVisibility(View.GONE);
                    userFreeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // With an empty show value, a temporary PresenceBean built from the unavailable
                // presence string is displayed instead, so the header always shows some presence.
                if (!TextUtils.isEmpty(presenceBean.getShowValue())) {
                    PresenceManager.getInstance().drawPresenceDrawable(mSliderPresenceView, presenceBean, 2);
                    PresenceManager.getInstance().displayPresenceText(presence, presenceBean);
                } else {
                    String presenceString = PresenceManager.getInstance().getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
                    PresenceBean presenceBean1 = new PresenceBean(presenceString);
                    PresenceManager.getInstance().displayPresenceText(presence, presenceBean1);
                    PresenceManager.getInstance().drawPresenceDrawable(mSliderPresenceView, presenceBean1, 2);
                }
            }
        }

        public void updateName(String str) {
            this.userName.setText(str);
        }

        /**
         * Refreshes only the count badge: shown with the notification_count format when the
         * manager's count is above 0, hidden otherwise.
         */
        public void updateSliderNotification(Context context) {

            if (SystemNotificationManager.getInstance().getCount() > 0) {
                sliderNotificationsCount.setVisibility(View.VISIBLE);
                sliderNotificationsCount.setText(String.format(context.getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
            } else {
                sliderNotificationsCount.setVisibility(View.GONE);
            }

        }

        /**
         * Shows the panel with the given notification's message, then sets the count badge by the
         * same rule as the one-argument overload.
         */
        public void updateSliderNotification(Context context, SystemNotificationBean systemNotificationBean) {
            sliderNotificationPanel.setVisibility(View.VISIBLE);
            sliderNotification.setText(systemNotificationBean.getMessage());


            if (SystemNotificationManager.getInstance().getCount() > 0) {
                sliderNotificationsCount.setVisibility(View.VISIBLE);
                sliderNotificationsCount.setText(String.format(context.getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
            } else {
                sliderNotificationsCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for divider, plain, switch and label rows; fields not looked up for its type stay
     * null, and a divider holder looks up none.
     */
    public static class ViewHolder extends SliderItemHolder {

        TextView textView, hintView, txtLabel;
        ImageView menuImage;
        CompoundButton slideSwitch;

        public ViewHolder(View itemView, int ViewType) {
            super(itemView);

            if (ViewType == TYPE_ITEM) {
                textView = itemView.findViewById(R.id.title);
                menuImage = itemView.findViewById(R.id.menu_image);
            } else if (ViewType == TYPE_ITEM_WITH_SWITCH) {
              textView = itemView.findViewById(R.id.title);
              hintView = itemView.findViewById(R.id.hint);
              menuImage = itemView.findViewById(R.id.menu_image);
              slideSwitch = itemView.findViewById(R.id.slideswitch);
            } else if (ViewType == TYPE_LABEL) {
                txtLabel = itemView.findViewById(R.id.label);
            }
            // The stored type drives onBindViewHolder's dispatch, so it must match the layout that
            // was inflated.
            setHolderId(ViewType);
        }
    }
}
