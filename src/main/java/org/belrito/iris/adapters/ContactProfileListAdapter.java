/*
 * Feeds a ListView with the rows of a contact profile. Each ProfileInfo in the list picks its row
 * layout through its own type. getView inflates that layout once, caches its child views in a
 * holder stored as the view's tag, and then binds the item's data on every call. The adapter mode
 * (enterprise by default, native address book, or unavailable) decides both which child views are
 * wired into the holder at inflation and which ones are filled in or hidden at binding. Clicks on
 * shortcuts and some row icons go to one listener supplied by the caller, and several icons carry
 * their ProfileInfo as tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ContactProfileListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ProfileInfo> objects;
	/**
	 * Scratch references that getView reassigns from the view's tag before binding, so no binding
	 * relies on what they held after an earlier call.
	 */
	private ProfileViewHolder profileViewHolder;
	private HeaderViewHolder headerViewHolder;
	private QuickLaunchHolder quickLaunchHolder;
	private LayoutInflater inflater;
	/**
	 * Returned as is from getViewTypeCount. Android requires every getItemViewType result to lie
	 * below it, so with type 4 in use the caller must pass at least 5.
	 */
	private int viewTypeCount;
	private View.OnClickListener onClickListener;
	private DrawableGenerator drawableGenerator;
	/**
	 * One of the TYPE_ constants below. It is read both when a row is inflated and when it is
	 * bound, so the two steps only line up if the mode is the same at both times.
	 */
	private int mAdapterType;

	/**
	 * Native mode hides the enterprise-only presence icon, location, mood and room shortcuts.
	 * Unavailable mode does the same and also hides the whole presence row of the header.
	 */
	public static final int TYPE_NATIVE_ADDRESS_BOOK = 1;
	public static final int TYPE_ENTERPRISE_ADDRESS_BOOK = 2;
	public static final int TYPE_UNAVAILABLE = 3;

	/**
	 * The list is kept by reference, so changes made to it by the caller show up once the list is
	 * refreshed, for example through notifyDataSetChanged.
	 */
	public ContactProfileListAdapter(Context context, ArrayList<ProfileInfo> objects, int viewTypeCount,
	        View.OnClickListener onClickListener) {
		this.context = context;
		this.objects = objects;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewTypeCount = viewTypeCount;
		this.onClickListener = onClickListener;

		// Create drawable generator
		this.drawableGenerator = new DrawableGenerator(context);
		// Enterprise stays the mode until setAdapterType is called.
		this.mAdapterType = TYPE_ENTERPRISE_ADDRESS_BOOK;
	}

	/**
	 * Call before rows are shown. Inflation wires holders for the mode in force at that moment,
	 * and a recycled view keeps that wiring, so a later change can leave holders whose fields do
	 * not match what the bind step reads.
	 */
	public void setAdapterType(int type) {
		this.mAdapterType = type;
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
		// Returns the row's view type, not its position, so all rows of the same type report the
		// same id.
		return objects.get(position).getType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The type comes from the item itself. For example, an item whose getType() is 0 gets the
		// header layout and 3 gets a profile list row.
		int type = getItemViewType(position);

		ProfileInfo bean = (ProfileInfo) getItem(position);

		// Initialize view if set to null
		if (null == convertView) {
			// check the type and parent view type, inflate the layout.
			// View types: 0 header, 4 shortcuts, 1 add to favorites, 3 profile list item
			if (type == 0) {
				// With a null parent, the layout parameters declared on the XML root are not
				// applied to the inflated view.
				convertView = inflater.inflate(R.layout.user_profile_header, null);
				headerViewHolder = new HeaderViewHolder();
				headerViewHolder.setUserAvatar((ImageView) convertView.findViewById(R.id.userPhoto));
				headerViewHolder.setUserName((TextView) convertView.findViewById(R.id.userName));

				// In these two modes only avatar, name and presence text are wired, and the
				// presence icon, location and mood fields stay null. The bind step must not touch
				// those fields in these modes.
				if (mAdapterType == TYPE_NATIVE_ADDRESS_BOOK || mAdapterType == TYPE_UNAVAILABLE) {
					headerViewHolder.setPresence((TextView) convertView.findViewById(R.id.presence));

					if (mAdapterType == TYPE_UNAVAILABLE) {
						(convertView.findViewById(R.id.presence_root)).setVisibility(View.GONE);
					} else {
						(convertView.findViewById(R.id.presence_root)).setVisibility(View.VISIBLE);
					}
					(convertView.findViewById(R.id.presence_icon)).setVisibility(View.GONE);
					(convertView.findViewById(R.id.location)).setVisibility(View.INVISIBLE);
					(convertView.findViewById(R.id.mood)).setVisibility(View.GONE);
					(convertView.findViewById(R.id.mood_panel)).setVisibility(View.GONE);
				} else {
					// Enterprise mode wires every header view, so presence, location and mood can
					// be filled in for each contact.
					headerViewHolder.setPresence((TextView) convertView.findViewById(R.id.presence));
					headerViewHolder.setPresenceIcon(convertView.findViewById(R.id.presence_icon));
					headerViewHolder.setUserLocation((TextView) convertView.findViewById(R.id.location));
					headerViewHolder.setUserMood((TextView) convertView.findViewById(R.id.mood));
					headerViewHolder.setUserMoodBackground(convertView.findViewById(R.id.mood_panel));
					// tint mood background color
					if (headerViewHolder.getUserMoodBackground() != null) {
						// The tinted mood background does not depend on the contact, so it is set
						// once here and survives recycling.
						Drawable d = Utils.tintColor(R.drawable.mood_bg, R.color.SecondaryBackground);
						headerViewHolder.getUserMoodBackground().setBackground(d);
					}
				}
				// Keeping the holder as tag lets the bind step reuse the cached child views
				// without another findViewById.
				convertView.setTag(headerViewHolder);
			} else if (type == 4) {
				convertView = inflater.inflate(R.layout.contact_profile_shortcuts, null);
				quickLaunchHolder = new QuickLaunchHolder();
				// Native and unavailable modes offer only the call shortcut. Chat and call-room
				// layouts are hidden and their holder fields stay null, while the join-room layout
				// is neither wired nor hidden here.
				if (mAdapterType == TYPE_NATIVE_ADDRESS_BOOK || mAdapterType == TYPE_UNAVAILABLE) {
					quickLaunchHolder.setCall((View) convertView.findViewById(R.id.shortcut_call_layout));
					if (quickLaunchHolder.getCall() != null) {
						Utils.tintColor((ImageView) quickLaunchHolder.getCall().findViewById(R.id.call),
						        R.color.PrimaryBackground);
					}
					(convertView.findViewById(R.id.shortcut_chat_layout)).setVisibility(View.GONE);
					(convertView.findViewById(R.id.shortcut_callroom_layout)).setVisibility(View.GONE);
				} else {
					// Enterprise mode wires all four shortcuts. Call, call room and chat get the
					// primary tint, and join room is left untinted.
					quickLaunchHolder.setChat((View) convertView.findViewById(R.id.shortcut_chat_layout));
					quickLaunchHolder.setCall((View) convertView.findViewById(R.id.shortcut_call_layout));
					quickLaunchHolder.setCallRoom((View) convertView.findViewById(R.id.shortcut_callroom_layout));
					quickLaunchHolder.setJoinRoom((View) convertView.findViewById(R.id.shortcut_joinroom_layout));

					if (quickLaunchHolder.getCall() != null) {
						Utils.tintColor((ImageView) quickLaunchHolder.getCall().findViewById(R.id.call),
						        R.color.PrimaryBackground);
					}
					if (quickLaunchHolder.getCallRoom() != null) {
						Utils.tintColor((ImageView) quickLaunchHolder.getCallRoom().findViewById(R.id.call_room),
						        R.color.PrimaryBackground);
					}

					if (quickLaunchHolder.getChat() != null) {
						Utils.tintColor((ImageView) quickLaunchHolder.getChat().findViewById(R.id.chat),
						        R.color.PrimaryBackground);
					}
				}
				convertView.setTag(quickLaunchHolder);
			} else if (type == 1) {
				// Type 1 rows get no holder and nothing is bound to them below. A type other than
				// 0, 1, 3 or 4 inflates nothing, so convertView stays null and getView returns
				// null.
				convertView = inflater.inflate(R.layout.add_to_favorites, null);
			} else if (type == 3) {
				convertView = inflater.inflate(R.layout.user_profile_list_item, null);
				// All nine views of the row are cached whatever the mode. The seven icons get the
				// primary tint once here, and binding may later re-tint call and favorite.
				profileViewHolder = new ProfileViewHolder();
				profileViewHolder.setTitle((TextView) convertView.findViewById(R.id.title));
				profileViewHolder.setValue((TextView) convertView.findViewById(R.id.value));
				profileViewHolder.setCall((ImageView) convertView.findViewById(R.id.profile_call));
				profileViewHolder.setChat((ImageView) convertView.findViewById(R.id.profile_chat));
				profileViewHolder.setMail((ImageView) convertView.findViewById(R.id.profile_mail));
				profileViewHolder.setLocalContact((ImageView) convertView.findViewById(R.id.profile_local_contacts));
				profileViewHolder.setFavorite((ImageView) convertView.findViewById(R.id.profile_favorite));
				profileViewHolder.setAddToGroup((ImageView) convertView.findViewById(R.id.profile_addToGroup));
				profileViewHolder.setLocationPin((ImageView) convertView.findViewById(R.id.profile_location_pin));
				// Tint all buttons with primary color
				Utils.tintColor(profileViewHolder.getAddToGroup(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getCall(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getChat(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getMail(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getFavorite(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getLocationPin(), R.color.PrimaryBackground);
				Utils.tintColor(profileViewHolder.getLocalContact(), R.color.PrimaryBackground);
				convertView.setTag(profileViewHolder);
			}
		}

		// Set header data
		if (type == 0) {
			// The holder is read back from the tag, so this binding works the same for fresh and
			// recycled headers.
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
			headerViewHolder.getUserName().setText(Utils.getDisplayName(bean.getInfo()));
			// A round drawable is built from the contact's first letters at the FixedXLargeStyle
			// size and handed to the image loader with the two frame resources.
			TextDrawable drawable = drawableGenerator.getRoundWithBorder(
			        context.getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle),
			        Utils.getUserFirstLetters(bean.getInfo()), Color.WHITE, 2);
			// Enterprise contacts load their avatar by getImpId(). Other contacts use the photo
			// URI, or fall back to the generic contact icon on the non-avatar frame when the URI
			// is empty.
			if (mAdapterType == TYPE_ENTERPRISE_ADDRESS_BOOK) {
				ImageLoadManager.getInstance(context.getApplicationContext()).loadImageWithBorder(
				        bean.getInfo().getImpId(), drawable, headerViewHolder.getUserAvatar(),
				        R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
			} else {
				if (!TextUtils.isEmpty(bean.getInfo().getPhotoUri())) {
					ImageLoadManager.getInstance(context.getApplicationContext()).loadImageWithBorder(
					        bean.getInfo().getPhotoUri(), drawable, headerViewHolder.getUserAvatar(),
					        R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
				} else {
					headerViewHolder.getUserAvatar().setBackgroundResource(R.drawable.profile_non_avatar_frame);
					Utils.tintColor(R.drawable.native_user_icon, R.color.PrimaryBackground);
					headerViewHolder.getUserAvatar().setImageResource(R.drawable.native_user_icon);
				}
			}

			// Presence is filled in only for enterprise contacts. A bean with an empty show value
			// is replaced by a new bean built from the unavailable presence string, so the header
			// shows the unavailable state instead of blank text.
			if (ContactProfileListAdapter.TYPE_ENTERPRISE_ADDRESS_BOOK == mAdapterType) {
				headerViewHolder.getPresence().setVisibility(View.VISIBLE);
				PresenceBean userPresence = bean.getPresenceBean();
				if (userPresence != null) {
					if (!TextUtils.isEmpty(userPresence.getShowValue())) {
						PresenceManager.getInstance().displayPresenceText(headerViewHolder.getPresence(), userPresence);
						PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(),
						        userPresence, 2);
					} else {
						String presenceString = PresenceManager.getInstance().getPresenceString(
						        PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
						PresenceBean presenceBean = new PresenceBean(presenceString);
						PresenceManager.getInstance().displayPresenceText(headerViewHolder.getPresence(), presenceBean);
						PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(),
						        presenceBean, 2);
					}
					// An empty location is hidden with INVISIBLE, which keeps its space, and its
					// icon is cleared so a recycled header does not keep the previous contact's
					// icon.
					String location = PresenceManager.getInstance().getLocationText(userPresence);
					if (!TextUtils.isEmpty(location)) {
						headerViewHolder.getUserLocation().setVisibility(View.VISIBLE);
						headerViewHolder.getUserLocation().setText(location);
						Drawable locationDrawable = Utils.tintColor(R.drawable.location_icon,
						        R.color.ContentBackground);
						headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(locationDrawable,
						        null, null, null);
					} else {
						headerViewHolder.getUserLocation().setVisibility(View.INVISIBLE);
						headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						        null);
					}

					// The status is treated as HTML: Html.fromHtml strips the markup and
					// EmojiHandler.convert then runs on the plain text. The mood view is shown
					// disabled.
					if (!TextUtils.isEmpty(userPresence.getStatus())) {
						// Mood icon
						headerViewHolder.getUserMoodBackground().setVisibility(View.VISIBLE);
						headerViewHolder.getUserMood().setVisibility(View.VISIBLE);
						headerViewHolder.getUserMood().setText(
						        EmojiHandler.convert(Html.fromHtml(userPresence.getStatus()).toString()));
						headerViewHolder.getUserMood().setEnabled(false);
					} else {
						headerViewHolder.getUserMood().setVisibility(View.GONE);
						headerViewHolder.getUserMoodBackground().setVisibility(View.GONE);
					}
				} else {
					// With no presence bean at all, the header shows the unavailable state and
					// hides location and mood entirely.
					String presenceString = PresenceManager.getInstance().getPresenceString(
					        PresenceBean.PresenceType.PRESENCE_UNAVAILABLE);
					PresenceBean presenceBean = new PresenceBean(presenceString);
					PresenceManager.getInstance().displayPresenceText(headerViewHolder.getPresence(), presenceBean);
					PresenceManager.getInstance().drawPresenceDrawable(headerViewHolder.getPresenceIcon(), presenceBean,
					        2);
					headerViewHolder.getUserLocation().setVisibility(View.INVISIBLE);
					headerViewHolder.getUserLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					headerViewHolder.getUserMood().setVisibility(View.GONE);
					headerViewHolder.getUserMoodBackground().setVisibility(View.GONE);
				}
			} else if (ContactProfileListAdapter.TYPE_NATIVE_ADDRESS_BOOK == mAdapterType) {
				// Native contacts show a fixed label with the local-contact icon in place of
				// presence. Unavailable mode binds nothing more, because its presence row was
				// hidden at inflation.
				headerViewHolder.getPresence().setText(R.string.android_contact);
				Drawable locationDrawable = Utils
				        .tintColor(R.drawable.profile_local_contact_small, R.color.ContentBackground);
				headerViewHolder.getPresence().setCompoundDrawablesWithIntrinsicBounds(locationDrawable, null, null,
				        null);
			}
		}
		// Set shortcut data
		else if (type == 4) {
			// Listeners are attached again on every bind, so recycled shortcut rows stay connected
			// to the caller's listener.
			quickLaunchHolder = (QuickLaunchHolder) convertView.getTag();
			if (mAdapterType == TYPE_NATIVE_ADDRESS_BOOK || mAdapterType == TYPE_UNAVAILABLE) {
				quickLaunchHolder.getCall().setOnClickListener(onClickListener);
			} else {
				// When the contact info is present but getImpId() is empty, all four enterprise
				// shortcuts are hidden. A null info skips this check.
				if (bean.getInfo() != null && TextUtils.isEmpty(bean.getInfo().getImpId())) {
					quickLaunchHolder.getCall().setVisibility(View.GONE);
					quickLaunchHolder.getChat().setVisibility(View.GONE);
					quickLaunchHolder.getCallRoom().setVisibility(View.GONE);
					quickLaunchHolder.getJoinRoom().setVisibility(View.GONE);
				}
				quickLaunchHolder.getChat().setOnClickListener(onClickListener);
				quickLaunchHolder.getCall().setOnClickListener(onClickListener);
				quickLaunchHolder.getCallRoom().setOnClickListener(onClickListener);
				quickLaunchHolder.getJoinRoom().setOnClickListener(onClickListener);
			}
		} else if (type == 3) {
			profileViewHolder = (ProfileViewHolder) convertView.getTag();
			profileViewHolder.getTitle().setText(bean.getTitle());
			profileViewHolder.getValue().setText(bean.getValue());
			// All title and values enable unless we specified the state
			profileViewHolder.getTitle().setEnabled(true);
			profileViewHolder.getValue().setEnabled(true);

			// Set default visibilities
			profileViewHolder.getValue().setVisibility(View.VISIBLE);
			// Every icon starts hidden, and the title checks below turn on only the ones that
			// match. This reset keeps a recycled row from showing a previous row's icons or dimmed
			// state.
			profileViewHolder.getCall().setVisibility(View.GONE);
			profileViewHolder.getMail().setVisibility(View.GONE);
			profileViewHolder.getChat().setVisibility(View.GONE);
			profileViewHolder.getFavorite().setVisibility(View.GONE);
			profileViewHolder.getAddToGroup().setVisibility(View.GONE);
			profileViewHolder.getLocationPin().setVisibility(View.GONE);
			profileViewHolder.getLocalContact().setVisibility(View.GONE);

			// Rows are recognised by comparing getTitle() with string resource ids. For example, a
			// title of R.string.groups in enterprise mode shows a clickable add-to-group icon and
			// hides an empty value.
			if (bean.getTitle() == R.string.groups) {
				if (mAdapterType != TYPE_NATIVE_ADDRESS_BOOK && mAdapterType != TYPE_UNAVAILABLE) {
					if (TextUtils.isEmpty(bean.getValue())) {
						profileViewHolder.getValue().setVisibility(View.GONE);
					} else {
						profileViewHolder.getValue().setVisibility(View.VISIBLE);
					}
					profileViewHolder.getAddToGroup().setVisibility(View.VISIBLE);
					// The bean is stored as the icon's tag, so the shared listener can get the
					// row's ProfileInfo from the clicked view.
					profileViewHolder.getAddToGroup().setTag(bean);
					profileViewHolder.getAddToGroup().setOnClickListener(onClickListener);
				} else {
					// In native and unavailable modes the icon stays visible, but both texts are
					// disabled and the icon's drawable is dimmed with a color filter.
					profileViewHolder.getAddToGroup().setVisibility(View.VISIBLE);
					// Disable when it comes to native or unavailable case
					profileViewHolder.getTitle().setEnabled(false);
					profileViewHolder.getValue().setEnabled(false);
					profileViewHolder.getAddToGroup().getDrawable()
					        .setColorFilter(ContextCompat.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
				}
			} else {
				if (bean.getTitle() == R.string.profile_work_phone || bean.getTitle() == R.string.profile_extension
				        || bean.getTitle() == R.string.profile_dial_in || bean.getTitle() == R.string.profile_mobile
				        || bean.getTitle() == R.string.profile_personal_phone) {
					// Dial-in is matched against the localized "unavailable" string, ignoring
					// case. A match dims the call icon and the value text. Any other phone-like
					// row restores the primary colors, since a recycled row may still carry the
					// dimmed ones.
					if (bean.getTitle() == R.string.profile_dial_in
					        && bean.getValue().equalsIgnoreCase(context.getString(R.string.unavailable))) {
						Utils.tintColor(profileViewHolder.getCall(), R.color.DimmedText);
						profileViewHolder.getValue()
						        .setTextColor(ContextCompat
						                .getColor(context, R.color.DimmedText));
					} else {
						Utils.tintColor(profileViewHolder.getCall(), R.color.PrimaryBackground);
						profileViewHolder.getValue()
						        .setTextColor(ContextCompat
						                .getColor(context, R.color.PrimaryContentText));
					}
					// Any of the five phone-like titles shows the call icon, tagged with its bean.
					profileViewHolder.getCall().setVisibility(View.VISIBLE);
					profileViewHolder.getCall().setTag(bean);
				}
			}

			// Email rows show the mail icon and IM rows show the chat icon, each tagged with its
			// bean.
			if (bean.getTitle() == R.string.profile_email) {
				profileViewHolder.getMail().setVisibility(View.VISIBLE);
				profileViewHolder.getMail().setTag(bean);
			}

			if (bean.getTitle() == R.string.profile_im) {
				profileViewHolder.getChat().setVisibility(View.VISIBLE);
				profileViewHolder.getChat().setTag(bean);
			}

			// Repeats the native and unavailable dimming for groups rows and applies it to
			// add_to_groups rows too. In enterprise mode an add_to_groups row gets no icon from
			// these checks.
			if (bean.getTitle() == R.string.add_to_groups || bean.getTitle() == R.string.groups) {
				if (mAdapterType == TYPE_NATIVE_ADDRESS_BOOK || mAdapterType == TYPE_UNAVAILABLE) {
					profileViewHolder.getAddToGroup().setVisibility(View.VISIBLE);
					// Disable when it comes to native or unavailable case
					profileViewHolder.getTitle().setEnabled(false);
					profileViewHolder.getValue().setEnabled(false);
					profileViewHolder.getAddToGroup().getDrawable()
					        .setColorFilter(ContextCompat.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
				}
			}

			// The shown title follows isSelected rather than the stored title. A selected bean
			// reads remove_favorite with the remove icon, and an unselected one reads
			// add_to_favorite with the add icon. Both are tinted again after the image is
			// replaced.
			if (bean.getTitle() == R.string.add_to_favorite || bean.getTitle() == R.string.remove_favorite) {
				if (TextUtils.isEmpty(bean.getValue())) {
					profileViewHolder.getValue().setVisibility(View.GONE);
				} else {
					profileViewHolder.getValue().setVisibility(View.VISIBLE);
				}
				if (bean.isSelected()) {
					profileViewHolder.getFavorite().setVisibility(View.VISIBLE);
					profileViewHolder.getTitle().setText(R.string.remove_favorite);
					profileViewHolder.getFavorite().setImageResource(R.drawable.remove_favorite_selector);
					Utils.tintColor(profileViewHolder.getFavorite(), R.color.PrimaryBackground);
				} else {
					profileViewHolder.getFavorite().setVisibility(View.VISIBLE);
					profileViewHolder.getTitle().setText(R.string.add_to_favorite);
					profileViewHolder.getFavorite().setImageResource(R.drawable.add_favorite_selector);
					Utils.tintColor(profileViewHolder.getFavorite(), R.color.PrimaryBackground);
				}
				// In native and unavailable modes the favorite row is shown disabled and its icon
				// is dimmed.
				if (mAdapterType == TYPE_NATIVE_ADDRESS_BOOK || mAdapterType == TYPE_UNAVAILABLE) {
					// Disable when it comes to native or unavailable case
					profileViewHolder.getTitle().setEnabled(false);
					profileViewHolder.getValue().setEnabled(false);
					Utils.tintColor(profileViewHolder.getFavorite().getDrawable(), R.color.DimmedText);
				}
			}
			// The local-contact icon is shown, made non-clickable and given no listener here. An
			// empty value hides the value text.
			if (bean.getTitle() == R.string.view_in_android_contacts) {
				profileViewHolder.getLocalContact().setVisibility(View.VISIBLE);
				profileViewHolder.getLocalContact().setClickable(false);
				if (TextUtils.isEmpty(bean.getValue())) {
					profileViewHolder.getValue().setVisibility(View.GONE);
				} else {
					profileViewHolder.getValue().setVisibility(View.VISIBLE);
				}
			}

			// SMS rows reuse the mail icon and, unlike email rows, attach the shared listener to
			// it.
			if (bean.getTitle() == R.string.profile_send_sms) {
				profileViewHolder.getMail().setVisibility(View.VISIBLE);
				profileViewHolder.getMail().setTag(bean);
				profileViewHolder.getMail().setOnClickListener(onClickListener);
			}

			// Address rows show the location pin with its bean as tag and the shared listener
			// attached.
			if (bean.getTitle() == R.string.profile_address) {
				profileViewHolder.getLocationPin().setVisibility(View.VISIBLE);
				profileViewHolder.getLocationPin().setTag(bean);
				profileViewHolder.getLocationPin().setOnClickListener(onClickListener);
			}
		}

		return convertView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int pos) {
		// No mapping is applied: the item's getType() is returned as is, so ProfileInfo types
		// double as view types.
		ProfileInfo profile = (ProfileInfo) getItem(pos);
		int viewType = profile.getType();
		return viewType;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	/**
	 * Contact list item view holder
	 * 
	 */
	class ProfileViewHolder {
		/**
		 * All nine views are wired at inflation whatever the mode, so every getter returns the
		 * view found in the row layout.
		 */
		private TextView title;
		private TextView value;
		private ImageView call;
		private ImageView mail;
		private ImageView chat;
		private ImageView favorite;
		private ImageView addToGroup;
		private ImageView locationPin;
		private ImageView localContact;

		public ImageView getAddToGroup() {
			return addToGroup;
		}

		public void setAddToGroup(ImageView addToGroup) {
			this.addToGroup = addToGroup;
		}

		public ImageView getCall() {
			return call;
		}

		public ImageView getMail() {
			return mail;
		}

		public void setCall(ImageView call) {
			this.call = call;
		}

		public void setMail(ImageView mail) {
			this.mail = mail;
		}

		public ImageView getChat() {
			return chat;
		}

		public void setFavorite(ImageView favorite) {
			this.favorite = favorite;
		}

		public ImageView getFavorite() {
			return favorite;
		}

		public void setChat(ImageView chat) {
			this.chat = chat;
		}

		public TextView getTitle() {
			return title;
		}

		public void setTitle(TextView title) {
			this.title = title;
		}

		public TextView getValue() {
			return value;
		}

		public void setValue(TextView value) {
			this.value = value;
		}

		public ImageView getLocationPin() {
			return locationPin;
		}

		public void setLocationPin(ImageView locationPin) {
			this.locationPin = locationPin;
		}

		public void setLocalContact(ImageView localContact) {
			this.localContact = localContact;
		}

		public ImageView getLocalContact() {
			return localContact;
		}
	}

	/**
	 * Contact profile header view holder
	 * 
	 */
	class HeaderViewHolder {
		/**
		 * Only userAvatar, userName and presence are set in every mode. The other fields stay null
		 * unless the header was inflated in enterprise mode.
		 */
		private ImageView userAvatar;
		private TextView userName;
		private TextView presence;
		private TextView userLocation;
		private TextView userMood;
		private View presenceIcon;
		private View userMoodBackground;

		public View getUserMoodBackground() {
			return userMoodBackground;
		}

		public void setUserMoodBackground(View userMoodBackground) {
			this.userMoodBackground = userMoodBackground;
		}

		public TextView getUserMood() {
			return userMood;
		}

		public void setUserMood(TextView userMood) {
			this.userMood = userMood;
		}

		public TextView getUserName() {
			return userName;
		}

		public void setUserName(TextView userName) {
			this.userName = userName;
		}

		public TextView getPresence() {
			return presence;
		}

		public void setPresence(TextView presence) {
			this.presence = presence;
		}

		public TextView getUserLocation() {
			return userLocation;
		}

		public void setUserLocation(TextView userLocation) {
			this.userLocation = userLocation;
		}

		public ImageView getUserAvatar() {
			return userAvatar;
		}

		public void setUserAvatar(ImageView userAvatar) {
			this.userAvatar = userAvatar;
		}

		public void setPresenceIcon(View presenceIcon) {
			this.presenceIcon = presenceIcon;
		}

		public View getPresenceIcon() {
			return presenceIcon;
		}

	}

	/**
	 * Contact Quick launch shortcuts view holder
	 * 
	 */
	class QuickLaunchHolder {
		/**
		 * Only call is set in every mode. Chat, callRoom and joinRoom stay null unless the row was
		 * inflated in enterprise mode.
		 */
		private View chat;
		private View call;
		private View callRoom;
		private View joinRoom;

		public View getChat() {
			return chat;
		}

		public void setChat(View chat) {
			this.chat = chat;
		}

		public View getCall() {
			return call;
		}

		public void setCall(View call) {
			this.call = call;
		}

		public View getCallRoom() {
			return callRoom;
		}

		public void setCallRoom(View callRoom) {
			this.callRoom = callRoom;
		}

		public View getJoinRoom() {
			return joinRoom;
		}

		public void setJoinRoom(View joinRoom) {
			this.joinRoom = joinRoom;
		}
	}
}
