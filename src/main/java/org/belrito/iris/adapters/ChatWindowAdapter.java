/*
 * Renders a chat conversation as a list of message balloons, one row per MessageBean. Each call to
 * add first links the new message to the previous one from the same sender, forming a run of
 * start, middle and end balloons. getView then inflates an incoming or outgoing layout and fills
 * it through setParticipantsData, setBalloon, setMessage and setBroadcastImage in turn, each
 * reading that stored balloon position and the message status. A search query given at
 * construction is highlighted in the message text. The single row whose timestamp is shown is
 * tracked in showTimePosition across redraws.
 */
package org.belrito.iris.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.DateTimeFormatter;
import org.belrito.iris.util.MyLinkMovement;
import org.belrito.iris.util.Utils;

/**
 * An adapter to show the list of incoming and outgoing messages.
 */
public class ChatWindowAdapter extends ArrayAdapter<MessageBean> {

    private Context mContext;
    /**
     * Same list handed to the ArrayAdapter constructor, which keeps this reference, so super.add
     * in add grows the list that getCount, getItem and setBalloonPosition read.
     */
    private List<MessageBean> objects;
    private ContactsManager mContactManager;
    /**
     * Position of the one row whose timestamp is shown, or -1 for none; set by the balloon click
     * handler in setMessage and checked on every getView.
     */
    private int showTimePosition = -1;
    private LayoutInflater inflater;
    private Activity activity;
    private View.OnClickListener onClickListener;
    /**
     * Loaded once here and reused for every outgoing balloon whose status is 16.
     */
    private Animation animationPendingFadeIn;
    private Animation animationDoneFadeIn;
    /**
     * Replaced with a fresh holder on every getView call; the helper methods receive it as a
     * parameter, and the click listener in setMessage captures that parameter rather than this
     * field.
     */
    private ViewHolder viewHolder;
    /**
     * Fixed at construction; when non-empty, setMessage highlights its first case-insensitive
     * match in each message.
     */
    private String searchQuery;
    private DrawableGenerator drawableGenerator;

    public ChatWindowAdapter(Context context, int textViewResourceId, List<MessageBean> objects, String query,
                             View.OnClickListener onClickListener) {
        super(context, textViewResourceId, objects);
        // The cast requires the context to be an Activity; any other Context type throws
        // ClassCastException here.
        activity = (Activity) context;
        mContext = context;
        this.objects = objects;
        searchQuery = query;
        drawableGenerator = new DrawableGenerator(context);
        mContactManager = ContactsManager.getInstance();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onClickListener = onClickListener;
        animationPendingFadeIn = AnimationUtils.loadAnimation(context, R.anim.balloon_pending_fade_in);
        animationDoneFadeIn = AnimationUtils.loadAnimation(context, R.anim.balloon_done_fade_in);
    }

    @Override
    public int getCount() {
        // A null list yields 0 rows instead of throwing.
        int retVal = 0;
        if (null != objects) {
            retVal = objects.size();
        }
        return retVal;
    }

