/*
 * Shows a dialog listing four presence choices and applies the one the user taps through
 * PresenceManager. getPresenceList builds fixed rows that PresenceAdapter displays with this
 * fragment as click handler, and onClick reads the tapped row's index from the title view's tag.
 * Index 0 clears the user's presence. Any other index copies the current presence with the chosen
 * show value and priority and sends it. Each request shows a progress dialog, and on response or
 * failure both that dialog and this one close.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.R;
import org.belrito.iris.adapters.PresenceAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.manager.PresenceManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SetMyAvailability extends BaseDialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener {
	public static final String TAG = SetMyAvailability.class.getSimpleName();
	private View root;
	private ImageView close;
	/**
	 * Kept in display order, because setPresence looks entries up by the tapped row's index.
	 */
	private List<PresenceBean> presenceList;
	private RecyclerView recyclerView;
	private PresenceAdapter presenceAdapter;
	private DialogInterface.OnDismissListener onDismissListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_set_my_availability, null, false);
		Analytics.getInstance().logScreenName("Set My Availability");
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getUiControls(view);
		initialize();
		bindCallbacks();
		requestData();
		// Built after getUiControls so recyclerView is already bound.
		presenceList = getPresenceList();
		presenceAdapter = new PresenceAdapter(getActivity(), presenceList);
		presenceAdapter.setOnClickListener(this);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
		recyclerView.setAdapter(presenceAdapter);
	}

	@Override
	public void getUiControls(View root) {
		close = (ImageView) root.findViewById(R.id.close);
		Utils.tintColor(close, R.color.ContentBackground);
		close.setOnClickListener(this);
		recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
	}

	@Override
	public void initialize() {

	}

	@Override
	public void bindCallbacks() {
	}

	@Override
	public void requestData() {
	}

	/**
	 * onClick treats index 0 as the automatic choice and clears presence for it, so that row must
	 * stay first; it carries no priority, while the online, away and busy rows carry
	 * PresenceManager's matching priorities.
	 */
	private List<PresenceBean> getPresenceList() {
		presenceList = new ArrayList<>();

		/****Add Automatic Presence  PLease don't change this order  ******/
		PresenceBean presenceBean = new PresenceBean();
		presenceBean.setShow(getString(R.string.status_automatic));
		presenceList.add(presenceBean);

		presenceBean = new PresenceBean();
		presenceBean.setShow(getString(R.string.status_online));
		presenceBean.setPriority(PresenceManager.PRESENCE_ON_MOBILE_PRIORITY);
		presenceList.add(presenceBean);

		presenceBean = new PresenceBean();
		presenceBean.setShow(getString(R.string.status_away));
		presenceBean.setPriority(PresenceManager.PRESENCE_AWAY_PRIORITY);
		presenceList.add(presenceBean);

		presenceBean = new PresenceBean();
		presenceBean.setShow(getString(R.string.status_busy));
		presenceBean.setPriority(PresenceManager.PRESENCE_IN_BUSY_PRIORITY);
		presenceList.add(presenceBean);

		return presenceList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.close:
				dismiss();
				break;
			case R.id.presence_list_parent:
				// Relies on the adapter tagging each row's title view with its position as an
				// Integer.
				int index = (Integer) v.findViewById(R.id.title).getTag();

				// Example: tapping the busy row gives index 3, so setPresence(3) sends the busy
				// priority.
				if (index == 0)
					deletePresence();
				else
					setPresence(index);
				break;

			default:
				break;
		}
	}

	private void deletePresence() {
		Utils.showProgressDialog(getActivity(), "");
		Analytics.getInstance().logEvent("Presence", "Availability", "clear");
		// Success and failure are handled alike: the progress dialog and this dialog close
		// whatever the outcome.
		PresenceManager.getInstance().deletePresence(new Callback() {

			@Override
			public void onResponse(Call call, Response response) {
				dismissProgressbar();
			}

			@Override
			public void onFailure(Call call, Throwable t) {
				dismissProgressbar();
			}

			private void dismissProgressbar() {
				runOnUiThread(new Runnable() {	
					@Override
					public void run() {
						Utils.dismissProgressDialog();
						dismiss();
					}
				});
			}
		});
	}

	private void setPresence(int index) {
		Utils.showProgressDialog(getActivity(), "");
		Analytics.getInstance().logEvent("Presence", "Availability", "set");
		PresenceBean newPresence = presenceList.get(index);
		PresenceBean userPresence = PresenceManager.getInstance().getUserPresence();

		PresenceBean presenceBean = null;

		// Cloning keeps the other fields of the current presence and replaces only show and
		// priority. If clone throws, including when getUserPresence returned null, the bare list
		// entry is sent with no other fields set.
		try {
			presenceBean = (PresenceBean) userPresence.clone();

			presenceBean.setShow(newPresence.getShowValue());
			presenceBean.setPriority(newPresence.getPriority());

		} catch (Exception e) {

			presenceBean = newPresence;
		}

		PresenceManager.getInstance().setPresence(presenceBean, new Callback() {

			@Override
			public void onResponse(Call call, Response response) {
				dismissProgressbar();
			}

			@Override
			public void onFailure(Call call, Throwable t) {
				dismissProgressbar();
			}

			private void dismissProgressbar() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.dismissProgressDialog();
						dismiss();
					}
				});
			}
		});

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The optional external listener is told first, then the base handling runs.
		if (onDismissListener != null)
			onDismissListener.onDismiss(dialog);
		super.onDismiss(dialog);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		this.onDismissListener = listener;
	}

}
