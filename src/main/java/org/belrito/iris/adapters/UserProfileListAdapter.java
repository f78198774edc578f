/*
 * Feeds a ListView with the rows of a user's own profile screen, where each ProfileInfo picks one
 * of six row layouts through its getType value. When no recycled view is given, getView inflates
 * the layout for that type and caches its child views in a holder attached with setTag; on every
 * call it then rebinds the row from the ProfileInfo and, for header and presence rows, from
 * PresenceManager's current user presence. One View.OnClickListener passed to the constructor is
 * attached to the avatar, mood, call, location pin and shortcut views, so the caller tells clicks
 * apart by view or tag. The holder fields are reassigned on each getView call and only keep the
 * last row bound of each type.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.ProfileInfo;
import org.belrito.iris.emoji.EmojiHandler;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

/**
 * Rows are told apart only by the int from ProfileInfo.getType, and the comment above the inflate
 * block maps 0 to 5 onto header, availability, presence, profile item, quick launch and publish
 * location.
 */
public class UserProfileListAdapter extends BaseAdapter
{
    /**
     * The list is held by reference, and getCount, getItem and getItemViewType read it live, so
     * callers that change it must call notifyDataSetChanged for the ListView to pick up the
     * change.
     */
    private ArrayList<ProfileInfo> objects;
    private Context context;
    private LayoutInflater inflater;
    private int viewTypeCount;
    /**
     * These holder fields are scratch state shared across getView calls; each bind branch reloads
     * its holder from convertView's tag before use, so no row's data carries over through them.
     */
    private PresenceViewHolder presenceViewHolder;
    private HeaderViewHolder headerViewHolder;
    private DrawableGenerator drawableGenerator;
    private ProfileViewHolder profileViewHolder;
    private android.widget.CompoundButton.OnCheckedChangeListener slideListener;
    private PublishLocationHolder mPublishLocationHolder;
    /**
     * A single click handler for every interactive view; the dial-in call icon and the address pin
     * also carry their ProfileInfo as view tag so the handler can read the row.
     */
    private View.OnClickListener onClickListener;
    private QuickLaunchHolder quickLaunchHolder;
    /**
     * Stored from the constructor and only returned by getStatusText; no row binding reads it.
     */
    private String statusText;

    /**
     * viewTypeCount must be greater than every getType value in objects, for example 6 when a
     * publish location row of type 5 is present, because ListView sizes its recycle bins from
     * getViewTypeCount.
     */
    public UserProfileListAdapter(Context c, ArrayList<ProfileInfo> objects, int viewTypeCount, View.OnClickListener listener, String statusText)
    {
        this.context = c;
        this.statusText = statusText;
        this.objects = objects;
        // The inflater and the DrawableGenerator are created once here and reused for every row,
        // including every header avatar.
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.viewTypeCount = viewTypeCount;
        this.onClickListener = listener;
        this.drawableGenerator = new DrawableGenerator(c);
    }

    public String getStatusText()
    {
        return statusText;
    }

    @Override
    public int getCount()
    {
        return objects.size();
    }

    @Override
    public Object getItem(int position)
    {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position itself serves as the id, so ids shift when rows are inserted or removed
        // above a given row.
        return position;
    }

