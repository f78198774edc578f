/*
 * Lays out a twelve-key phone dialpad from the dialpad layout and turns button presses into key
 * events for listeners. Each button's view id is looked up in a static table that gives a key
 * index and an Android key code. A tap on any of the twelve buttons goes to the click listener. A
 * long press goes to a separate listener, and only for 0, star and 1. With no listener set, the
 * event is dropped.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.R;
import org.belrito.iris.util.Utils;

public class Dialpad extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	public interface OnDialKeyListener {
		public void onTrigger(int keyCode, int keyIndex);
	}

	public interface OnDialKeyLongListener {
		public void onTrigger(int keyCode, int keyIndex);
	}

	/**
	 * Each value is {key index, key code}; digits use their own value as the index, star uses 10
	 * and pound uses 11.
	 */
	private static final Map<Integer, int[]> digitsButtons = new HashMap<Integer, int[]>() {
		private static final long serialVersionUID = -6640726621906396734L;

		{
			put(R.id.button0, new int[] { 0, KeyEvent.KEYCODE_0 });
			put(R.id.button1, new int[] { 1, KeyEvent.KEYCODE_1 });
			put(R.id.button2, new int[] { 2, KeyEvent.KEYCODE_2 });
			put(R.id.button3, new int[] { 3, KeyEvent.KEYCODE_3 });
			put(R.id.button4, new int[] { 4, KeyEvent.KEYCODE_4 });
			put(R.id.button5, new int[] { 5, KeyEvent.KEYCODE_5 });
			put(R.id.button6, new int[] { 6, KeyEvent.KEYCODE_6 });
			put(R.id.button7, new int[] { 7, KeyEvent.KEYCODE_7 });
			put(R.id.button8, new int[] { 8, KeyEvent.KEYCODE_8 });
			put(R.id.button9, new int[] { 9, KeyEvent.KEYCODE_9 });
			put(R.id.buttonpound, new int[] { 11, KeyEvent.KEYCODE_POUND });
			put(R.id.buttonstar, new int[] { 10, KeyEvent.KEYCODE_STAR });
		}
	};

	OnDialKeyListener onDialKeyListener;
	OnDialKeyLongListener onDialKeyLongListener;

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dialpad, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only 0, star and 1 get long-press handling; all twelve buttons get taps.
		for (int id : digitsButtons.keySet()) {
			View view = findViewById(id);
			view.setOnClickListener(this);
			switch (id) {
			case R.id.button0:
			case R.id.buttonstar:
			case R.id.button1:
				view.setOnLongClickListener(this);
				break;
			}
		}
		ImageView image = (ImageView) findViewById(R.id.button1Img);
		// Tints the image on button 1 with the SymbolicGray colour.
		Utils.tintColor(image, R.color.SymbolicGray);
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		onDialKeyListener = listener;
	}

	private void dispatchDialKeyEvent(int view_id) {
		if (onDialKeyListener != null && digitsButtons.containsKey(view_id)) {
			final int[] datas = digitsButtons.get(view_id);
			// Passes the key code first and the index second, the reverse of the array order.
			onDialKeyListener.onTrigger(datas[1], datas[0]);
		}
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		dispatchDialKeyEvent(view_id);
	}

	public void setOnDialKeyLongListener(OnDialKeyLongListener listener) {
		onDialKeyLongListener = listener;
	}

	private void dispatchDialKeyLongEvent(int view_id) {
		if (onDialKeyLongListener != null && digitsButtons.containsKey(view_id)) {
			final int[] datas = digitsButtons.get(view_id);
			onDialKeyLongListener.onTrigger(datas[1], datas[0]);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;

		int view_id = v.getId();
		// Returns true for these three buttons even when no long listener is set, so the long
		// press is consumed and never falls through to a normal click.
		if (view_id == R.id.button0 || view_id == R.id.buttonstar
				|| view_id == R.id.button1) {
			dispatchDialKeyLongEvent(view_id);
			handled = true;
		}

		return handled;
	}
}
