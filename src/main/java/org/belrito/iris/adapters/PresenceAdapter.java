package org.belrito.iris.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.manager.PresenceManager;

/**
 * The class which acts as the adapter for the list of presence types.
 */
public class PresenceAdapter extends RecyclerView.Adapter<PresenceAdapter.PresenceViewHolder> {

    public static final int HOLDER_TYPE_PRESENCE = 1;

    /**
     * The presence list which contains the list of presence bean objects containing the availability status
     * for each presence type.
     */
    private List<PresenceBean> objects;

    private Context mContext;

    /**
     * Holds only the single presence type.
     */
    private ArrayList<Integer> viewTypeList = new ArrayList<>();
    private View.OnClickListener mClickListener;

    /**
     * Sets the onClickListener for the adapter after which the adapter passes that listener to all of its child views
     * @param listener - the click listener for the child views inside the adapter.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }


    /**
     * The constructor for the presence adapter
     *
     * @param context - the java context.
     * @param objects - the list of presence beans containing availability status for each presence type.
     */
    public PresenceAdapter(Context context, List<PresenceBean> objects) {

        this.mContext = context;
        this.objects = objects;

        populateViewType();
    }

    private void populateViewType() {
        viewTypeList.add(HOLDER_TYPE_PRESENCE);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so onCreateViewHolder always takes the inflating branch.
        return HOLDER_TYPE_PRESENCE;
    }

    @Override
    public PresenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PresenceViewHolder presenceViewHolder;

        switch (viewType) {

            case HOLDER_TYPE_PRESENCE:
                // The parent is passed with attach set to false, so the row gets the
                // RecyclerView's layout params without being added twice.
                View presenceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent, false);
                presenceViewHolder = new PresenceViewHolder(presenceView);
                break;
            default:
                presenceViewHolder = null;
        }

        return presenceViewHolder;
    }

    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids are not enabled, so the default implementation returns NO_ID.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(PresenceViewHolder presenceViewHolder, int position) {
        PresenceBean presenceBean = objects.get(position);
        // The tag is rewritten on every bind because holders are reused for other positions.
        presenceViewHolder.presenceShow.setTag(position);
        presenceViewHolder.presenceShow.setText(presenceBean.getShow());
        if (position == 0) {
            // The first entry shows no presence icon
            presenceViewHolder.presenceIcon.setVisibility(View.INVISIBLE);
        } else {
            presenceViewHolder.presenceIcon.setVisibility(View.VISIBLE);
            PresenceManager.getInstance().drawPresenceDrawable(presenceViewHolder.presenceIcon, presenceBean, 2);
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class PresenceViewHolder extends RecyclerView.ViewHolder {

        private TextView presenceShow;
        private View presenceIcon;

        public PresenceViewHolder(View view) {
            super(view);
            presenceShow = (TextView) view.findViewById(R.id.title);
            presenceIcon = view.findViewById(R.id.presence_icon);
            view.setOnClickListener(mClickListener);
        }
    }
}
