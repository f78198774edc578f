/*
 * Supplies rows for an Android list of groups, each row showing the group name, up to three member
 * avatars, an ellipsis marker for larger groups, and a delete button revealed by swiping. The list
 * widget calls getCount, getItem and getView. getView inflates a row once, caches its child views
 * in a ViewHolder stored as the row's tag, and rebinds those views whenever the row is reused for
 * another position. Each row's SwipeLayout reports to a listener that shares the lastSwipedLayout
 * field, so opening one row closes the row opened before it. Delete clicks go to the listener
 * given to the constructor, with the row's Group as the button's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.customviews.DrawableGenerator;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.imagecache.ImageLoadManager;
import org.belrito.iris.util.Utils;

/**
 * The Class Group list adapter.
 */
public class GroupListAdapter extends BaseAdapter {
    /**
     * The Last swiped layout.
     */
    private SwipeLayout lastSwipedLayout;

    /**
     * Instantiates a new Group list adapter.
     *
     * @param context  the context
     * @param objects  the objects
     * @param listener the listener
     */
    public GroupListAdapter(Context context, List<Group> objects, View.OnClickListener listener) {
        // The group list is held by reference, not copied, so changes the caller makes to it
        // appear at the next getView once the list widget redraws.
        this.context = context;
        this.objects = objects;
        // The inflater and the DrawableGenerator are created once here and reused for every row,
        // rather than on each getView call.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        drawableGenerator = new DrawableGenerator(context);
        this.onClickListener = listener;

    }

    /**
     * The View holder.
     */
    private ViewHolder viewHolder;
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
    private List<Group> objects;
    /**
     * The Drawable generator.
     */
    private DrawableGenerator drawableGenerator;
    /**
     * The On click listener.
     */
    private View.OnClickListener onClickListener;

