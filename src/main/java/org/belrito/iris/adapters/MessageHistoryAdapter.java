/*
 * Feeds the conversation rows to a list view. The adapter keeps every conversation in objects and,
 * during a search, a second list searchResults, and shownList picks which one getCount, getItem
 * and getView read. getView reuses rows through a ViewHolder, restores each row's swipe state from
 * openPositions and fills it through bind, getTitle, bindPhoto and bindPresence. Chat-partner
 * presence comes back asynchronously and is merged into presences on the UI thread before the rows
 * are refreshed. Swipe state lives in openPositions, which holds indexes into the shown list, so
 * every change to that list clears it.
 */
package org.belrito.iris.adapters;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.belrito.iris.R;
import org.belrito.iris.customviews.Attributes;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.SwipeAdapterInterface;
import org.belrito.iris.customviews.SwipeItemMangerInterface;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.MessagesFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.manager.MessageHistoryManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The conversation list: one row per conversation with its latest message. Each row swipes open
 * to call, profile, more and delete buttons, which carry the row's MessageBean in their tag and
 * report to the MessagesFragment. The filter searches the stored messages, so a query lists the
 * conversations whose messages, members or participants match it.
 */
public class MessageHistoryAdapter extends BaseAdapter implements Filterable, SwipeItemMangerInterface,
        SwipeAdapterInterface {

    /**
     * Log tag for presence failures.
     */
    private static final String TAG = MessageHistoryAdapter.class.getSimpleName();

    private final FragmentActivity activity;
    private final LayoutInflater inflater;
    /**
     * The MessagesFragment itself; every swipe button of every row reports its clicks here.
     */
    private final View.OnClickListener onClickListener;
    private final DrawableGenerator drawableGenerator;
    /**
     * The conversations as the loader gave them.
     */
    private final List<MessageBean> objects = new ArrayList<MessageBean>();
    /**
     * The conversations matching the current search, or null when no search is active.
     */
    private List<MessageBean> searchResults;
    /**
     * The last constraint published by the filter; addAll runs the search again with it while it
     * is not empty.
     */
    private CharSequence searchQuery;
    /**
     * Created on first use by getFilter and reused afterwards.
     */
    private Filter filter;
    /**
     * Last known presence of one-to-one chat partners, keyed by lower-cased jid.
     */
    private final Map<String, PresenceBean> presences = new HashMap<String, PresenceBean>();

    /**
     * Rows start in Single mode, so only one row can be open.
     */
    private Attributes.Mode mode = Attributes.Mode.Single;
    /**
     * Positions, within the shown list, of the rows that are swiped open; a position means a
     * different conversation once the list changes.
     */
    private final Set<Integer> openPositions = new HashSet<Integer>();
    /**
     * Every SwipeLayout that getView has inflated, whether or not it is on screen; closeAllItems,
     * closeAllExcept and getOpenLayouts walk this set.
     */
    private final Set<SwipeLayout> shownLayouts = new HashSet<SwipeLayout>();

    /**
     * @param activity the activity the list is shown in
     * @param resource unused; rows always use message_history_list_item
     * @param objects  the conversations, copied; null starts an empty list
     * @param fragment receives the clicks of the swipe buttons
     */
    public MessageHistoryAdapter(FragmentActivity activity, int resource, List<MessageBean> objects,
                                 MessagesFragment fragment) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.onClickListener = fragment;
        this.drawableGenerator = new DrawableGenerator(activity);
        if (objects != null) {
            this.objects.addAll(objects);
        }
        // Presence is asked for the initial conversations right away, so the rows can show it once
        // the answer arrives.
        requestPresence();
    }

    @Override
    public int getCount() {
        // While a search is active, the count is the number of hits and not the number of
        // conversations.
        return shownList().size();
    }

    @Override
    public MessageBean getItem(int position) {
        return shownList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it does not stay with a conversation when the list
        // changes.
        return position;
    }

    private List<MessageBean> shownList() {
        // A non-null but empty result list shows no rows, while null shows every conversation.
        return searchResults != null ? searchResults : objects;
    }

    /**
     * Only the full list and the open positions are emptied; searchResults, searchQuery and
     * presences stay, and nothing is notified here.
     */
    public void clear() {
        objects.clear();
        openPositions.clear();
    }

    /**
     * Adds conversations, asks for the presence of their chat partners and, while a search is
     * active, runs it again so its rows show the new messages.
     */
    public void addAll(List<MessageBean> items) {
        if (items != null) {
            objects.addAll(items);
        }
        // This asks again for every chat partner in objects, not only for the partners of the new
        // items.
        requestPresence();
        // The new search result arrives through publishResults, which refreshes the rows; without
        // an active search, addAll does not call notifyDataSetChanged itself.
        if (!TextUtils.isEmpty(searchQuery)) {
            getFilter().filter(searchQuery);
        }
    }

    /**
     * Removes a conversation (the same bean the list holds) and shows the list without it.
     */
    public void remove(MessageBean item) {
        objects.remove(item);
        if (searchResults != null) {
            searchResults.remove(item);
        }
        // The rows after the removed one move up by one, so recorded open positions would point at
        // the wrong conversations.
        openPositions.clear();
        closeAllItems();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its holder and its SwipeMemory listener once; a recycled row keeps both.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_history_list_item, parent, false);
            holder = new ViewHolder();
            holder.swipeLayout = (SwipeLayout) convertView;
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.message = (TextView) convertView.findViewById(R.id.chatMessage);
            holder.time = (TextView) convertView.findViewById(R.id.timestamp);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.count);
            holder.photo = (ImageView) convertView.findViewById(R.id.userPhoto);
            holder.presenceIcon = convertView.findViewById(R.id.presence_icon);
            holder.sendError = (ImageView) convertView.findViewById(R.id.msgSendErrorImg);
            holder.swipeCall = (Button) convertView.findViewById(R.id.swipeCall);
            holder.swipeProfile = (Button) convertView.findViewById(R.id.swipeProfile);
            holder.swipeMore = (Button) convertView.findViewById(R.id.swipeMore);
            holder.swipeDelete = (Button) convertView.findViewById(R.id.swipeDelete);
            holder.swipeLayout.addSwipeListener(new SwipeMemory(holder));
            // The layout is registered so that closeAllItems and closeAllExcept can reach it
            // later.
            shownLayouts.add(holder.swipeLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on every bind, so SwipeMemory records the position the row shows now and not the
        // position it was inflated for.
        holder.position = position;
        // A recycled row takes the open state of the position it now shows.
        SwipeLayout.Status status = holder.swipeLayout.getOpenStatus();
        if (openPositions.contains(position)) {
            if (status != SwipeLayout.Status.Open) {
                holder.swipeLayout.open(false, false);
            }
        } else if (status != SwipeLayout.Status.Close) {
            holder.swipeLayout.close(false, false);
        }
        bind(holder, getItem(position));
        return convertView;
    }

    private void bind(ViewHolder holder, MessageBean bean) {
        // A missing type becomes "", which matches none of the type checks, so the row is treated
        // like a one-to-one chat without call or profile buttons.
        String type = bean.getType() == null ? "" : bean.getType();
        boolean outbound = Utils.isOutboundMessage(bean);
        // For a room conversation the person shown is the room owner; otherwise the other party.
        String contactId = "groupchat".equalsIgnoreCase(type) ? bean.getFrom() : bean.getContactId();
        Contact contact = TextUtils.isEmpty(contactId) ? null : ContactsManager.getInstance().getContactById(contactId);
        String displayName = contact != null ? Utils.getDisplayName(contact) : null;
        // With no contact or an empty display name, the raw contact id is shown.
        if (TextUtils.isEmpty(displayName)) {
            displayName = contactId;
        }

        holder.name.setText(getTitle(bean, type, outbound, contactId, displayName));
        String body = bean.getBody();
        holder.message.setText(TextUtils.isEmpty(body) ? "" : Utils.fromHtml(body));
        // Status 8: the message could not be sent.
        Integer status = bean.getMsgStatus();
        holder.sendError.setVisibility(outbound && status != null && status == 8 ? View.VISIBLE : View.GONE);
        Long created = bean.getCreatedTs();
        holder.time.setText(created != null ? DateTimeFormatter.getFormattedTimeStamp(activity, created) : "");

        // The unread count is looked up by the conversation's window id on each bind and is not
        // stored in the bean.
        int unread = MessageHistoryManager.getInstance().getUnreadCount(bean.getWindowId());
        if (unread > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            // A count of 42 shows "42"; a count of 150 shows "99+".
            holder.unreadCount.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.name.setTypeface(null, Typeface.BOLD);
        } else {
            holder.unreadCount.setVisibility(View.GONE);
            holder.name.setTypeface(null, Typeface.NORMAL);
        }

        bindPhoto(holder, type, outbound, contactId, contact);
        bindPresence(holder, type, contactId);

        // The buttons carry the conversation for MessagesFragment.onClick and its context menu.
        // Calls are offered for one-to-one chats, profiles where there is another person to show.
        holder.swipeCall.setVisibility("chat".equalsIgnoreCase(type) ? View.VISIBLE : View.GONE);
        // A room owned by the logged-in user, compared without case.
        boolean ownRoom = "groupchat".equalsIgnoreCase(type)
                && contactId != null && contactId.equalsIgnoreCase(HttpManager.getInstance().getLoggedInUser());
        // A room owned by someone else, with a contact id, shows the profile button; the user's
        // own room and types other than chat and groupchat hide it.
        boolean hasProfile = ("chat".equalsIgnoreCase(type) || "groupchat".equalsIgnoreCase(type)) && !ownRoom
                && !TextUtils.isEmpty(bean.getContactId());
        holder.swipeProfile.setVisibility(hasProfile ? View.VISIBLE : View.GONE);
        // All four buttons are given the current bean on every bind, so a recycled row never
        // reports the conversation it showed before.
        Button[] buttons = {holder.swipeCall, holder.swipeProfile, holder.swipeMore, holder.swipeDelete};
        for (Button button : buttons) {
            button.setTag(bean);
            button.setOnClickListener(onClickListener);
        }
    }

    /**
     * The row title, as the conversation screen titles it.
     */
    private String getTitle(MessageBean bean, String type, boolean outbound, String contactId, String displayName) {
        // The types are checked in this order; any type not listed, including "", falls through to
        // the display name.
        if ("groupalias".equalsIgnoreCase(type)) {
            return activity.getString(R.string.group_messaging);
        } else if ("groupchatad".equalsIgnoreCase(type)) {
            return activity.getString(R.string.group_chat);
        } else if ("groupbroadcast".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type)) {
            // An outgoing broadcast is titled by its audience; an incoming one is titled by its
            // sender's name.
            if (outbound) {
                // A broadcast whose recipients Utils.isBroadcastAll accepts gets the company
                // broadcast title; any other outgoing broadcast gets the plain broadcast title.
                return activity.getString(Utils.isBroadcastAll(bean.getTo()) ? R.string.company_broadcast : R.string.broadcast);
            }
            return displayName;
        } else if ("groupchat".equalsIgnoreCase(type)) {
            if (contactId != null && contactId.equalsIgnoreCase(HttpManager.getInstance().getLoggedInUser())) {
                return activity.getString(R.string.my_room);
            }
            // The owner's display name is put into the room title format.
            return String.format(activity.getString(R.string.others_room), displayName);
        }
        return displayName;
    }

    private void bindPhoto(ViewHolder holder, String type, boolean outbound, String contactId, Contact contact) {
        // Group messaging and group chat rows always use the fixed group picture.
        boolean group = "groupalias".equalsIgnoreCase(type) || "groupchatad".equalsIgnoreCase(type);
        boolean ownBroadcast = outbound && ("groupbroadcast".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type));
        if (group) {
            holder.photo.setImageResource(R.drawable.group_default);
        } else if (ownBroadcast) {
            holder.photo.setImageResource(R.drawable.broadcast_icon);
        } else {
            // Without a contact, the first character of the contact id is used: an id starting
            // with "a" shows "a", and no id shows no letters.
            String letters = contact != null ? Utils.getUserFirstLetters(contact)
                    : (TextUtils.isEmpty(contactId) ? "" : contactId.substring(0, 1));
            TextDrawable drawable = drawableGenerator.getRoundWithBorder(
                    activity.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), letters, 0, 1);
            // The contact's impId is the preferred image key; the contact id is used only when
            // there is no contact or it has no impId.
            String imageId = contact != null && contact.getImpId() != null ? contact.getImpId() : contactId;
            // The letters are shown until the avatar of the jid is found in the image cache.
            holder.photo.setImageDrawable(drawable);
            if (!TextUtils.isEmpty(imageId)) {
                ImageLoadManager.getInstance(activity).loadImage(imageId, drawable, holder.photo);
            }
        }
    }

    private void bindPresence(ViewHolder holder, String type, String contactId) {
        PresenceBean presence = null;
        // Only one-to-one chats show presence; the key is lower-cased to match how the response
        // map is filled.
        if ("chat".equalsIgnoreCase(type) && contactId != null) {
            presence = presences.get(contactId.toLowerCase());
        }
        if (presence != null) {
            holder.presenceIcon.setVisibility(View.VISIBLE);
            PresenceManager.getInstance().drawPresenceDrawable(holder.presenceIcon, presence, PresenceManager.SIZE_MEDIUM);
        } else {
            holder.presenceIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Asks UMS for the presence of every one-to-one chat partner in the list; the rows show it
     * when the answer comes.
     */
    private void requestPresence() {
        List<String> jids = new ArrayList<String>();
        for (MessageBean bean : objects) {
            String jid = bean.getContactId();
            // Duplicates are skipped by exact string match, so ids that differ only in case are
            // both requested.
            if ("chat".equalsIgnoreCase(bean.getType()) && !TextUtils.isEmpty(jid) && !jids.contains(jid)) {
                jids.add(jid);
            }
        }
        if (jids.isEmpty()) {
            return;
        }
        // The partners are sent in one request for the whole list.
        PresenceManager.getInstance().getPresence(jids, new Callback<PresenceInfoResponse>() {
            @Override
            public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse body = response.body();
                // An answer without a body or users leaves the presences already known in place.
                if (body == null || body.getUsers() == null) {
                    return;
                }
                // The answer is collected into a local map first, and presences, which getView
                // reads, is changed only inside runOnUiThread.
                final Map<String, PresenceBean> received = new HashMap<String, PresenceBean>();
                for (PresenceBean presence : body.getUsers()) {
                    if (presence != null && presence.getJid() != null) {
                        // If the same jid appears twice in the answer, the later entry wins.
                        received.put(presence.getJid().toLowerCase(), presence);
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        presences.putAll(received);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                // A failure is only logged; rows keep the presence they had, or hide the icon.
                Log.e(TAG, "Presence of the conversation list failed", t);
            }
        });
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // A query made only of spaces counts as empty, so "  " shows the full list.
                    String query = constraint == null ? "" : constraint.toString().trim();
                    // No query means the whole list: values stay null.
                    if (query.length() > 0) {
                        // This runs on the Filter's worker thread and reads the stored messages,
                        // not the objects list.
                        List<MessageBean> found = MessageHistoryManager.getInstance().searchMessage(query);
                        // A null search result becomes an empty list, so a search with no hits
                        // shows no rows instead of every conversation.
                        if (found == null) {
                            found = new ArrayList<MessageBean>();
                        }
                        results.values = found;
                        results.count = found.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The constraint is stored even when it is empty; addAll checks for emptiness
                    // before running the search again.
                    searchQuery = constraint;
                    searchResults = (List<MessageBean>) results.values;
                    // The open positions referred to the previous list, so they are dropped before
                    // the rows are redrawn.
                    openPositions.clear();
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void notifyDatasetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void openItem(int position) {
        if (mode == Attributes.Mode.Single) {
            // In Single mode, opening one row forgets every other open row.
            openPositions.clear();
        }
        openPositions.add(position);
        notifyDataSetChanged();
    }

    @Override
    public void closeItem(int position) {
        // The int is boxed, so this removes the value position from the set and not an element by
        // index.
        openPositions.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void closeAllItems() {
        // The layouts are closed directly and the adapter is not notified here; remove calls
        // notifyDataSetChanged after this.
        openPositions.clear();
        for (SwipeLayout layout : shownLayouts) {
            layout.close();
        }
    }

    @Override
    public List<Integer> getOpenItems() {
        // A copy is returned, so callers cannot change openPositions through it.
        return new ArrayList<Integer>(openPositions);
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        // This reads the live status of each layout and not openPositions, so it can differ from
        // getOpenItems.
        List<SwipeLayout> open = new ArrayList<SwipeLayout>();
        for (SwipeLayout layout : shownLayouts) {
            if (layout.getOpenStatus() == SwipeLayout.Status.Open) {
                open.add(layout);
            }
        }
        return open;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        // A layout removed here is no longer closed by closeAllItems or closeAllExcept.
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return openPositions.contains(position);
    }

    /**
     * Single lets one row be swiped open at a time; Multiple lets rows stay open together.
     */
    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        // Changing the mode closes every row, so no row stays open in a state the new mode would
        // not allow.
        closeAllItems();
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        // openPositions is not changed here; it changes only through each row's SwipeMemory
        // callbacks.
        for (SwipeLayout shown : shownLayouts) {
            if (shown != layout) {
                shown.close();
            }
        }
    }

    /**
     * Keeps openPositions in step with the row's swipes, and in Single mode closes the other rows
     * when one starts to open.
     */
    private class SwipeMemory implements SwipeLayout.SwipeListener {
        /**
         * The holder, not a fixed position, is kept, because the row's position changes each time
         * it is rebound.
         */
        private final ViewHolder holder;

        SwipeMemory(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                // In Single mode the other rows close as soon as this row starts to open, before
                // it has fully opened.
                closeAllExcept(layout);
            }
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (mode == Attributes.Mode.Single) {
                // In Single mode only this row's position stays recorded once it has fully opened.
                openPositions.clear();
            }
            openPositions.add(holder.position);
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
        }

        @Override
        public void onClose(SwipeLayout layout) {
            // The position is forgotten only once the row has fully closed.
            openPositions.remove(holder.position);
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }

    static class ViewHolder {
        /**
         * Index in the shown list of the conversation last bound to this row, set in getView.
         */
        int position;
        SwipeLayout swipeLayout;
        TextView name;
        TextView message;
        TextView time;
        TextView unreadCount;
        ImageView photo;
        View presenceIcon;
        ImageView sendError;
        Button swipeCall;
        Button swipeProfile;
        Button swipeMore;
        Button swipeDelete;
    }
}
