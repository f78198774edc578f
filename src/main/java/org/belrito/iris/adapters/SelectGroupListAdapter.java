package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.fragments.SelectGroupFragment;
import org.belrito.iris.util.Utils;

/**
 * This adapter is used to show the groups created previously and mark
 * the ones the contact is already part of.
 * 
 */
public class SelectGroupListAdapter extends BaseAdapter {

    ArrayList<SelectGroupFragment.MemberGroup> objects ;
    String contactJidId ;
  
    LayoutInflater inflater ;
    Context context;
    View.OnClickListener onClickListener;

    /**
     * Leaves objects and inflater null. getCount and getView need both set first.
     */
    public SelectGroupListAdapter() {

    }

    public SelectGroupListAdapter(Context context, ArrayList<SelectGroupFragment.MemberGroup> allGroups, View.OnClickListener onClickListener) {
        this.context = context;
        this.objects = allGroups;  
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
      /**
       * As each group has different GroupSequence ID. We want to use it.
       */
        return objects.get(position).getGroup().getGroupSequence().intValue();
    }

    /**
     * Binds the group name and membership check box for the given position.
     * 
     * @param position position of the group in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.select_gruop_list_item, null, false);
            viewHolder = new ViewHolder();
            viewHolder.setGroupName((TextView) convertView.findViewById(R.id.grpName));
            viewHolder.setIsPartOfGroup((CheckBox) convertView.findViewById(R.id.grpCheckBox));
            // The tinted checkbox drawable is set once at inflation, and recycled rows keep it.
            Drawable d = Utils.tintSelector(R.drawable.checkbox_selector, R.color.PrimaryBackground);
            viewHolder.getIsPartOfGroup().setButtonDrawable(d);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SelectGroupFragment.MemberGroup item = (SelectGroupFragment.MemberGroup) getItem(position);
        // The holder is null only if the view tag held no holder. In that case the row is returned
        // unbound.
        if (viewHolder != null) {
            viewHolder.getGroupName().setText(item.getGroup().getGroupName());
            // The checked state is set on every bind so a recycled row does not keep the previous
            // group's state.
            viewHolder.getIsPartOfGroup().setChecked(item.isAlreadyInGroup());
        }

        return (convertView);
    }

    /**
     * This class is used to hold all view controls for easy access
     */
    class ViewHolder {

        private TextView groupName;
        private CheckBox isPartOfGroup;

        public TextView getGroupName() {
            return groupName;
        }

        public void setGroupName(TextView groupName) {
            this.groupName = groupName;
        }

        public CheckBox getIsPartOfGroup() {
            return isPartOfGroup;
        }

        public void setIsPartOfGroup(CheckBox isPartOfGroup) {
            this.isPartOfGroup = isPartOfGroup;
        }

    }

}
