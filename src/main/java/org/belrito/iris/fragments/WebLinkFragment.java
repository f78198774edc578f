/*
 * Lists support links grouped under headings, choosing the groups whose language matches the
 * device locale. requestData fetches the links through HttpManager, populateData indexes the
 * groups by language in mSupportLinkMap, and initialize builds an adapter from the current
 * language's groups. initialize runs first from onViewCreated, when the map is still null and
 * nothing happens, then again after a successful response and on every configuration change.
 * Tapping a link opens its URL with ACTION_VIEW.
 */
package org.belrito.iris.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.LinkBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.iris.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.SupportLinkListAdapter;
import org.belrito.iris.http.HttpManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebLinkFragment extends BaseFragment {

    public static final String TAG = WebLinkFragment.class.getSimpleName();

    private ExpandableListView expandableListView;
    private SupportLinkListAdapter mLinkListAdapter;
    /**
     * Keyed by language code and null until the first successful response.
     */
    private HashMap<String, ArrayList<LinkBean.LinkGroup>> mSupportLinkMap;

    private View root;
    private TextView mTitle;
    private TextView mSubTitle;
    private ActionBar actionBar;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.common_expandable_listview, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getUiControls(view);
        initialize();
        bindCallbacks();
        requestData();
    }


    @Override
    public void getUiControls(View root) {

        // The toolbar and action bar come from the host activity, which must be a
        // HomeScreenActivity or the cast throws ClassCastException.
        toolbar = (Toolbar) getActivity().findViewById(R.id.tool_bar);
        actionBar = ((HomeScreenActivity)getActivity()).getSupportActionBar();
        mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);

        mTitle.setText(getString(R.string.support_links));
        mTitle.setVisibility(View.VISIBLE);
        mSubTitle.setVisibility(View.GONE);
        expandableListView = (ExpandableListView) root.findViewById(R.id.expandableLstview);
    }

    @Override
    public void initialize() {

        if(mSupportLinkMap != null) {
            // For example, a locale language of "fr" picks the groups whose lang is "fr"; a
            // language with no groups gets an empty list, so the list shows nothing rather than
            // another language's links.
            ArrayList<LinkBean.LinkGroup> linkGroups = mSupportLinkMap.get(getContext().getResources().getConfiguration().locale.getLanguage());
            if(linkGroups == null)
                linkGroups = new ArrayList<>();

            // A new adapter is built on each call, so a locale change swaps the list contents.
            mLinkListAdapter = new SupportLinkListAdapter(getContext(), linkGroups);
            expandableListView.setAdapter(mLinkListAdapter);
            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
            {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                            long id)
                {
                    boolean result = false;
                    LinkBean.Link link = (LinkBean.Link) mLinkListAdapter.getChild(groupPosition, childPosition);
                    // A child without a link or a URL returns false, leaving the click unhandled.
                    if(link != null && link.getUrl()!=null){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link.getUrl()));
                        startActivity(intent);

                        result = true;
                    }
                    return result;
                }
            });
        }


    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

        HttpManager.getInstance().getSupportLinks(new Callback<LinkBean>() {
            @Override
            public void onResponse(Call<LinkBean> call, Response<LinkBean> response) {
                LinkBean LinkBean = response.body();
                // An error status has no body, and a screen that was left has no context to list
                // the links in.
                if (LinkBean == null || getContext() == null) {
                    return;
                }
                // populateData refreshes the map and initialize then rebuilds the list from it.
                populateData(LinkBean);
                initialize();
            }

            // A failed request is ignored and the list stays as it was.
            @Override
            public void onFailure(Call<LinkBean> call, Throwable t) {

            }
        });
    }

    // Groups the support links by language
    private void populateData(LinkBean linkBean) {

        ArrayList<LinkBean.LinkGroup> linkGroups = linkBean.getGroups();

        if(mSupportLinkMap == null)
            mSupportLinkMap = new HashMap<>();

        // Cleared so that a later response replaces the groups instead of adding to them.
        mSupportLinkMap.clear();
        if(linkGroups != null) {
            for (LinkBean.LinkGroup group : linkGroups) {

                    // Groups with a null language are dropped; groups that share a language keep
                    // the order in which they were received.
                    if(group.getLang()!= null){
                        ArrayList<LinkBean.LinkGroup> contactArrayList = mSupportLinkMap.get(group.getLang());
                        if(contactArrayList == null){
                            contactArrayList = new ArrayList<>();
                            mSupportLinkMap.put(group.getLang(), contactArrayList);
                        }

                        contactArrayList.add(group);
                    }


            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-picks the groups for the new locale's language; before the first response the map is
        // null and this does nothing.
        initialize();
    }

}
