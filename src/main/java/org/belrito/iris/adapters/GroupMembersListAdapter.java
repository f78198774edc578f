/*
 * Supplies rows for an Android list of contacts in a group, pairing each contact with its presence
 * record when one exists. getView inflates a row once, caches the child views in a ViewHolder kept
 * as the row's tag, and for each position rebinds the name, presence text and icon, location or
 * mood, and profile picture. Presence records come from the users list given to the constructor
 * and are looked up by the contact's id through getUserPresence. As in the group list, a shared
 * lastSwipedLayout field keeps only one row swiped open, and setIsParticipantMode turns swiping
 * off for rows bound after it is set.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

/**
 * The Group members list adapter.
 */
public class GroupMembersListAdapter extends BaseAdapter {
    /**
     * The Context.
     */
    private Context context;
    /**
     * The Inflater.
     */
    private LayoutInflater inflater;
    /**
     * The Objects.
     */
    private List<Contact> objects;

    /**
     * The Last swiped layout.
     */
    private SwipeLayout lastSwipedLayout;
    /**
     * The Drawable generator.
     */
    private DrawableGenerator drawableGenerator;
    /**
     * The On click listener.
     */
    private View.OnClickListener onClickListener;
    /**
     * The View holder.
     */
    private ViewHolder viewHolder;
    /**
     * The Users.
     */
    private ArrayList<PresenceBean> users;
    /**
     * The Is participant mode.
     */
    private boolean isParticipantMode;

