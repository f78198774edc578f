/*
 * Shows chosen ContactInfo entries as token views inside the token completion field. Each token is
 * inflated from the contact_token layout and shows the contact's display name. Free text that
 * matches no suggestion becomes a placeholder contact, except when it equals the signed-in user's
 * own ImpId.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import org.belrito.iris.R;
import org.belrito.iris.manager.XSIManager;
import org.belrito.iris.util.Utils;

public class ContactsCompletionView extends TokenCompleteTextView<ContactInfo> {

    public ContactsCompletionView(Context context) {
        super(context);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        // Any selection that is not a ContactInfo is handed to the superclass as null.
        if (object instanceof ContactInfo) {
            return super.convertSelectionToString(object);
        } else {
            return super.convertSelectionToString(null);
        }
    }

    @Override
    protected View getViewForObject(ContactInfo person) {

        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; with attachToRoot false, the view is
        // returned unattached.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        ((TextView) view.findViewById(R.id.name)).setText(Utils.getDisplayName(person));

        return view;
    }

    @Override
    protected ContactInfo defaultObject(String completionText) {
        ContactInfo info;
        // The match ignores case. When it matches, null is returned, so the user's own ImpId
        // yields no contact; the profile null check avoids this test before profile data exists.
        if (XSIManager.getInstance().getUserProfileData() != null
                && completionText.equalsIgnoreCase(XSIManager.getInstance().getUserProfileData().getImpId())) {
            info = null;
        } else {
            // The placeholder uses the typed text as its id, ImpId, first name and display name,
            // and sets the phone and email fields to empty strings rather than null.
            info = new ContactInfo();
            info.setId(completionText);
            info.setImpId(completionText);
            info.setFirstName(completionText);
            info.setDisplayName(completionText);
            info.setMobile("");
            info.setEmailAddress("");
            info.setNumber("");
            info.setExtension("");
        }

        return info;
    }

    /**
     * Left empty, so filter completion triggers no extra work in this view.
     */
    @Override
    public void onFilterComplete(int count) {
    }

}