    @Override
    public MessageBean getItem(int position) {
        // Returns null when the list is null; a position outside the list still throws from
        // List.get.
        MessageBean retVal = null;
        if (null != objects) {
            retVal = objects.get(position);
        }
        return retVal;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // detail stays null for a position beyond the list size, because the guard keeps that
        // position from reaching List.get.
        MessageBean detail = null;
        if (objects != null && objects.size() > position) {
            detail = getItem(position);
        }

        View view = null;

        // The incoming layout is the default; the outbound check below switches to the outgoing
        // one.
        int resId = R.layout.chat_incoming;
        boolean isOutboundMessage = Utils.isOutboundMessage(detail);

        // Set outgoing message layout
        if (isOutboundMessage) {
            resId = R.layout.chat_outgoing;
        }

        //A new view is inflated every time; incoming and outgoing messages use different layouts
        view = inflater.inflate(resId, null, false);
        // A fresh holder per row, looked up once and stored as the view's tag.
        viewHolder = new ViewHolder();
        viewHolder.setProfileImage((ImageView) view.findViewById(R.id.chatProfile));
        viewHolder.setChatBroadcastImage((ImageView) view.findViewById(R.id.chatBroadcast));
        viewHolder.setChatMessage((TextView) view.findViewById(R.id.chatMessage));
        viewHolder.setTimestamp((TextView) view.findViewById(R.id.timestamp));
        viewHolder.setChatItemDivider(view.findViewById(R.id.chatItemDivider));
        viewHolder.setSenderName((TextView) view.findViewById(R.id.senderName));
        viewHolder.setChatBalloonView(view.findViewById(R.id.chatMessageRoot));
        viewHolder.setMsgSendErrorImg((ImageView) view.findViewById(R.id.msgSendErrorImg));
        // The error icon is tinted on every inflate, whether or not it ends up visible.
        Utils.tintColor(((ImageView) view.findViewById(R.id.msgSendErrorImg)), R.color.SymbolicRed);
        view.setTag(viewHolder);

        // Only outgoing layouts that contain an error icon enter here. The icon's tag carries the
        // whole MessageBean, while the profile image's tag is a jid, so the shared click listener
        // gets a different tag from each view.
        if (isOutboundMessage && viewHolder.getMsgSendErrorImg() != null) {
            //Status 8: message failed to send
            if (detail.getMsgStatus() == 8) {
                viewHolder.getMsgSendErrorImg().setVisibility(View.VISIBLE);
                viewHolder.getMsgSendErrorImg().setOnClickListener(onClickListener);
                viewHolder.getMsgSendErrorImg().setTag(detail);
            } else {
                // For any status other than 8, the error icon is not made visible and the balloon
                // is pinned to the parent's right edge by adding a rule to its existing layout
                // params.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.getChatBalloonView().getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        //Set the participant data like image & name
        setParticipantsData(detail, viewHolder, isOutboundMessage);

        //Set the message balloon to the chat view
        setBalloon(detail, viewHolder, isOutboundMessage);

        //Set the message into balloon
        setMessage(detail, viewHolder, position, isOutboundMessage);

        //Set broadcast image
        setBroadcastImage(detail, viewHolder, isOutboundMessage);

        return view;
    }


    @Override
    public void add(MessageBean object) {
        //Set balloon position before adding message to chat adapter
        setBalloonPosition(object);
        // The order matters: setBalloonPosition treats the last list item as the previous message,
        // and after super.add that slot would hold the new message itself.
        super.add(object);
    }

    private void setBroadcastImage(final MessageBean detail, ViewHolder viewHolder, boolean isOutgoingMessage) {
        // Every row hides this separate image view. Broadcast and alert messages get an inline
        // icon inside the message text from getBroadcastImageSpan instead.
        viewHolder.getChatBroadcastImage().setVisibility(View.GONE);
    }

    private void setMessage(final MessageBean detail, final ViewHolder viewHolder, final int position,
                            boolean isOutgoingMessage) {
        // Utils.fromHtml yields a plain String here, so only the spans added below style the text.
        String message = Utils.fromHtml(detail.getBody());

        if (!TextUtils.isEmpty(this.searchQuery)) {
            // Only the first occurrence is found, and later matches are not highlighted. Example:
            // body "Hello World" with query "world" gives idx 6, so characters 6 to 11 get
            // highlighted.
            int idx = message.toLowerCase().indexOf(this.searchQuery.toLowerCase());
            Spannable sb = null;
            if (idx >= 0) {
                sb = new SpannableString(message);
                if ("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
                    message = "[Image] " + message;
                    // The prefix shifts the match right by its 8 characters, e.g. idx 6 becomes 14
                    // in "[Image] Hello World", so the highlight still lands on the matched text.
                    idx += "[Image] ".length();
                    sb = new SpannableString(message);
                    sb = getBroadcastImageSpan(sb, isOutgoingMessage);
                }
                // Three spans cover the same range: dark blue background, primary text colour and
                // bold. The range is as long as the query.
                BackgroundColorSpan bg = new BackgroundColorSpan(ContextCompat.getColor(mContext,
                        android.R.color.holo_blue_dark));
                sb.setSpan(bg, idx, idx + this.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan fg = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.PrimaryText));
                sb.setSpan(fg, idx, idx + this.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                StyleSpan fontStyle = new StyleSpan(Typeface.BOLD);
                sb.setSpan(fontStyle, idx, idx + this.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.getChatMessage().setText(sb);
            } else {
                // With no match the text is shown without highlight, but still with the inline
                // icon for broadcast and alert types.
                if ("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
                    message = "[Image] " + message;
                    sb = new SpannableString(message);
                    viewHolder.getChatMessage().setText(getBroadcastImageSpan(sb, isOutgoingMessage));
                } else {
                    viewHolder.getChatMessage().setText(message);
                }
            }
        } else {
            if ("groupbroadcast".equalsIgnoreCase(detail.getType()) || "groupalert".equalsIgnoreCase(detail.getType())) {
                message = "[Image] " + message;
                Spannable sb = new SpannableString(message);
                viewHolder.getChatMessage().setText(getBroadcastImageSpan(sb, isOutgoingMessage));
            } else {
                viewHolder.getChatMessage().setText(message);
            }
        }
        // Linkify scans the text already set, so link spans are added on top of any highlight or
        // icon spans.
        Linkify.addLinks(viewHolder.getChatMessage(), Linkify.ALL);
        // Set after Linkify, so this movement method is the one left on the view; MyLinkMovement
        // is also given the balloon and timestamp views.
        viewHolder.getChatMessage()
                .setMovementMethod(new MyLinkMovement(activity, viewHolder.getChatBalloonView(), viewHolder.timestamp));

        Long timestamp = detail.getCreatedTs();

        // With a null creation time the timestamp view keeps its layout text.
        if (timestamp != null) {
            viewHolder.getTimestamp().setText(DateTimeFormatter.getFormattedTimeStamp(mContext, timestamp));
        }

        // Only the row at showTimePosition shows its timestamp, so at most one timestamp is
        // visible at a time.
        if (showTimePosition == position) {
            viewHolder.getTimestamp().setVisibility(View.VISIBLE);
        } else {
            viewHolder.getTimestamp().setVisibility(View.GONE);
        }

        // Tapping a balloon toggles its timestamp and records or clears showTimePosition.
        // notifyDataSetChanged then rebuilds every row, which hides the timestamp of any row
        // tapped earlier. Example: tap row 4, then row 7: showTimePosition becomes 4, then 7, and
        // row 4 redraws with its timestamp hidden.
        viewHolder.getChatBalloonView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (viewHolder.getTimestamp().getVisibility() != View.VISIBLE) {
                    viewHolder.getTimestamp().setVisibility(View.VISIBLE);
                    showTimePosition = position;
                } else {
                    viewHolder.getTimestamp().setVisibility(View.GONE);
                    showTimePosition = -1;
                }
                notifyDataSetChanged();
            }
        });
    }