    /**
     * Instantiates a new Group members list adapter.
     *
     * @param context  the context
     * @param objects  the objects
     * @param users    the users
     * @param listener the listener
     */
    public GroupMembersListAdapter(Context context, List<Contact> objects, ArrayList<PresenceBean> users, View.OnClickListener listener) {
        // Both lists are kept by reference, so the caller's later edits appear on the next redraw.
        // users may be null, which getUserPresence treats as having no presence at all.
        this.context = context;
        this.objects = objects;
        this.users = users;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        drawableGenerator = new DrawableGenerator(context);
        this.onClickListener = listener;

    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    /**
     * Ids are positions, not contact identities.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds the Contact at position, inflating a new row only when the list widget supplies no
     * recycled view.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // The inflated root is cast to SwipeLayout below, so the layout's root element must be
            // a SwipeLayout.
            view = inflater.inflate(R.layout.group_members_list_item, null, false);
            viewHolder = new ViewHolder();
            viewHolder.setFullName((TextView) view.findViewById(R.id.full_name));
            viewHolder.setLocation((TextView) view.findViewById(R.id.location));
            viewHolder.setMood((TextView) view.findViewById(R.id.mood));
            viewHolder.setPresence((TextView) view.findViewById(R.id.presence));
            // The presence icon is kept as a plain View and is only ever passed to
            // PresenceManager.drawPresenceDrawable.
            viewHolder.setPresenceIcon(view.findViewById(R.id.presence_icon));
            viewHolder.setProfileImage((ImageView) view
                    .findViewById(R.id.userPhoto));

            viewHolder.setSwipeDelete((Button) view.findViewById(R.id.swipeDelete));
            // The SwipeLayout with the id swipe is stored on its own so that participant mode can
            // switch off its swiping on later binds.
            viewHolder.setSwipeLayout((SwipeLayout) view.findViewById(R.id.swipe));
            view.setTag(viewHolder);
            ((SwipeLayout) view).addSwipeListener(new SwipeLayout.SwipeListener() {

                // Same one-open-row rule as the group list: starting to open a row closes the row
                // remembered from the previous open, and then this row becomes the remembered one.
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    if (lastSwipedLayout != null) {
                        lastSwipedLayout.close(true);
                    }
                    lastSwipedLayout = layout;

                }

                // The other callbacks exist only to satisfy the interface.
                @Override
                public void onOpen(SwipeLayout layout) {

                }

                @Override
                public void onStartClose(SwipeLayout layout) {

                }

                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset,
                                     int topOffset) {

                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel,
                                          float yvel) {

                }

            });

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String presenceString;
        // Swiping is only ever switched off here, never back on, and only when participant mode is
        // set at the time of binding.
        if (isParticipantMode) {
            viewHolder.swipeLayout.setSwipeEnabled(false);
        }

        // A null contact leaves every view of the row as it was, including the delete button's
        // tag.
        Contact user = objects.get(position);

        if (user != null) {
            viewHolder.getFullName().setText(Utils.getDisplayName(user));
            // No presence can be shown when the contact has no id or the users list holds no
            // record for it. The row then shows the unavailable presence, with location and mood
            // hidden.
            if (TextUtils.isEmpty(user.getImpId()) || getUserPresence(user.getImpId()) == null) {
                viewHolder.getLocation().setVisibility(View.GONE);
                viewHolder.getMood().setVisibility(View.GONE);
                presenceString = PresenceManager.getInstance().getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
                // A PresenceBean is built from the unavailable presence string so that the same
                // display calls used in the other branch can render it.
                PresenceBean presence = new PresenceBean(presenceString);
                PresenceManager.getInstance().displayPresenceText(viewHolder.getPresence(), presence);
                PresenceManager.getInstance().drawPresenceDrawable(viewHolder.getPresenceIcon(), presence, 2);
            } else {
                // The lookup is repeated here after the check above, so each bind that finds a
                // matching record scans users twice.
                PresenceBean tempPresence = getUserPresence(user.getImpId());
                viewHolder.getPresence().setVisibility(View.VISIBLE);
                PresenceManager.getInstance().displayPresenceText(viewHolder.getPresence(), tempPresence);
                PresenceManager.getInstance().drawPresenceDrawable(viewHolder.getPresenceIcon(), tempPresence, 2);
                // Location takes priority over mood. When the location text is non-empty it is
                // shown and the mood branch is skipped; mood is set only when there is no location
                // text.
                final String locationText = PresenceManager.getInstance().getLocationText(tempPresence);
                if (!TextUtils.isEmpty(locationText)) {
                    viewHolder.getLocation().setVisibility(View.VISIBLE);
                    viewHolder.getLocation().setText(locationText);
                } else {
                    viewHolder.getLocation().setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(tempPresence.getStatus())) {
                        viewHolder.getMood().setVisibility(View.VISIBLE);
                        // The status is parsed as HTML, reduced to its plain text, and then passed
                        // through EmojiHandler.convert before it is displayed.
                        viewHolder.getMood().setText(EmojiHandler.convert(Html.fromHtml(tempPresence.getStatus()).toString()));
                    } else {
                        viewHolder.getMood().setVisibility(View.GONE);
                    }
                }

            }

            // The initials drawable is built for every contact, with 0 as its color argument. It
            // is either handed to ImageLoadManager together with the id, or set directly when the
            // id is null.
            String firstLetters = Utils.getUserFirstLetters(user);
            String id = user.getImpId();
            TextDrawable drawable = drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), firstLetters, 0, 1);
            if (id != null) {
                ImageLoadManager.getInstance(context).loadImage(id, drawable, viewHolder.profileImage);
            } else {
                viewHolder.profileImage.setImageDrawable(drawable);
            }
            viewHolder.getSwipeDelete().setOnClickListener(onClickListener);
            // The shared click listener receives the button, whose tag now holds this row's
            // Contact.
            viewHolder.getSwipeDelete().setTag(user);
        }
        return view;
    }

    /**
     * Gets user presence.
     *
     * @param jid the jid
     * @return the user presence
     */
    private PresenceBean getUserPresence(String jid) {

        // A linear scan that returns the first record whose jid equals the given id, ignoring
        // case. It returns null when users is null or empty or when nothing matches. The caller's
        // isEmpty check ensures jid is not null before equalsIgnoreCase is called on it.
        if (users != null && users.size() > 0) {
            for (PresenceBean userPrescence : users) {
                if (jid.equalsIgnoreCase(userPrescence.getJid())) {
                    return userPrescence;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Sets is participant mode.
     *
     * @param isParticipantMode the is participant mode
     */
    public void setIsParticipantMode(boolean isParticipantMode) {
        // The flag affects only rows bound after this call. Rows already on screen keep their
        // swipe state until the list widget rebinds them.
        this.isParticipantMode = isParticipantMode;
    }


    /**
     * The type View holder.
     */
    class ViewHolder {
        /**
         * The Swipe delete.
         */
        private Button swipeDelete;
        /**
         * The Profile image.
         */
        private ImageView profileImage;
        /**
         * The Full name.
         */
        private TextView fullName;
        /**
         * The Location.
         */
        private TextView location;
        /**
         * The Mood.
         */
        private TextView mood;
        /**
         * The Presence.
         */
        private TextView presence;
        /**
         * The Swipe layout.
         */
        private SwipeLayout swipeLayout;
        /**
         * The Presence icon.
         */
        private View presenceIcon;

        /**
         * Gets swipe layout.
         *
         * @return the swipe layout
         */
        public SwipeLayout getSwipeLayout() {
            // The holder's accessors only store and return the views found at inflation.
            return swipeLayout;
        }

        /**
         * Sets swipe layout.
         *
         * @param swipeLayout the swipe layout
         */
        public void setSwipeLayout(SwipeLayout swipeLayout) {
            this.swipeLayout = swipeLayout;
        }

        /**
         * Sets profile image.
         *
         * @param profileImage the profile image
         */
        public void setProfileImage(ImageView profileImage) {
            this.profileImage = profileImage;
        }

        /**
         * Gets profile image.
         *
         * @return the profile image
         */
        public ImageView getProfileImage() {
            return profileImage;
        }

        /**
         * Gets full name.
         *
         * @return the full name
         */
        public TextView getFullName() {
            return fullName;
        }

        /**
         * Sets full name.
         *
         * @param fullName the full name
         */
        public void setFullName(TextView fullName) {
            this.fullName = fullName;
        }

        /**
         * Gets location.
         *
         * @return the location
         */
        public TextView getLocation() {
            return location;
        }

        /**
         * Sets location.
         *
         * @param location the location
         */
        public void setLocation(TextView location) {
            this.location = location;
        }

        /**
         * Gets presence.
         *
         * @return the presence
         */
        public TextView getPresence() {
            return presence;
        }

        /**
         * Sets presence.
         *
         * @param presence the presence
         */
        public void setPresence(TextView presence) {
            this.presence = presence;
        }

        /**
         * Gets swipe delete.
         *
         * @return the swipe delete
         */
        public Button getSwipeDelete() {
            return swipeDelete;
        }

        /**
         * Sets swipe delete.
         *
         * @param swipeDelete the swipe delete
         */
        public void setSwipeDelete(Button swipeDelete) {
            this.swipeDelete = swipeDelete;
        }

        /**
         * Sets presence icon.
         *
         * @param presenceIcon the presence icon
         */
        public void setPresenceIcon(View presenceIcon) {
            this.presenceIcon = presenceIcon;
        }

        /**
         * Gets presence icon.
         *
         * @return the presence icon
         */
        public View getPresenceIcon() {
            return presenceIcon;
        }

        /**
         * Sets mood.
         *
         * @param mood the mood
         */
        public void setMood(TextView mood) {
            this.mood = mood;
        }

        /**
         * Gets mood.
         *
         * @return the mood
         */
        public TextView getMood() {
            return mood;
        }
    }
}
