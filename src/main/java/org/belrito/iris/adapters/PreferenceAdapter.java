/*
 * Binds a settings-style list of PreferenceItem objects, where each item's integer type picks one
 * of eight row layouts: label, status, text field, switch, two button styles, check mark or
 * separator. Text-field rows write typed text back into their item through one watcher per
 * position, kept in a table. Focus and selection are held in shared fields so a redraw can give
 * the focused field its focus, selection and soft keyboard back. Switch rows report changes to the
 * listener from setPreferenceListener, which is read each time a row is bound. The label lookup
 * and add/remove helpers change the list without notifying the view.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.PreferenceItem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.belrito.iris.R;
import org.belrito.iris.util.Utils;

/**
 * This class is responsible for its customized adapter, for different types of
 * item in one list view.
 * 
 */
public class PreferenceAdapter extends BaseAdapter {

	private final Context mContext;
	private ArrayList<PreferenceItem> beanList;
	private int mTotalViewTypeCount;
	private final LayoutInflater mInflater;
	/**
	 * Created lazily on the first text-field bind; it maps a tag built from the position to that
	 * position's watcher.
	 */
	private Hashtable<String, PreferenceTextWatcher> textWatcherHashTable;
    private CompoundButton.OnCheckedChangeListener slideListener;
    /**
     * Selection range and tag of the text field that last gained focus, used to restore it after a
     * redraw.
     */
    private int mSelectionStart;
    private int mSelectionEnd;
    private String focusId;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param callTypeList
	 *            all list options which needs to show in preference
	 */
    public PreferenceAdapter(Context context, ArrayList<PreferenceItem> callTypeList) {
        mContext = context;
        beanList = callTypeList;
        // Fixed at construction; getItemViewType returns the position, so each row position gets
        // its own view type.
        mTotalViewTypeCount = callTypeList.size();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
        return beanList.size();
	}

