/*
 * Supplies an ExpandableListView with support-link groups as parent rows and each group's links as
 * child rows. The count and lookup methods return 0 or null for a null list, a position past the
 * end, or a null group or link list. The view methods inflate a label layout only when no recycled
 * view is given and fill it from getGroup or getChild.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.LinkBean;

import java.util.ArrayList;

import org.belrito.iris.R;

public class SupportLinkListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<LinkBean.LinkGroup> mSupportLinkList;
	private LayoutInflater mLayoutInflater;

	public SupportLinkListAdapter(Context context,
			ArrayList<LinkBean.LinkGroup> list) {
		mContext = context;
		mSupportLinkList = list;
		// The inflater is fetched once from the context and reused for every row.
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		int size = 0;
		if (mSupportLinkList != null) {
			size = mSupportLinkList.size();
		}
		return size;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int size = 0;
		if (mSupportLinkList != null && groupPosition < mSupportLinkList.size()) {
			LinkBean.LinkGroup linkGroup = mSupportLinkList.get(groupPosition);
			if (linkGroup != null && linkGroup.getLinks() != null) {
				size = linkGroup.getLinks().size();
			}
		}
		return size;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object obj = null;
		if (mSupportLinkList != null && groupPosition < mSupportLinkList.size()) {
			obj = mSupportLinkList.get(groupPosition);
		}
		return obj;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object obj = null;
		if (mSupportLinkList != null && groupPosition < mSupportLinkList.size()) {
			LinkBean.LinkGroup linkGroup = mSupportLinkList.get(groupPosition);
			if (linkGroup != null && linkGroup.getLinks() != null
					&& childPosition < linkGroup.getLinks().size()) {
				obj = linkGroup.getLinks().get(childPosition);
			}
		}
		return obj;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids step by 1000: group 0 gets 1000 and group 2 gets 3000.
		return (groupPosition + 1) * 1000;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Adds the child position to its group's id, so group 1 child 4 gives 2004; ids within a
		// group stay distinct from other groups only while a group has fewer than 1000 children.
		return (groupPosition + 1) * 1000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are computed from positions, so they change whenever the list changes.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinkBean.LinkGroup linkGroup = (LinkBean.LinkGroup) getGroup(groupPosition);
		if (convertView == null) {
			// Inflated without a parent, so the layout's root layout parameters are not applied
			// from the list.
			convertView = mLayoutInflater.inflate(R.layout.prefitem_with_label,
					null);
		}

		TextView txtView = (TextView) convertView.findViewById(R.id.label);
		if (txtView != null) {
			txtView.setText(linkGroup.getName());
		}

		// Every group row shows the arrow image when the layout has one.
		ImageView imgView = (ImageView) convertView.findViewById(R.id.arrow);
		if (imgView != null) {
			imgView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LinkBean.Link link = (LinkBean.Link) getChild(groupPosition,
				childPosition);
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.link_childitem, null);
		}

		TextView txtView = (TextView) convertView.findViewById(R.id.label);
		txtView.setText(link.getTitle());

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
