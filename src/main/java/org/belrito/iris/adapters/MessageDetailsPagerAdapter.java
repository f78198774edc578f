/*
 * Pages through one conversation: page 0 is a chat window for the message, and page 1, when
 * present, is a hub fragment for the same contact. The constructor decides the page count once,
 * from HubManager's config and user hub settings and from the message type. getItem builds a new
 * fragment with an argument bundle on each call. Because getItemPosition returns POSITION_NONE,
 * every data-set change recreates the pages.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.belrito.android.umslibrary.logger.Log;

import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.ChatWindowFragment;
import org.belrito.iris.fragments.UCOneHubFragment;
import org.belrito.iris.manager.HubManager;

/**
 * A pager adapter that renders individual chat windows and hub page.
 *
 */
public class MessageDetailsPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = MessageDetailsPagerAdapter.class.getName();
    
    private static final int CHAT_WINDOW_PAGE = 0;
    private static final int HUB_WINDOW_PAGE = 1;

    private MessageBean messageBean;
    private FragmentManager fm;
    private Context context;
    private String queryString;
    private UCOneHubFragment fragment;
    /**
     * The constructor always overwrites this initial value.
     */
    private int totalCount = 2;
    
    public MessageDetailsPagerAdapter(Context context, FragmentManager fm, MessageBean messageBean, String query) {
        super(fm);
        this.messageBean = messageBean;
        this.context = context;
        this.queryString = query;
        
        String msgCategory = messageBean.getType();
        
        // The default is one page. There are two only when both hub settings are on and the type
        // equals "chat" ignoring case; for example, "CHAT" with both settings on gives 2, and a
        // null or empty type gives 1.
        totalCount = 1;
        if ((HubManager.getInstance().isConfigUCOneHubEnabled()) && HubManager.getInstance().isUserUCOneHubEnabled()){
            if (!TextUtils.isEmpty(msgCategory) && msgCategory.equalsIgnoreCase("chat")) {
                totalCount = 2;
            }
        } else {
            Log.d(TAG,"Disabling hub feature due to config Setting : "+HubManager.getInstance().isConfigUCOneHubEnabled() + " User settings : "+HubManager.getInstance().isUserUCOneHubEnabled());
        }
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        // Any position other than 0 gets the hub fragment, but with a count of 1 only position 0
        // is ever requested.
        switch (position) {
            case CHAT_WINDOW_PAGE:
                fragment = new ChatWindowFragment();
                Bundle data = new Bundle();
                data.putSerializable("messageBean", messageBean);
                data.putString("queryString", queryString);
                // The message id is added only when a query string was given.
                if (queryString != null) {
                    data.putString("messageId", messageBean.getMsgId());
                }
                data.putBoolean("pagingEnabled", true);
                fragment.setArguments(data);
                break;
            default:
                fragment = new UCOneHubFragment();
                data = new Bundle();
                data.putInt("mode", 31);
                data.putString("buddyId",messageBean.getContactId());
                fragment.setArguments(data);
                break;
        }
        
        return fragment;
    }

    @Override
    public int getCount() {
        return totalCount;
    }
    
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every existing fragment as stale after
        // notifyDataSetChanged, so the fragments are destroyed and rebuilt through getItem.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
       // Only the chat page is passed to the superclass, so this adapter never switches on the hub
       // fragment's menu visibility or user-visible hint.
       if(position == CHAT_WINDOW_PAGE) {
           super.setPrimaryItem(container, position, object);
       }
   }
}