    /**
     * The row count follows the list size, so an empty list shows no rows.
     */
    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    /**
     * The id is just the position, so it does not stay tied to a Group if the list is reordered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds the Group at position into a row, reusing view when the list widget passes a recycled
     * one. The holder is written to the viewHolder field on each call and read back within the
     * same call, so the field carries nothing that matters between calls.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A null view means no recycled row is available: a new one is inflated, its children are
        // looked up once, and the swipe listener is attached. Recycled rows skip all of this
        // because they already carry their tag and listener.
        if (view == null) {
            // Passing no parent and attachToRoot false returns the inflated root itself, which is
            // cast to SwipeLayout below, so the layout's root element must be a SwipeLayout.
            view = inflater.inflate(R.layout.group_list_item, null, false);
            viewHolder = new ViewHolder();
            viewHolder.setGroupName((TextView) view
                    .findViewById(R.id.group_name));
            viewHolder
                    .setGroupImage((ImageView) view.findViewById(R.id.groupPhoto));
            viewHolder
                    .setGroupImage1((ImageView) view.findViewById(R.id.groupPhoto1));
            viewHolder
                    .setGroupImage2((ImageView) view.findViewById(R.id.groupPhoto2));
            viewHolder.setElipse((ImageView) view.findViewById(R.id.elipse));
            // The ellipsis tint is applied only at inflation and never changed on rebind, so a
            // recycled row keeps it.
            Utils.tintColor((ImageView) view.findViewById(R.id.elipse), R.color.PrimaryBackground);
            viewHolder.setSwipeDelete((Button) view.findViewById(R.id.swipeDelete));

            // Storing the holder as the tag is what lets the else branch below find the child
            // views again without calling findViewById.
            view.setTag(viewHolder);
            ((SwipeLayout) view).addSwipeListener(new SwipeLayout.SwipeListener() {

                // Only onStartOpen does any work. Before a row begins to open, the row remembered
                // from the last open is closed, and the new row becomes the remembered one.
                // Example: open row A, then start opening row B; A's close(true) runs and
                // lastSwipedLayout now points at B.
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    if (lastSwipedLayout != null) {
                        lastSwipedLayout.close(true);
                    }
                    lastSwipedLayout = layout;
                }

                // The remaining callbacks are required by the SwipeListener interface and are left
                // empty.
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
            // For a recycled row, the holder set at inflation comes back from the tag and still
            // points at this row's own child views.
            viewHolder = (ViewHolder) view.getTag();
        }

        // The position must lie in 0 to getCount()-1, because List.get throws for any other index.
        Group group = objects.get(position);

        viewHolder.getGroupName().setText(group.getGroupName());
        // The same listener object serves every row's delete button. The tag set next is what
        // tells one row's click apart from another's.
        viewHolder.getSwipeDelete().setOnClickListener(onClickListener);
        // The tag is replaced on every bind, so after reuse it names the Group now shown, not the
        // one shown before.
        viewHolder.getSwipeDelete().setTag(group);

        // Avatars are drawn only when the member list holds at least one member. A null or empty
        // member list falls to the final else, which hides every slot and the ellipsis.
        if (group != null && group.getGroupMemberList() != null && group.getGroupMemberList().size() > 0) {

            // Every slot starts hidden, so a reused row keeps no avatar from its previous group.
            viewHolder.getGroupImage().setVisibility(View.GONE);
            viewHolder.getGroupImage1().setVisibility(View.GONE);
            viewHolder.getGroupImage2().setVisibility(View.GONE);
            // With three or more members, the first three fill the three slots in list order, and
            // any members beyond the third are shown only as the ellipsis. Example: five members
            // fill slots 0, 1 and 2 and show the ellipsis; exactly three members fill the same
            // slots with the ellipsis hidden.
            if (group.getGroupMemberList().size() >= 3) {

                // A slot is made visible and filled only when its member has a contact. With no
                // contact, the slot stays hidden.
                if (group.getGroupMemberList().get(0).getContact() != null) {
                    viewHolder.getGroupImage().setVisibility(View.VISIBLE);
                    // A member with an id gets its picture through ImageLoadManager, which is
                    // handed the id, the initials drawable and the target view. A member without
                    // an id gets only the initials drawable, set at once.
                    if (group.getGroupMemberList().get(0).getContact().getImpId() != null) {

                        // The initials drawable is built before the load call, sized by the
                        // FixedLargeStyle dimension and given the ContentBackground color.
                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(0).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage());
                    } else {
                        // With no id there is nothing to load, so the initials drawable is the
                        // final image for this slot.
                        viewHolder.getGroupImage().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }
                }

                // The second and third slots repeat the first slot's steps for the members at
                // index 1 and 2. Each is checked for a contact on its own, so one missing contact
                // hides only its own slot.
                if (group.getGroupMemberList().get(1).getContact() != null) {
                    viewHolder.getGroupImage1().setVisibility(View.VISIBLE);
                    if (group.getGroupMemberList().get(1).getContact().getImpId() != null) {

                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(1).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage1());
                    } else {
                        viewHolder.getGroupImage1().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }
                }

                if (group.getGroupMemberList().get(2).getContact() != null) {
                    viewHolder.getGroupImage2().setVisibility(View.VISIBLE);
                    if (group.getGroupMemberList().get(2).getContact().getImpId() != null) {

                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(2).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(2).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage2());
                    } else {
                        viewHolder.getGroupImage2().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(2).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }
                }

                // The ellipsis stands for members that have no slot. It shows only when more than
                // three members exist, and it is hidden again for exactly three because a recycled
                // row may have shown it.
                if (group.getGroupMemberList().size() > 3) {
                    viewHolder.getElipse().setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getElipse().setVisibility(View.GONE);
                }

            } else if (group.getGroupMemberList().size() == 2) {
                // With two members, the ellipsis and the third slot are set gone, and members 0
                // and 1 fill the first two slots in the same way as the branch above.
                viewHolder.getElipse().setVisibility(View.GONE);
                viewHolder.getGroupImage2().setVisibility(View.GONE);
                if (group.getGroupMemberList().get(0).getContact() != null) {
                    viewHolder.getGroupImage().setVisibility(View.VISIBLE);
                    if (group.getGroupMemberList().get(0).getContact().getImpId() != null) {

                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(0).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage());
                    } else {
                        viewHolder.getGroupImage().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }
                }

                if (group.getGroupMemberList().get(1).getContact() != null) {
                    viewHolder.getGroupImage1().setVisibility(View.VISIBLE);
                    if (group.getGroupMemberList().get(1).getContact().getImpId() != null) {

                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(1).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage1());
                    } else {
                        viewHolder.getGroupImage1().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(1).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }

                }
            } else {
                // One member is the only size left once the outer check has ruled out an empty
                // list, so only the first slot can show.
                viewHolder.getElipse().setVisibility(View.GONE);
                viewHolder.getGroupImage1().setVisibility(View.GONE);
                viewHolder.getGroupImage2().setVisibility(View.GONE);
                if (group.getGroupMemberList().get(0).getContact() != null) {
                    viewHolder.getGroupImage().setVisibility(View.VISIBLE);
                    if (group.getGroupMemberList().get(0).getContact().getImpId() != null) {

                        ImageLoadManager.getInstance(context).loadImage(group.getGroupMemberList().get(0).getContact().getImpId(),
                                drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                        Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1), viewHolder.getGroupImage());
                    } else {
                        viewHolder.getGroupImage().setImageDrawable(drawableGenerator.getRoundWithBorder(context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle),
                                Utils.getUserFirstLetters(group.getGroupMemberList().get(0).getContact()), ContextCompat.getColor(context, R.color.ContentBackground), 1));
                    }
                }
            }
        } else {
            // A group with a null or empty member list shows no avatars and no ellipsis, while its
            // name and delete button are still bound above.
            viewHolder.getGroupImage().setVisibility(View.GONE);
            viewHolder.getGroupImage1().setVisibility(View.GONE);
            viewHolder.getGroupImage2().setVisibility(View.GONE);
            viewHolder.getElipse().setVisibility(View.GONE);
        }
        // The returned row is either the new inflation or the recycled view passed in, now bound
        // to this position.
        return view;
    }

    /**
     * The type View holder.
     */
    class ViewHolder {
        /**
         * The Elipse.
         */
        private ImageView elipse;
        /**
         * The Group image 1.
         */
        private ImageView groupImage1;
        /**
         * The Group image 2.
         */
        private ImageView groupImage2;
        /**
         * The Group image.
         */
        private ImageView groupImage;
        /**
         * The Group name.
         */
        private TextView groupName;
        /**
         * The Swipe delete.
         */
        private Button swipeDelete;