    public void setPreferenceListener(android.widget.CompoundButton.OnCheckedChangeListener listener)
    {
        this.slideListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The type is resolved first because it picks both the layout to inflate and the bind
        // branch below; ListView only hands back a convertView inflated for the same type, so the
        // tag cast in each bind branch matches.
        int type = getItemViewType(position);
        ProfileInfo bean = (ProfileInfo) getItem(position);
        // Inflation and findViewById run only for a fresh view; the holder stored with setTag lets
        // later binds of a recycled view skip the lookups.
        if (convertView == null)
        {
            // 0: header, 1: availability, 2: presence, 3: profile item, 4: quick launch, 5: publish location
            if (type == 0)
            {
                convertView = inflater.inflate(R.layout.user_profile_header, null);
                headerViewHolder = new HeaderViewHolder();

                headerViewHolder.setUserAvatar((ImageView) convertView.findViewById(R.id.userPhoto));
                headerViewHolder.setUserName((TextView) convertView.findViewById(R.id.userName));

                headerViewHolder.setPresence((TextView) convertView.findViewById(R.id.presence));
                headerViewHolder.setPresenceIcon(convertView.findViewById(R.id.presence_icon));
                headerViewHolder.setUserLocation((TextView) convertView.findViewById(R.id.location));

                headerViewHolder.setUserMoodBackground(convertView.findViewById(R.id.mood_panel));
                headerViewHolder.setUserMood((TextView) convertView.findViewById(R.id.mood));
                // The mood panel is tinted once at inflate time, and only when the layout actually
                // contains the panel.
                if (headerViewHolder.getUserMoodBackground() != null)
                {
                    Drawable d = Utils.tintColor(R.drawable.mood_bg, R.color.SecondaryBackground);
                    headerViewHolder.getUserMoodBackground().setBackground(d);
                }

                convertView.setTag(headerViewHolder);
            }
            else if (type == 1)
            {
                // The availability row keeps no holder, so its text view is looked up again on
                // every bind.
                convertView = inflater.inflate(R.layout.user_presence_availability, null);
            }
            else if (type == 2)
            {
                convertView = inflater.inflate(R.layout.user_presence_list_item, null);
                presenceViewHolder = new PresenceViewHolder();
                presenceViewHolder.setPresenceShow((TextView) convertView.findViewById(R.id.title));
                presenceViewHolder.setPresenceBox((CheckBox) convertView.findViewById(R.id.checkBox));
                presenceViewHolder.setPresenceIcon(convertView.findViewById(R.id.presence_icon));
                // The checkbox gets a selector drawable tinted with the primary background colour
                // once at inflate; binding below only changes the checked state.
                Drawable d = Utils.tintSelector(R.drawable.checkbox_selector, R.color.PrimaryBackground);
                presenceViewHolder.getPresenceBox().setButtonDrawable(d);
                convertView.setTag(presenceViewHolder);
            }
            else if (type == 3)
            {
                convertView = inflater.inflate(R.layout.user_profile_list_item, null);
                profileViewHolder = new ProfileViewHolder();
                profileViewHolder.setTitle((TextView) convertView.findViewById(R.id.title));
                profileViewHolder.setValue((TextView) convertView.findViewById(R.id.value));
                profileViewHolder.setCall((ImageView) convertView.findViewById(R.id.profile_call));
                profileViewHolder.setChat((ImageView) convertView.findViewById(R.id.profile_chat));
                profileViewHolder.setMail((ImageView) convertView.findViewById(R.id.profile_mail));
                profileViewHolder.setLocationPin((ImageView) convertView.findViewById(R.id.profile_location_pin));

                // All four icons start with the primary tint; the dial-in bind may retint the call
                // icon later, so it also restores the primary tint on every bind.
                Utils.tintColor(profileViewHolder.getCall(), R.color.PrimaryBackground);
                Utils.tintColor(profileViewHolder.getChat(), R.color.PrimaryBackground);
                Utils.tintColor(profileViewHolder.getMail(), R.color.PrimaryBackground);
                Utils.tintColor(profileViewHolder.getLocationPin(), R.color.PrimaryBackground);

                convertView.setTag(profileViewHolder);
            }
            else if (type == 4)
            {
                convertView = inflater.inflate(R.layout.user_profile_shortcuts, null);
                quickLaunchHolder = new QuickLaunchHolder();
                quickLaunchHolder.setCallRoom(convertView.findViewById(R.id.callRoomRootId));
                quickLaunchHolder.setJoinRoom(convertView.findViewById(R.id.joinRoomRootId));
                // Each shortcut root is checked for null before its inner ImageView is found and
                // tinted, so a layout without one of the roots still inflates.
                if (quickLaunchHolder.getCallRoom() != null)
                {
                    Utils.tintColor((ImageView) quickLaunchHolder.getCallRoom().findViewById(R.id.call_room), R.color.PrimaryBackground);
                }

                if (quickLaunchHolder.getJoinRoom() != null)
                {
                    Utils.tintColor((ImageView) quickLaunchHolder.getJoinRoom().findViewById(R.id.chat), R.color.PrimaryBackground);
                }

                convertView.setTag(quickLaunchHolder);
            }
            else if (type == 5)
            {
                convertView = inflater.inflate(R.layout.user_profile_location, null);
                mPublishLocationHolder = new PublishLocationHolder();
                mPublishLocationHolder.setLabel((TextView) convertView.findViewById(R.id.label));
                mPublishLocationHolder.setSubLabel((TextView) convertView.findViewById(R.id.subLabel));
                convertView.setTag(mPublishLocationHolder);
            }
        }

        if (type == 0)
        {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
            headerViewHolder.getUserName().setText(Utils.getDisplayName(bean.getInfo()));

            // A letter avatar is built from the user's initials in white on a round bordered
            // drawable sized from the FixedXLargeStyle dimension, then handed to the image loader
            // with the user's impId, the target ImageView and two frame drawables.
            TextDrawable drawable = drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle),
                    Utils.getUserFirstLetters(bean.getInfo()), Color.WHITE, 2);
            ImageLoadManager.getInstance(context.getApplicationContext()).loadImageWithBorder(bean.getInfo().getImpId(), drawable, headerViewHolder.getUserAvatar(),
                    R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);