	@Override
	public PreferenceItem getItem(int position) {
        return beanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    /**
     * Returns the first item whose label equals the given one ignoring case, or null if none
     * matches or there is no list.
     */
    public PreferenceItem findItemByLabel(String label) {
        if (beanList != null) {
            Iterator<PreferenceItem> iterator = beanList.iterator();
            while (iterator.hasNext()) {
                PreferenceItem item = iterator.next();
                String tmpLabel = item.getLabel();
                if (tmpLabel != null
                        && tmpLabel.equalsIgnoreCase(label)) {
                    return item;
                }
            }

        }
        return null;
    }

    /**
     * Index of the first case-insensitive label match: labels [Sound, Vibrate] and "vibrate" give
     * 1; no match gives -1.
     */
    public int findItemIndexByLabel(String label) {
        if (beanList != null) {
            int n = 0;
            for (PreferenceItem item : beanList) {
                String tmpLabel = item.getLabel();
                if (tmpLabel != null
                        && tmpLabel.equalsIgnoreCase(label)) {
                    return n;
                }
                n++;
            }
        }
        return -1;
    }

    /**
     * Removes the first item equal to the given one, if any.
     */
    public void removeItem(PreferenceItem item) {
        if (beanList != null) {
            beanList.remove(item);
        }
    }

    /**
     * idx must lie from 0 to the current size or the list throws IndexOutOfBoundsException.
     */
    public void addItem(PreferenceItem item, int idx) {
        if (beanList != null) {
            beanList.add(idx, item);
        }
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PreferenceItem bean = getItem(position);
		int type = bean.getType();
		View view = null;
		// A recycled row only ever comes from the same view type, which here is the same position,
		// so its layout already fits the item's type.
		if (convertView == null) {
			int layout = 0;
			if (type == 0) {
				layout = R.layout.prefitem_with_label;
			} else if (type == 1) {
				layout = R.layout.prefitem_with_status;
			} else if (type == 2) {
				layout = R.layout.prefitem_with_edittext;
			} else if (type == 4) {
				layout = R.layout.prefitem_with_positivebtn;
			} else if (type == 5) {
				layout = R.layout.prefitem_with_negativebtn;
			} else if (type == 3) {
				layout = R.layout.prefitem_with_switch;
			} else if (type == 6) {
				layout = R.layout.prefitem_with_checked;
			} else if (type == 7) {
				layout = R.layout.prefitem_with_separator;
			}
			view = mInflater.inflate(layout, null);
		} else {
			view = convertView;
		}

		if (type == 0) {
			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
		} else if (type == 1) {

			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
	        titleView.setEnabled(bean.isEnabled());

	        // The sub-label row is made visible only when the item has text for it.
	        if(!TextUtils.isEmpty(bean.getSubLabel())) {
	            TextView subLabelView = ((TextView) view.findViewById(R.id.subLabel));
	            subLabelView.setText(bean.getSubLabel());
	            subLabelView.setVisibility(View.VISIBLE);
	        }

            TextView statusView = ((TextView) view.findViewById(R.id.status));
            statusView.setText(bean.getValue());
            ImageView imgArrowView = ((ImageView) view.findViewById(R.id.arrow));
            Utils.tintColor(imgArrowView, R.color.TertiaryContentText);
		} else if (type == 2) {

			TextView titleView = ((TextView) view.findViewById(R.id.label));

			titleView.setText(bean.getLabel());
			EditText txtView = (EditText) view.findViewById(R.id.editText);

			if (textWatcherHashTable == null) {
				textWatcherHashTable = new Hashtable<String, PreferenceTextWatcher>();
			}

			txtView.setInputType(bean.getInputType());
            // One key per position, so each text field keeps a single watcher across rebinds.
            String TagName = "2131624338_" + position;
            PreferenceTextWatcher textWatcher = textWatcherHashTable.get(TagName);
            if (textWatcher == null) {
                textWatcher = new PreferenceTextWatcher(txtView, position);
                textWatcherHashTable.put(TagName, textWatcher);
            } else {
                txtView.removeTextChangedListener(textWatcher);
            }
            // Removing the old watcher before adding it again keeps it from being attached twice
            // to the same field.
            txtView.addTextChangedListener(textWatcher);
            txtView.setTag(TagName);
            final String fTagName = (String) txtView.getTag();
            final EditText finalEditText = txtView;
            // Records the tag and selection of the field as it gains focus, so the restore step
            // below can match it by tag.
            txtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        String tempId = (String)v.getTag();
                        mSelectionStart = ((EditText)v).getSelectionStart();
                        mSelectionEnd = ((EditText)v).getSelectionEnd();
                        focusId = tempId;
                    }
                }
            });

            // The watcher is already attached, so this setText runs afterTextChanged and writes
            // the same value back into the item.
            txtView.setText(bean.getValue());
            // Restore focus and selection on the field that had focus before the list was redrawn
            if(!txtView.isFocused() && focusId != null && focusId.equalsIgnoreCase(fTagName)) {
                // Posted so focus, selection and the soft keyboard are applied after the current
                // layout pass.
                txtView.post(new Runnable() {
                    @Override
                    public void run() {
                        finalEditText.setSelection(mSelectionStart,mSelectionEnd);
                        finalEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(finalEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
		
			if (bean.getOnEditorActionListener() != null) {
				txtView.setOnEditorActionListener(bean.getOnEditorActionListener());
			}
			
		} else if (type == 3) {
			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
			
			CompoundButton on_off = (CompoundButton) view.findViewById(R.id.slideswitch);  
			on_off.setTag(R.id.preference_slideswitch, position);
			// The listener is cleared before setChecked so binding a row does not report a change;
			// the position tag lets the listener find the item.
			on_off.setOnCheckedChangeListener(null);
		    on_off.setChecked(bean.isSelected());
			on_off.setOnCheckedChangeListener(slideListener);  
			
		} else if (type == 4) {
			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
			
		} else if (type == 5) {
			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
			
		} else if (type == 6) {
			TextView titleView = ((TextView) view.findViewById(R.id.label));
			titleView.setText(bean.getLabel());
			
			// Disabled rows get the tertiary text color, enabled ones the primary.
			if (isEnabled(position)) {
	            titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.PrimaryContentText));
            } else {
                titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), R.color.TertiaryContentText));
            }			
			ImageView checkView = ((ImageView) view.findViewById(R.id.check));
            Utils.tintColor(checkView, R.color.PrimaryBackground);
			checkView.setVisibility(View.VISIBLE);
        	// The check mark is shown first and then hidden for unselected items, since a recycled
        	// row may have had it hidden.
        	if (!bean.isSelected()){
        	    checkView.setVisibility(View.GONE);
        	}
		}
		return view;
	}
	
	

	/**
	 * Each position is its own view type, which is what keeps recycled rows matched to their
	 * layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return mTotalViewTypeCount;
	}

    /**
     * Read at bind time, so rows bound before this call keep whatever listener was set when they
     * were bound.
     */
    public void setPreferenceListener(CompoundButton.OnCheckedChangeListener slideListener) {
        this.slideListener = slideListener;
    }

	/**
	 * ListView does not let the user click rows reported as disabled here.
	 */
	@Override
	public boolean isEnabled(int position) {
		PreferenceItem item = getItem(position); 
		return item.isEnabled();
	}

	/**
	 * Bound to one list position for its whole life, so it always writes into the item at that
	 * position.
	 */
	class PreferenceTextWatcher implements TextWatcher {

		private final EditText editText;
		private int position;

		public PreferenceTextWatcher(final EditText editText, int position) {
			this.editText = editText;
            this.position = position;
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		}

		/**
		 * Copies the field's full text into the item after every edit, so the item always holds
		 * what is shown.
		 */
		@Override
		public void afterTextChanged(final Editable s) {
            PreferenceItem preferenceItem = getItem(position);
            preferenceItem.setValue(s.toString());
		}
	}
}
