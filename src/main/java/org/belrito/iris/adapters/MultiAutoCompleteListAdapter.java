/*
 * Shows contacts as rows in an auto-complete drop-down, each with the contact's display name and
 * either a round letter badge or an image loaded by the contact's id. The list given to the
 * constructor is shared with the parent adapter and becomes the rows counted and bound by
 * getCount, getItem and getView. A caller can replace it through setDirectoryList. keepObject
 * matches contacts by display-name prefix, while getFilter hands out the nested ContactFilter,
 * which only refreshes the list when it publishes.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.FilteredArrayAdapter;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.util.Utils;

/**
 * This adapter is used to display contacts listed in the auto complete view.
 */

public class MultiAutoCompleteListAdapter extends FilteredArrayAdapter<ContactInfo> {

  private Context context;
  private ArrayList<ContactInfo> directoryList;
  /**
   * Shared across getView calls and reassigned from the row's tag on every call, so it only ever
   * points at the holder of the row currently being bound.
   */
  private ViewHolder viewHolder;
  private LayoutInflater inflater;
  private ContactFilter mContactFilter;
  private DrawableGenerator drawableGenerator;

  public MultiAutoCompleteListAdapter(Context context, int resource, List<ContactInfo> directoryList) {
    super(context, resource, directoryList);
    this.context = context;
        // The cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException here.
        this.directoryList = (ArrayList<ContactInfo>) directoryList;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mContactFilter = new ContactFilter();
    drawableGenerator = new DrawableGenerator(getContext());
  }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already carries its holder in its tag, so the child views are looked up
        // only when a new row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.auto_complete_list_item, null, false);
            viewHolder = new ViewHolder();

            viewHolder.setFullName((TextView) convertView.findViewById(R.id.full_name));
            viewHolder.setLocation((TextView) convertView.findViewById(R.id.location));
            viewHolder.setProfileImage((ImageView) convertView.findViewById(R.id.userPhoto));

            convertView.setTag(viewHolder);
        }


        final ContactInfo info = directoryList.get(position);

        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.getFullName().setText(Utils.getDisplayName(info));

        String imageUri = info.getImpId();

        // The letter badge is built for every row; it is set directly only when the contact has no
        // image id, and otherwise it is passed to the image loader together with the id and the
        // target view.
        TextDrawable drawable = drawableGenerator.getRoundWithBorder(getContext().getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), Utils.getUserFirstLetters(info), 0, 1);
        if (!TextUtils.isEmpty(imageUri)) {
            ImageLoadManager.getInstance(getContext()).loadImage(imageUri, drawable, viewHolder.getProfileImage());
        } else {
            viewHolder.getProfileImage().setImageDrawable(drawable);
        }

        return (convertView);
    }

    /**
     * Case-insensitive prefix match on the display name: for "Anna Berg", mask "AN" becomes "an"
     * and matches, while "berg" does not.
     */
    @Override
    protected boolean keepObject(ContactInfo contactInfo, String mask) {
        mask = mask.toLowerCase();
        return contactInfo.getDisplayName().toLowerCase().startsWith(mask);
    }

    /**
     * Reports zero rows when no list is set, instead of failing.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (null != directoryList) {
            count = directoryList.size();
        }
        return count;
    }

    /**
     * Returns null when no list is set; an out-of-range position still throws from the list.
     */
    @Override
    public ContactInfo getItem(int position) {
        ContactInfo contactInfo = null;
        if (null != directoryList) {
            contactInfo = directoryList.get(position);
        }
        return contactInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<ContactInfo> getDirectoryList() {
        return directoryList;
    }

    /**
     * Does not call notifyDataSetChanged, so the shown rows change only after the next refresh.
     */
    public void setDirectoryList(ArrayList<ContactInfo> directoryList) {
        this.directoryList = directoryList;
    }

    @Override
    public Filter getFilter() {
        return mContactFilter;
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

    class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return null;
        }


        /**
         * Refreshes the rows whatever results arrive.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            notifyDataSetChanged();
        }

    }
}