        /**
         * Gets elipse.
         *
         * @return the elipse
         */
        public ImageView getElipse() {
            // The holder's accessors only store and return the child views found at inflation, and
            // none of them checks for null.
            return elipse;
        }

        /**
         * Sets elipse.
         *
         * @param elipse the elipse
         */
        public void setElipse(ImageView elipse) {
            this.elipse = elipse;
        }

        /**
         * Gets group image 1.
         *
         * @return the group image 1
         */
        public ImageView getGroupImage1() {
            return groupImage1;
        }

        /**
         * Sets group image 1.
         *
         * @param groupImage1 the group image 1
         */
        public void setGroupImage1(ImageView groupImage1) {
            this.groupImage1 = groupImage1;
        }

        /**
         * Gets group image 2.
         *
         * @return the group image 2
         */
        public ImageView getGroupImage2() {
            return groupImage2;
        }

        /**
         * Sets group image 2.
         *
         * @param groupImage2 the group image 2
         */
        public void setGroupImage2(ImageView groupImage2) {
            this.groupImage2 = groupImage2;
        }

        /**
         * Gets group name.
         *
         * @return the group name
         */
        public TextView getGroupName() {
            return groupName;
        }

        /**
         * Sets group name.
         *
         * @param groupName the group name
         */
        public void setGroupName(TextView groupName) {
            this.groupName = groupName;
        }

        /**
         * Gets group image.
         *
         * @return the group image
         */
        public ImageView getGroupImage() {
            return groupImage;
        }

        /**
         * Sets group image.
         *
         * @param groupImage the group image
         */
        public void setGroupImage(ImageView groupImage) {
            this.groupImage = groupImage;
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
    }
}