            PresenceBean userPresence = PresenceManager.getInstance().getUserPresence();
            // With no user presence at all, the else branch near the end of the header bind shows
            // a synthetic unavailable presence instead.
            if (userPresence != null)
            {
                headerViewHolder.getPresence().setVisibility(View.VISIBLE);

                // An empty show value is replaced by a new unavailable PresenceBean for the text
                // and icon, so the header never shows a blank status, while location and mood
                // still come from the real userPresence.
                if (!TextUtils.isEmpty(userPresence.getShowValue()))
                {
                    PresenceManager.getInstance().displayPresenceText(headerViewHolder.getPresence(), userPresence);
                    PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(), userPresence, 2);
                }
                else
                {
                    String presenceString = PresenceManager.getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
                    PresenceBean presenceBean = new PresenceBean(presenceString);
                    PresenceManager.getInstance().displayPresenceText(headerViewHolder.getPresence(), presenceBean);
                    PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(), presenceBean, 2);
                }

                // Both branches set visibility and the compound drawable together, because a
                // recycled header could otherwise keep the location icon or text from an earlier
                // bind.
                String location = PresenceManager.getInstance().getLocationText(userPresence);
                if (!TextUtils.isEmpty(location))
                {
                    headerViewHolder.getUserLocation().setVisibility(View.VISIBLE);
                    headerViewHolder.getUserLocation().setText(location);

                    // The location pin is tinted with the control background colour and placed at
                    // the left edge of the location text.
                    Drawable location_icon = Utils.tintColor(R.drawable.location_icon, R.color.ControlBackground);
                    headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(location_icon, null, null, null);
                }
                else
                {
                    headerViewHolder.getUserLocation().setVisibility(View.GONE);
                    headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // The mood views are made visible only in this branch; when presence is null they
                // stay as inflated or as last bound.
                headerViewHolder.getUserMoodBackground().setVisibility(View.VISIBLE);
                headerViewHolder.getUserMood().setVisibility(View.VISIBLE);

                String freeText = userPresence.getStatus();
                if (!TextUtils.isEmpty(freeText))
                {
                    // The status may hold HTML, so Html.fromHtml reduces it to plain text before
                    // EmojiHandler.convert runs; for example "<b>Hi</b>" becomes "Hi".
                    headerViewHolder.getUserMood().setText(EmojiHandler.convert(Html.fromHtml(freeText).toString()));
                }
                else
                {
                    // Clearing the text rather than leaving it means a recycled header does not
                    // keep an old mood, and the empty field shows the mood hint.
                    headerViewHolder.getUserMood().setText(null);
                    headerViewHolder.getUserMood().setHint(R.string.mood_hint);
                }

                // The mood text only becomes clickable when super presence is enabled.
                if (PresenceManager.getInstance().isSuperPresenceEnabled())
                {
                    headerViewHolder.getUserMood().setOnClickListener(onClickListener);
                }
            }
            else
            {
                String presenceString = PresenceManager.getPresenceString(PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
                PresenceBean presenceBean = new PresenceBean(presenceString);
                // Here the text comes straight from the synthetic bean's show value instead of
                // going through displayPresenceText as in the branch above.
                headerViewHolder.getPresence().setText(presenceBean.getShowValue());
                PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(), presenceBean, 2);

                headerViewHolder.getUserLocation().setVisibility(View.GONE);
                headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            // The avatar gets the shared listener on every bind, whether or not a presence is
            // known.
            headerViewHolder.getUserAvatar().setOnClickListener(onClickListener);
        }
        else if (type == 1)
        {
            TextView textView = (TextView) convertView.findViewById(R.id.availability);
            textView.setText(bean.getLabel());
        }
        else if (type == 2)
        {
            presenceViewHolder = (PresenceViewHolder) convertView.getTag();
            // Every presence row shows the signed-in user's current presence text and icon, not a
            // value from its own ProfileInfo; only the checkbox state comes from the bean.
            PresenceManager.getInstance().displayPresenceText(presenceViewHolder.getPresenceShow(), PresenceManager.getInstance().getUserPresence());
            PresenceManager.getInstance().drawPresenceDrawable(presenceViewHolder.getPresenceIcon(), PresenceManager.getInstance().getUserPresence(), 2);

            // Both branches set the checked state explicitly, so a recycled row never keeps the
            // previous row's check.
            if (bean.isSelected())
            {
                presenceViewHolder.getPresenceBox().setChecked(true);
            }
            else
            {
                presenceViewHolder.getPresenceBox().setChecked(false);
            }
        }
        else if (type == 3)
        {
            profileViewHolder = (ProfileViewHolder) convertView.getTag();
            // getTitle is compared with R.string ids below, so it holds a string resource id, and
            // setText resolves that id to the localized text.
            profileViewHolder.getTitle().setText(bean.getTitle());
            profileViewHolder.getValue().setText(bean.getValue());

            if (bean.getTitle() == R.string.profile_dial_in)
            {
                // A dial-in value equal to the localized unavailable string, ignoring case, dims
                // the call icon and the value text; any other value restores the primary tint and
                // the content text colour, which a recycled dimmed row would otherwise keep.
                if (bean.getValue().equalsIgnoreCase(context.getString(R.string.unavailable)))
                {
                    Utils.tintColor(profileViewHolder.getCall(), R.color.DimmedText);
                    profileViewHolder.getValue().setTextColor(ContextCompat.getColor(context, R.color.DimmedText));
                }
                else
                {
                    Utils.tintColor(profileViewHolder.getCall(), R.color.PrimaryBackground);
                    profileViewHolder.getValue().setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
                }
                profileViewHolder.getCall().setVisibility(View.VISIBLE);
                profileViewHolder.getLocationPin().setVisibility(View.GONE);
                // The row's ProfileInfo travels as the icon's tag, so the shared listener can tell
                // which number to act on.
                profileViewHolder.getCall().setTag(bean);
                profileViewHolder.getCall().setOnClickListener(onClickListener);
            }
            else if (bean.getTitle() == R.string.profile_address)
            {
                // Address rows swap the call icon for the location pin, which gets the bean as its
                // tag and the shared listener.
                profileViewHolder.getCall().setVisibility(View.GONE);
                profileViewHolder.getLocationPin().setVisibility(View.VISIBLE);
                profileViewHolder.getLocationPin().setTag(bean);
                profileViewHolder.getLocationPin().setOnClickListener(onClickListener);
            }
            else
            {
                // All other profile rows hide both action icons, undoing whatever a recycled view
                // showed before.
                profileViewHolder.getCall().setVisibility(View.GONE);
                profileViewHolder.getLocationPin().setVisibility(View.GONE);
            }
        }
        else if (type == 4)
        {
            // The shortcut listeners are attached again on every bind, which also covers a
            // recycled view.
            quickLaunchHolder = (QuickLaunchHolder) convertView.getTag();
            quickLaunchHolder.getCallRoom().setOnClickListener(onClickListener);
            quickLaunchHolder.getJoinRoom().setOnClickListener(onClickListener);
        }
        else if (type == 5)
        {
            // The publish location holder is reloaded from the tag before its label is updated.
            mPublishLocationHolder = (PublishLocationHolder) convertView.getTag();
            if (!bean.isLocationEnabled())
            {
                mPublishLocationHolder.getLabel().setVisibility(View.VISIBLE);
            }
            else
            {
                mPublishLocationHolder.getLabel().setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * The type comes straight from the bean, so every value must lie between 0 and
     * getViewTypeCount() minus 1; a value outside that range breaks ListView's recycling.
     */
    @Override
    public int getItemViewType(int position)
    {
        ProfileInfo bean = (ProfileInfo) getItem(position);
        return bean.getType();
    }

    @Override
    public int getViewTypeCount()
    {
        return viewTypeCount;
    }

    /**
     * Caches the six views of a profile detail row; chat and mail are only tinted at inflate time,
     * and binding does not touch them.
     */
    class ProfileViewHolder
    {
        private TextView title;
        private TextView value;
        private ImageView call;
        private ImageView chat;
        private ImageView mail;
        private ImageView locationPin;

        public ImageView getCall()
        {
            return call;
        }

        public void setCall(ImageView call)
        {
            this.call = call;
        }

        public ImageView getMail()
        {
            return mail;
        }

        public void setMail(ImageView mail)
        {
            this.mail = mail;
        }

        public ImageView getChat()
        {
            return chat;
        }

        public void setChat(ImageView chat)
        {
            this.chat = chat;
        }

        public TextView getTitle()
        {
            return title;
        }

        public void setTitle(TextView title)
        {
            this.title = title;
        }

        public TextView getValue()
        {
            return value;
        }

        public void setValue(TextView value)
        {
            this.value = value;
        }

        public ImageView getLocationPin()
        {
            return locationPin;
        }

        public void setLocationPin(ImageView locationPin)
        {
            this.locationPin = locationPin;
        }
    }

    /**
     * Caches the title, checkbox and presence icon of a presence row; the icon is a plain View
     * because it is only passed on to PresenceManager.drawPresenceDrawable.
     */
    class PresenceViewHolder
    {
        private TextView presenceShow;
        private CheckBox presenceBox;
        private View presenceIcon;

        public TextView getPresenceShow()
        {
            return presenceShow;
        }

        public void setPresenceShow(TextView presenceShow)
        {
            this.presenceShow = presenceShow;
        }

        public CheckBox getPresenceBox()
        {
            return presenceBox;
        }

        public void setPresenceBox(CheckBox presenceBox)
        {
            this.presenceBox = presenceBox;
        }

        public void setPresenceIcon(View presenceIcon)
        {
            this.presenceIcon = presenceIcon;
        }

        public View getPresenceIcon()
        {
            return presenceIcon;
        }
    }

    /**
     * Holds the two shortcut root views; tinting at inflate looks up the ImageViews inside them,
     * and binding sets the click listener on the roots themselves.
     */
    class QuickLaunchHolder
    {
        private View callRoom;
        private View joinRoom;

        public View getCallRoom()
        {
            return callRoom;
        }

        public void setCallRoom(View callRoom)
        {
            this.callRoom = callRoom;
        }

        public View getJoinRoom()
        {
            return joinRoom;
        }

        public void setJoinRoom(View joinRoom)
        {
            this.joinRoom = joinRoom;
        }
    }

    /**
     * Holds the label and sub label found at inflate time for the publish location row.
     */
    class PublishLocationHolder
    {
        private CompoundButton publishLocationSwitch;
        private TextView label;
        private TextView subLabel;

        public void setPublishLocationSwitch(CompoundButton publishLocationSwitch)
        {
            this.publishLocationSwitch = publishLocationSwitch;
        }

        public TextView getLabel()
        {
            return label;
        }

        public void setLabel(TextView label)
        {
            this.label = label;
        }

        public TextView getSubLabel()
        {
            return subLabel;
        }

        public void setSubLabel(TextView subLabel)
        {
            this.subLabel = subLabel;
        }
    }

    /**
     * Caches the header's views; presenceIcon and userMoodBackground are typed as plain View
     * because the adapter only passes them to PresenceManager or sets their background and
     * visibility.
     */
    class HeaderViewHolder
    {
        private ImageView userAvatar;
        private TextView userName;
        private TextView presence;
        private TextView userLocation;
        private TextView userMood;
        private View presenceIcon;
        private View userMoodBackground;

        public View getUserMoodBackground()
        {
            return userMoodBackground;
        }

        public void setUserMoodBackground(View userMoodBackground)
        {
            this.userMoodBackground = userMoodBackground;
        }

        public TextView getUserMood()
        {
            return userMood;
        }

        public void setUserMood(TextView userMood)
        {
            this.userMood = userMood;
        }

        public TextView getUserName()
        {
            return userName;
        }

        public void setUserName(TextView userName)
        {
            this.userName = userName;
        }

        public TextView getPresence()
        {
            return presence;
        }

        public void setPresence(TextView presence)
        {
            this.presence = presence;
        }

        public TextView getUserLocation()
        {
            return userLocation;
        }

        public void setUserLocation(TextView userLocation)
        {
            this.userLocation = userLocation;
        }

        public ImageView getUserAvatar()
        {
            return userAvatar;
        }

        public void setUserAvatar(ImageView userAvatar)
        {
            this.userAvatar = userAvatar;
        }

        public void setPresenceIcon(View presenceIcon)
        {
            this.presenceIcon = presenceIcon;
        }

        public View getPresenceIcon()
        {
            return presenceIcon;
        }
    }
}