    private Spannable getBroadcastImageSpan(final Spannable sb, final boolean isOutgoingMessage) {

        // Draws a drawable in place of the "[Image]" text, aligned to the text bottom; the span
        // calls getDrawable when it measures and draws.
        DynamicDrawableSpan dD = new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BOTTOM) {
            @Override
            public Drawable getDrawable() {
                Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.broadcast_icon);

                if (drawable != null) {
                    // mutate gives this drawable its own state, so tinting it does not recolour
                    // other uses of the same icon resource.
                    drawable = drawable.mutate();

                    // The icon colour follows the balloon text colour for the message's direction.
                    if (isOutgoingMessage) {
                        Utils.tintColor(drawable, R.color.OutgoingChatBalloonText);
                    } else {
                        Utils.tintColor(drawable, R.color.IncomingChatBalloonText);
                    }

                    // DynamicDrawableSpan sizes itself from the drawable's bounds, so without
                    // these intrinsic bounds the icon would take zero width.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                return drawable;
            }

        };

        // Covers the first 7 characters, "[Image]", so callers must prepend that prefix first; the
        // space after it stays as text.
        sb.setSpan(dD, 0, "[Image]".length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return sb;
    }

    private void setParticipantsData(MessageBean detail, ViewHolder viewHolder, boolean isOutboundMessage) {
        //Make the sender name hidden by default
        viewHolder.getSenderName().setVisibility(View.GONE);

        /**
         * Outgoing messages never show the profile image.
         * Incoming messages show the profile image only on the first balloon of a run
         * (balloon position = 1), together with the sender name for non one-to-one chats;
         * on middle and end balloons the profile image is invisible.
         */
        if (isOutboundMessage) {
            viewHolder.getProfileImage().setVisibility(View.GONE);
        } else {
            if (detail.getBalloonPosition() == 1) {
                viewHolder.getProfileImage().setVisibility(View.VISIBLE);
                if (!(detail.getType().equalsIgnoreCase("chat"))) {
                    viewHolder.getSenderName().setVisibility(View.VISIBLE);
                }

                //Set the sender name & profile image to the view
                setParticipantNameAvatar(detail, viewHolder);

            } else if (detail.getBalloonPosition() == 2) {
                // INVISIBLE rather than GONE keeps the avatar's space, so middle and end balloons
                // stay aligned with the start balloon above them.
                viewHolder.getProfileImage().setVisibility(View.INVISIBLE);
            } else {
                viewHolder.getProfileImage().setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setParticipantNameAvatar(final MessageBean chatDetail, ViewHolder viewHolder) {

        String displayName = null;
        String participantJid;
        // getType is dereferenced without a null check below, so the message must have a type.
        String type = chatDetail.getType();

        //Set the participant jid
        if (type.equalsIgnoreCase("groupchat") || type.equalsIgnoreCase("groupchatad")) {
            // In group chats the sender is the participant field, falling back to from when that
            // is empty; other types always use from.
            if (TextUtils.isEmpty(chatDetail.getParticipant())) {
                participantJid = chatDetail.getFrom();
            } else {
                participantJid = chatDetail.getParticipant();
            }
        } else {
            participantJid = chatDetail.getFrom();
        }

        String firstName = null;
        String lastName = null;
        Contact contact = null;
        // A null jid skips the contact lookup, leaving contact null.
        if (participantJid != null) {
            contact = mContactManager.getContactById(participantJid);
        }
        // The name is the contact's display name, else Utils.getDisplayName, else its impId. With
        // no contact, displayName stays null and the raw jid is used only for the avatar letters.
        if (contact != null) {
            if (TextUtils.isEmpty(contact.getDisplayName())) {
                firstName = Utils.getDisplayName(contact);
            } else {
                firstName = contact.getDisplayName();
            }
            if (TextUtils.isEmpty(firstName)) {
                displayName = contact.getImpId();
            } else {
                displayName = firstName;
            }
        } else {
            firstName = participantJid;
        }
        //Set the sender name
        viewHolder.getSenderName().setText(displayName);

        // lastName is never assigned in this method, so the letters come from firstName alone,
        // which may be the jid.
        String displayLetter = Utils.getUserFirstLetters(firstName, lastName);

        //Get the image from image cache
        TextDrawable drawable = drawableGenerator.getRoundWithBorder(
                mContext.getResources().getDimensionPixelSize(R.dimen.FixedMediumStyle), displayLetter, Color.WHITE, 1);

        // The jid, the letter drawable and the profile view are all handed to the image loader.
        ImageLoadManager.getInstance(getContext()).loadImage(participantJid, drawable, viewHolder.getProfileImage());

        // The jid tag is what the shared click listener receives for an avatar tap.
        viewHolder.getProfileImage().setTag(participantJid);
        viewHolder.getProfileImage().setOnClickListener(onClickListener);
    }

    private void setBalloon(final MessageBean detail, ViewHolder viewHolder, boolean isOutboundMessage) {
        //Message status 16: pending, 8: failed to send
        if (isOutboundMessage) {
            // Position picks the start, middle or end shape. Status 16 uses the plain shape and
            // plays the pending fade-in, status 8 uses the "_pending" drawable, and any other
            // status uses the plain shape.
            if (detail.getBalloonPosition() == 1) {
                if (detail.getMsgStatus() == 16) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);
                    viewHolder.getChatBalloonView().startAnimation(animationPendingFadeIn);

                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_start_balloon_pending);
                } else {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_start_balloon);

                }

                // The divider is shown only on the first balloon of a run and is gone on middle
                // and end balloons.
                viewHolder.getChatItemDivider().setVisibility(View.VISIBLE);
            } else if (detail.getBalloonPosition() == 2) {

                if (detail.getMsgStatus() == 16) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);
                    viewHolder.getChatBalloonView().startAnimation(animationPendingFadeIn);

                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon_pending);
                } else {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_middle_balloon);

                }
                viewHolder.getChatItemDivider().setVisibility(View.GONE);
            } else {

                // Any position other than 1 or 2 falls here and draws as an end balloon.
                if (detail.getMsgStatus() == 16) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);
                    viewHolder.getChatBalloonView().startAnimation(animationPendingFadeIn);

                } else if (detail.getMsgStatus() == 8) {
                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_end_balloon_pending);

                } else {

                    viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.outgoing_chat_end_balloon);

                }
                viewHolder.getChatItemDivider().setVisibility(View.GONE);
            }

        } else {

            // Incoming balloons ignore status: only the position picks the shape.
            if (detail.getBalloonPosition() == 1) {
                viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.incoming_chat_start_balloon);
                viewHolder.getChatItemDivider().setVisibility(View.VISIBLE);
            } else if (detail.getBalloonPosition() == 2) {
                viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.incoming_chat_middle_balloon);
                viewHolder.getChatItemDivider().setVisibility(View.GONE);
            } else {
                viewHolder.getChatBalloonView().setBackgroundResource(R.drawable.incoming_chat_end_balloon);
                viewHolder.getChatItemDivider().setVisibility(View.GONE);
            }
        }
    }

    private void setBalloonPosition(final MessageBean currentMessageBean) {
        // Get current size of the list
        int count = getCount();

        // With an empty list nothing is set, and the new message keeps whatever position it
        // already holds.
        MessageBean prevMessageBean = count > 0 ? getItem(count - 1) : null;

        if (prevMessageBean != null) {
            int balloonPosition = prevMessageBean.getBalloonPosition();

            // Senders are compared case-insensitively, and getFrom must be non-null on the new
            // message.
            if (currentMessageBean.getFrom().equalsIgnoreCase(prevMessageBean.getFrom())) {
                //Same sender: the new message ends the run, a previous end balloon becomes a middle one
                if (balloonPosition == 1) {
                    currentMessageBean.setBalloonPosition(3);
                } else if (balloonPosition == 3) {
                    // Example: after a start balloon from A, a second A becomes 3. A third A turns
                    // the second into 2 and becomes 3, giving 1, 2, 3.
                    prevMessageBean.setBalloonPosition(2);
                    currentMessageBean.setBalloonPosition(3);
                }
            } else if (!currentMessageBean.getFrom().equalsIgnoreCase(prevMessageBean.getFrom())) {
                // A new sender after a start or end balloon opens a new run at position 1.
                if (balloonPosition == 1 || balloonPosition == 3) {
                    currentMessageBean.setBalloonPosition(1);
                }
            }
        }
    }

    /**
     * Holds the row's child views, found once at inflate. getView stores it as the view tag, and
     * every helper reads the views through it.
     */
    class ViewHolder {
        private TextView chatMessage;
        private TextView timestamp;
        private TextView senderName;
        private ImageView profileImage;
        private ImageView chatBroadcastImage;
        private View chatItemDivider;
        private View chatBalloonView;
        private ImageView msgSendErrorImg;

        public ImageView getMsgSendErrorImg() {
            return msgSendErrorImg;
        }

        public void setMsgSendErrorImg(ImageView msgSendErrorImg) {
            this.msgSendErrorImg = msgSendErrorImg;
        }

        public ImageView getProfileImage() {
            return profileImage;
        }

        public void setProfileImage(ImageView profileImage) {
            this.profileImage = profileImage;
        }

        public TextView getChatMessage() {

            return chatMessage;
        }

        public void setChatMessage(TextView chatMessage) {
            this.chatMessage = chatMessage;
        }

        public TextView getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(TextView timestamp) {
            this.timestamp = timestamp;
        }

        public View getChatItemDivider() {
            return chatItemDivider;
        }

        public void setChatItemDivider(View chatItemDivider) {
            this.chatItemDivider = chatItemDivider;
        }

        public TextView getSenderName() {
            return senderName;
        }

        public void setSenderName(TextView senderName) {
            this.senderName = senderName;
        }

        public View getChatBalloonView() {
            return chatBalloonView;
        }

        public void setChatBalloonView(View chatBalloonView) {
            this.chatBalloonView = chatBalloonView;
        }

        public void setChatBroadcastImage(ImageView chatBroadcastImage) {
            this.chatBroadcastImage = chatBroadcastImage;
        }

        public ImageView getChatBroadcastImage() {
            return this.chatBroadcastImage;
        }
    }
}
