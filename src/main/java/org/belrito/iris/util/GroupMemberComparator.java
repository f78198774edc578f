/*
 * Comparator for sorting lists that mix GroupMember and Contact entries. It takes each entry's
 * Contact and compares the formatted names in lower case with String.compareTo.
 */
package org.belrito.iris.util;

import com.belrito.android.umslibrary.logger.Log;

import java.util.Comparator;

import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.GroupMember;

/**
 * Orders GroupMember or Contact objects by their lower-cased formatted name. A null contact sorts
 * after named ones; any other type ends in the caught exception and compares as 0.
 */
public class GroupMemberComparator implements Comparator<Object>
{
  private static final String TAG = GroupMemberComparator.class.getName();

  @Override
  public int compare(Object o1, Object o2)
  {
    int compare = 0;
    try
    {
      Contact contact1 = null;
      Contact contact2 = null;
      String firstDisplayName = null;
      String secondDisplayName = null;
      // Anything that is not a GroupMember is cast to Contact. A null argument passes the cast as
      // a null contact, and a GroupMember with no contact also gives null.
      if (o1 instanceof GroupMember)
        contact1 = ((GroupMember) o1).getContact();
      else
        contact1 = ((Contact) o1);
      if (o2 instanceof GroupMember)
        contact2 = ((GroupMember) o2).getContact();
      else
        contact2 = ((Contact) o2);
      if (contact1 != null)
        firstDisplayName = contact1.getFormattedName().toLowerCase();
      if (contact2 != null)
        secondDisplayName = contact2.getFormattedName().toLowerCase();
      // Two unnamed entries compare as 0, and a null formatted name throws inside the try, which
      // also yields 0. Example: "anna" against "Bob" is negative because both are lowered first.
      if (firstDisplayName != null && secondDisplayName != null)
        compare = firstDisplayName.compareTo(secondDisplayName);
      else if (firstDisplayName != null)
        compare = -1;
      else if (secondDisplayName != null)
        compare = 1;
    }
    catch (Exception ex)
    {
      Log.e(TAG, ex.getMessage(), ex);
    }
    return compare;
  }
}
