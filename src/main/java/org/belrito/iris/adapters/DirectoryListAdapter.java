/*
 * Binds a list of ContactInfo records to reusable directory rows, each showing a name, a secondary
 * line, an avatar, an optional group-membership checkbox and an action icon that depends on the
 * adapter type. getView reuses rows through a ListHolder kept as the view's tag. It then branches
 * on whether a contact is local: local rows use the display name and photo URI, while other rows
 * fall back through display name, first and last name and IMP id, and load their avatar by IMP id,
 * email or number. The search query, group id, list type and adapter type are set by callers and
 * read on every getView, so rows only reflect a change once the list redraws. A null entry in the
 * last position renders as a loading row.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import org.belrito.iris.customviews.TextDrawable;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.manager.ContactsManager;
import org.belrito.iris.util.Utils;

public class DirectoryListAdapter extends BaseAdapter {

    /**
     * Values for mAdapterType. TYPE_DIRECTORY_LIST shows the favourite or local-contact icon,
     * TYPE_NEW_CHAT hides that icon, and TYPE_ADD_TO_GROUP leaves it as the inflated or recycled
     * row had it.
     */
    public static final int TYPE_ADD_TO_GROUP = 1;
    public static final int TYPE_DIRECTORY_LIST = 2;
    public static final int TYPE_NEW_CHAT = 3;
    private Context context;
    /**
     * The caller's list is stored by reference, so changes to it show up once the list view
     * redraws. Null is allowed and counts as empty.
     */
    private List<ContactInfo> objects;
    private LayoutInflater inflater;
    /**
     * Substring to highlight in names, matched case-insensitively. Null or empty turns
     * highlighting off.
     */
    private String searchQuery;
    private DrawableGenerator drawableGenerator;
    private View.OnClickListener mOnClickListener;
    /**
     * When set, rows show the membership checkbox and use the department as the secondary line
     * instead of the contact's group id.
     */
    private String groupId;
    /**
     * Not used for layout; it is attached as a tag on the favourite icon so the shared click
     * listener can tell which result list the click came from.
     */
    private int listType;
    private int mAdapterType;

    public DirectoryListAdapter(final Context context, int textViewResourceId,
            List<ContactInfo> objects, View.OnClickListener onClickListener) {
        super();
        this.context = context;
        this.objects = objects;
        // The inflater is fetched once and reused for every new row in getView.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        drawableGenerator = new DrawableGenerator(context);
        mOnClickListener = onClickListener;
        //default type is used for showing the directory list
        mAdapterType = TYPE_DIRECTORY_LIST;
    }

    /**
     * Takes effect for rows bound after the call; it should be one of the TYPE_ constants.
     */
    public void setAdapterType(int adapterType) {
        mAdapterType = adapterType;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;

        ContactInfo detail = null;
        // The size check lets a position past the list's end produce a null detail instead of an
        // exception; such rows fall through to the loading-row branch.
        if (objects != null && objects.size() > position)
            detail = objects.get(position);

        ListHolder idHolderView;
        // No recycled view is available, so the row is inflated and its child views are looked up
        // once and cached in a ListHolder tag for later reuse.
        if (null == view) {
            view = inflater.inflate(R.layout.directory_list_item,
                    null, false);
            idHolderView = new ListHolder();
            idHolderView.rootView = view.findViewById(R.id.contact_detail_list_item);
            idHolderView.firstName = (TextView) view
                    .findViewById(R.id.first_name);
            idHolderView.lastName = (TextView) view
                    .findViewById(R.id.last_name);
            idHolderView.profileImage = (ImageView) view
                    .findViewById(R.id.userPhoto);
            idHolderView.group = (TextView) view
                    .findViewById(R.id.group);
            idHolderView.loadingIndicator = (ProgressBar) view.findViewById(R.id.progressBar);
            idHolderView.isMember = (CheckBox) view
                    .findViewById(R.id.checkBox);
            // The checkbox drawable is tinted only when the row is created; recycled rows keep it.
            Drawable d = Utils.tintSelector(R.drawable.checkbox_selector, R.color.PrimaryBackground);
            idHolderView.isMember.setButtonDrawable(d);

            idHolderView.contactFavoriteImage = (ImageView) view.findViewById(R.id.contact_favorite);
            view.setTag(idHolderView);

        } else
            idHolderView = (ListHolder) view.getTag();
        if (idHolderView != null) {
            if (detail != null) {
                // A recycled row may have been the loading row, which hid rootView and showed the
                // spinner, so both are reset here.
                idHolderView.rootView.setVisibility(View.VISIBLE);
                idHolderView.loadingIndicator.setVisibility(View.GONE);
                if (detail.isLocal()) {

                    // Local contacts put the whole display name in the first-name field and clear
                    // the last name.
                    final String displayName = detail.getDisplayName();
                    idHolderView.firstName.setText(displayName);
                    idHolderView.lastName.setText("");
                    if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(displayName)) {
                        // Only the first match is highlighted. For example, query "an" on "Joanna"
                        // lowercases to "joanna", indexOf returns 2, and the spans cover
                        // characters 2 to 4, the "an".
                        int startIndex = displayName.toLowerCase().indexOf(
                                searchQuery.toLowerCase());
                        if (startIndex != -1) {
                            // The background, foreground and bold spans share the same range;
                            // EXCLUSIVE_EXCLUSIVE keeps them from growing if text is inserted at
                            // either edge.
                            Spannable WordtoSpan = new SpannableString(displayName);
                            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
                                    ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                            WordtoSpan.setSpan(backgroundColorSpan, startIndex, startIndex + searchQuery.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                                    ContextCompat.getColor(context, R.color.PrimaryText));
                            WordtoSpan.setSpan(foregroundColorSpan, startIndex, startIndex + searchQuery.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                            WordtoSpan.setSpan(styleSpan, startIndex, startIndex + searchQuery.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            idHolderView.firstName.setText(WordtoSpan);
                        }
                    }
                } else {
                    // A display name wins and fills the first field alone. Without one, first and
                    // last name are used, so "", "Ana", "Ruiz" gives "Ana" and "Ruiz", while "Ana
                    // Ruiz" gives "Ana Ruiz" and "".
                    String firstName = TextUtils.isEmpty(detail.getDisplayName()) ? detail
                            .getFirstName() : detail.getDisplayName();
                    String lastName = TextUtils.isEmpty(detail.getDisplayName()) ? detail
                            .getLastName() : "";

                    // When no name is available at all, the IMP id is shown in place of a name.
                    if (TextUtils.isEmpty(firstName)) {
                        firstName = detail.getImpId();
                        lastName = "";
                    }
                    // Plain text is set first so a row with no match does not keep highlighted
                    // text from a recycled row.
                    idHolderView.firstName.setText(firstName);
                    if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(firstName)) {
                        int startIndex = firstName.toLowerCase().indexOf(
                                searchQuery.toLowerCase());
                        if (startIndex != -1) {
                            Spannable WordtoSpan = new SpannableString(firstName);
                            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
                                    ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                            WordtoSpan.setSpan(backgroundColorSpan, startIndex, startIndex + searchQuery.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                                    ContextCompat.getColor(context, R.color.PrimaryText));
                            WordtoSpan.setSpan(foregroundColorSpan, startIndex, startIndex + searchQuery.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                            WordtoSpan.setSpan(styleSpan, startIndex, startIndex + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            idHolderView.firstName.setText(WordtoSpan);
                        }
                    }
                    // The last name is highlighted on its own, so a query is only matched within
                    // one field, never across the gap between them.
                    idHolderView.lastName.setText(lastName);
                    if (!TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(lastName)) {
                        int startIndex = lastName.toLowerCase().indexOf(
                                searchQuery.toLowerCase());
                        if (startIndex != -1) {
                            Spannable WordtoSpan = new SpannableString(lastName);
                            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(
                                    ContextCompat.getColor(context, android.R.color.holo_blue_dark));
                            WordtoSpan.setSpan(backgroundColorSpan, startIndex, startIndex + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.PrimaryText));
                            WordtoSpan.setSpan(foregroundColorSpan, startIndex, startIndex + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                            WordtoSpan.setSpan(styleSpan, startIndex, startIndex + searchQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            idHolderView.lastName.setText(WordtoSpan);
                        }
                    }
                }
                // Without a group id the secondary line shows the contact's group id; with one it
                // shows the department.
                if (TextUtils.isEmpty(groupId))
                    idHolderView.group.setText(detail.getGroupId());
                else
                    idHolderView.group.setText(detail.getDepartment());
                String displayLetter;
                // The avatar letter is the display name's first character, or whatever
                // Utils.getUserFirstLetters derives when there is no display name.
                if (TextUtils.isEmpty(detail.getDisplayName()))
                    displayLetter = Utils.getUserFirstLetters(detail);
                else
                    displayLetter = "" + detail.getDisplayName().charAt(0);
                String imageUri;
                // Local contacts load by photo URI; the others are keyed by IMP id.
                if (detail.isLocal())
                    imageUri = detail.getPhotoUri();
                else
                    imageUri = detail.getImpId();

                // A non-local contact with no IMP id falls back to its email address and then its
                // phone number, so the avatar lookup key may end up being either one.
                if (imageUri == null && !detail.isLocal())
                    if (detail.getEmailAddress() != null)
                        imageUri = detail.getEmailAddress();
                    else
                        imageUri = detail.getNumber();

                // A round letter drawable sized by FixedLargeStyle, passed to the image loader
                // along with the key, or shown directly when there is no key.
                TextDrawable drawable = drawableGenerator
                        .getRoundWithBorder(
                                context.getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.FixedLargeStyle),
                                displayLetter, 0, 1);

                // A local contact with no photo URI gets the fixed native user icon; a non-local
                // contact with no key gets the letter drawable.
                if (imageUri != null) {
                    if (detail.isLocal())
                        ImageLoadManager.getInstance(context).loadImageUri(
                                imageUri, drawable,
                                idHolderView.profileImage);
                    else
                        ImageLoadManager.getInstance(context).loadImage(
                                imageUri, drawable,
                                idHolderView.profileImage);
                } else if (!detail.isLocal())
                    idHolderView.profileImage.setImageDrawable(drawable);
                else {

                    Utils.tintColor(R.drawable.native_user_icon, R.color.PrimaryBackground);
                    idHolderView.profileImage.setImageResource(R.drawable.native_user_icon);
                }
                // The checkbox appears only in group mode, and is checked when the contact's group
                // id equals groupId ignoring case.
                if (!TextUtils.isEmpty(groupId)) {
                    idHolderView.isMember
                            .setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(detail.getGroupId()) && groupId.equalsIgnoreCase(detail.getGroupId())) {
                        idHolderView.isMember.setChecked(true);
                    } else
                        idHolderView.isMember.setChecked(false);
                } else
                    idHolderView.isMember.setVisibility(View.GONE);
                //For xsi users the favorite image is shown. ( xsi contacts are non-local contacts )
                if (mAdapterType == TYPE_DIRECTORY_LIST) {
                    if (!detail.isLocal()) {
                        boolean isFavorite = false;
                        // Favourite status is looked up by private id when the contact has no IMP
                        // id, and by IMP id otherwise.
                        if (TextUtils.isEmpty(detail.getImpId())) {
                            isFavorite = ContactsManager.getInstance().isFavoriteWithPrivateId(detail.getId());
                        } else {
                            isFavorite = ContactsManager.getInstance().isFavorite(detail.getImpId());
                        }
                        if (isFavorite) {
                            idHolderView.contactFavoriteImage.setImageResource(R.drawable.remove_favorite_selector);
                            Utils.tintColor(idHolderView.contactFavoriteImage, R.color.PrimaryBackground);
                        } else {
                            idHolderView.contactFavoriteImage.setImageResource(R.drawable.add_favorite_selector);
                            Utils.tintColor(idHolderView.contactFavoriteImage, R.color.PrimaryBackground);
                        }
                        // Position and list type travel as view tags so the single shared click
                        // listener can find the clicked contact.
                        idHolderView.contactFavoriteImage.setTag(R.id.contact_selected_position, position);
                        idHolderView.contactFavoriteImage.setTag(R.id.directory_result_list_type, listType);
                        idHolderView.contactFavoriteImage.setVisibility(View.VISIBLE);
                        idHolderView.contactFavoriteImage.setOnClickListener(mOnClickListener);
                    } else {
                        idHolderView.contactFavoriteImage.setImageResource(R.drawable.profile_local_contact);
                        Utils.tintColor(idHolderView.contactFavoriteImage, R.color.PrimaryBackground);
                        // Local contacts get a profile icon with no click handler, which also
                        // clears a listener left by a recycled remote row.
                        idHolderView.contactFavoriteImage.setOnClickListener(null);
                    }
                } else if (mAdapterType == TYPE_NEW_CHAT) {
                    idHolderView.contactFavoriteImage.setVisibility(View.GONE);
                }
            } else {
                // A null entry only becomes a loading row when it is the last position; the row
                // body is hidden and the spinner shown.
                if (getCount() == (position + 1)) {
                    idHolderView.rootView.setVisibility(View.GONE);
                    idHolderView.loadingIndicator.setVisibility(View.VISIBLE);
                }
            }

        }
        return view;
    }

    /**
     * Holds the child views of one row, stored as the row's tag so getView skips findViewById on
     * reuse.
     */
    public static class ListHolder {
        TextView firstName, lastName;

        ImageView profileImage;
        ImageView contactFavoriteImage;


        CheckBox isMember;

        TextView group;

        View rootView;

        ProgressBar loadingIndicator;
    }



    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        int retVal = 0;
        if (objects != null)
            retVal = objects.size();
        return retVal;
    }

    @Override
    public Object getItem(int position) {
        Object retVal = null;
        // The null check covers only the list itself; a position outside it is passed straight to
        // List.get.
        if (objects != null)
            retVal = objects.get(position);
        return retVal;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across changes to the list.
        return position;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        // Null or empty means rows are not in group mode.
        return groupId;
    }

    /**
     * @param groupId
     *            the groupId to set
     */
    public void setGroupId(String groupId) {
        // Changes the checkbox visibility and secondary line for rows bound from then on.
        this.groupId = groupId;
    }

}
