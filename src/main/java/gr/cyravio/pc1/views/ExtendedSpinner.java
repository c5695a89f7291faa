/*
 * Replaces a platform spinner with a tappable text view that opens a near-full-screen dialog
 * listing text options. Initialize must be called after construction: it stores the options,
 * title, host activity and caller, and it attaches the click handler, so taps are not handled
 * before it runs. Picking a row calls SetSelectedPosition, which dismisses the dialog, updates the
 * shown text and invokes a public ExtendedSpinner_SelectionChanged(ExtendedSpinner) method on the
 * caller. When FirstItemIsTheTitle is set, the first option supplies the title and appears in the
 * list as a placeholder row.
 */
package gr.cyravio.pc1.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ExtendedSpinnerContent;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class ExtendedSpinner extends LinearLayout {
	
	private Activity activity;
	private Object caller;
	public nvkTextView viewText;
	private View viewBase;
	private ArrayList<ExtendedSpinnerContent> Contents;
	private String Title;
	private Dialog listDialog;
	/**
	 * A value of -1 means nothing is chosen. Rows compare against this value to pick the checked
	 * layout, and the dialog scrolls to it only when it is zero or more.
	 */
	public int SelectedPosition = -1;
	public ExtendedSpinnerContent SelectedItem;
	private boolean FirstItemIsTheTitle;
	
	@SuppressLint("NewApi")
	public ExtendedSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExtendedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ExtendedSpinner(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Because a root is passed, inflate attaches the layout to this view and returns this
		// view, so the click listener set on viewBase covers the whole control.
		viewBase = inflate(context, R.layout.extended_spinner_view, this);
	}
	
	@SuppressLint("DefaultLocale")
	public void Initialize(Activity activity, Object caller, String Title, int arrayId, boolean FirstItemIsTheTitle) {
		try {
			// Each string in the array becomes one option with only Text set. Any failure, such as
			// an unknown array id, is swallowed and leaves the spinner uninitialized.
			String[] items = activity.getResources().getStringArray(arrayId);
			ArrayList<ExtendedSpinnerContent> tmpContents = new ArrayList<ExtendedSpinnerContent>();
			ExtendedSpinnerContent cont;
			for (int i = 0; i < items.length; i++) {
				cont = new ExtendedSpinnerContent();
				cont.Text = items[i];
				tmpContents.add(cont);
			}
			Initialize(activity, caller, Title, tmpContents, FirstItemIsTheTitle);
		} catch (Exception e) {
		}		
	}
	
	@SuppressLint("DefaultLocale")
	@SuppressWarnings("unused")
	public void Initialize(Activity activity, Object caller, String title, ArrayList<ExtendedSpinnerContent> contents, boolean FirstItemIsTheTitle) {

		// The list is kept by reference, and the same list is handed to each dialog's adapter, so
		// later changes to it show on the next tap.
		Contents = contents;
		Title = title;
		this.activity = activity;
		this.caller = caller;
		this.FirstItemIsTheTitle = FirstItemIsTheTitle;
		
		try {
			//If first item is the title, get it from the first row
			if (FirstItemIsTheTitle) {
				// An empty list throws here. The catch then skips both the click listener and the
				// text setup.
				this.Title = this.Contents.get(0).Text;
			}
			
			viewBase.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ClickDone(v);
				}
			});
			
			viewText = (nvkTextView)viewBase.findViewById(R.id.extended_spinner_view_text);
			
			// If an item was selected before Initialize is called again, its text stays shown
			// instead of the title.
			if (SelectedItem != null) {
				viewText.setText(SelectedItem.Text);
			} else {
				viewText.setText(Title);
			}
			
		} catch (Exception e) {
		}
	}
	
	public void setText(int textResourceId) {
		try {
			viewText.setText(textResourceId);
		} catch (Exception e) {
		}
	}
	
	public void setText(String text) {
		try {
			viewText.setText(text);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// After detaching, a tap returns at the size check, and the spinner has to be initialized
		// again before it can open its dialog.
		Contents = null;
	}
	
	@SuppressLint("DefaultLocale")
	private void ClickDone(View v) {
		try {

			//Prevent NullPointerException
			if (Contents == null || Contents.size() == 0) {
				return;
			}
			
			// A new dialog is built on each tap, and only the latest one is kept for
			// SetSelectedPosition to dismiss.
			listDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
			
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(listDialog.getWindow().getAttributes());
			lp.gravity = Gravity.CENTER;
			// For example, a 1080x1920 display gives a 972x1728 dialog.
			lp.width = (int) (dm.widthPixels * 0.90);
			lp.height = (int) (dm.heightPixels * 0.90);
			// Assigning rather than combining replaces every flag copied from the window's
			// attributes.
			lp.flags = 256;
			
			listDialog.getWindow().setAttributes(lp);
			
			listDialog.setContentView(R.layout.extended_spinner_dialog);
			
			nvkTextView viewTitle = (nvkTextView) listDialog.findViewById(R.id.extended_spinner_dialog_title);
			viewTitle.setText("");
			if (Title != null && !Title.equals("")) {
				viewTitle.setText(Title);
			}
			
			final ListView viewList = (ListView) listDialog.findViewById(R.id.extended_spinner_dialog_list);
			viewList.setAdapter(new DialogListAdapter(activity, R.layout.extended_spinner_list_item, Contents));
			
			listDialog.show();
			
			//GoTo previously selected item
			if (SelectedPosition >= 0) {
				viewList.postDelayed(new Runnable() {

					@Override
					public void run() {
						try{
							viewList.smoothScrollToPosition(SelectedPosition);
						}catch(Exception e){
						}	
					}
				}, 500);
			}
			
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		try {
			nvkTextView viewHeader = (nvkTextView)viewBase.findViewById(R.id.extended_spinner_view_text);
			viewHeader.setTextColor(enabled ? Color.BLACK : Color.GRAY);
		} catch (Exception e) {
			
		}
	}
	
	//*****************************************************************************************************************
	private class DialogListAdapter extends ArrayAdapter<ExtendedSpinnerContent> {

		private ArrayList<ExtendedSpinnerContent> adapterContents;
		private LayoutInflater inflater;

	    public DialogListAdapter(Context context, int textViewResourceId, ArrayList<ExtendedSpinnerContent> passedContents) {
	        super(context, textViewResourceId, passedContents);
	        this.adapterContents = passedContents;
	        inflater = activity.getLayoutInflater();
	    }
	    @SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
	        View row;
	        
	        // A fresh row is inflated on every call and convertView is ignored. The checked layout
	        // wins even for position 0 when that position is the title.
	        if (position == SelectedPosition) {
	        	row = inflater.inflate(R.layout.extended_spinner_dialog_row_checked, parent, false);
	        } else {
	        	if (FirstItemIsTheTitle && position == 0) {
	        		// The title row is returned as an empty placeholder before its text, separator
	        		// and click handler are set, so tapping it selects nothing.
	        		row = inflater.inflate(R.layout.extended_spinner_null_item, null);
	        		return row;
	        	}
	        	row = inflater.inflate(R.layout.extended_spinner_dialog_row, parent, false);
	        }
	        
	    	try {
	    		ExtendedSpinnerContent content = adapterContents.get(position);
	            nvkTextView viewDialogRow = (nvkTextView) row.findViewById(R.id.extended_spinner_list_item_text);
	            viewDialogRow.setText(content.Text);
			} catch (Exception e) {
			}
	    	
	    	try {
	    		View viewSeperator = row.findViewById(R.id.extended_spinner_list_item_seperator);
	            // Hides the separator on the row just above the selection; with SelectedPosition
	            // 3, row 2 loses it. At -1, no row matches.
	            viewSeperator.setVisibility((position == SelectedPosition - 1) ? View.GONE : View.VISIBLE);
			} catch (Exception e) {
			}
	        
	        row.setOnClickListener(new OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	               SetSelectedPosition(position);
	        	}
	        });
	        
	        try {
				nvkTextView viewDialogRow = (nvkTextView) row.findViewById(R.id.extended_spinner_list_item_text);
				// Dialog rows use the same pixel text size as the spinner's own text.
				viewDialogRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewText.getTextSize());
			} catch (Exception e) {
			}
	        
	        return row;
	    }
	}
	//*****************************************************************************************************************
	
	public void SetSelectedPosition(int position) {
		
		try {
			// Before any dialog has been shown, listDialog is null. The exception is swallowed, so
			// a selection set from code still goes ahead.
			listDialog.dismiss();
		} catch (Exception e) {
		}
		
		try {
			// The position is stored before the range check, so an out-of-range value stays in
			// SelectedPosition when the branch below clears SelectedItem.
			SelectedPosition = position;
			
			if (position < 0 || position >= Contents.size()) {
				// With FirstItemIsTheTitle and five options, position 7 re-enters with 0 and
				// selects the title option. Position 0 is only out of range for an empty list,
				// which falls through instead of looping.
				if (FirstItemIsTheTitle && position != 0) {
					SetSelectedPosition(0);
					return;
				}
				// The caller is not notified in this branch.
				SelectedItem = null;
				viewText.setText(Title);
			} else {
				// The text is updated before the caller is invoked. If the caller has no such
				// public method, the exception is swallowed after the text has already changed.
				SelectedItem = Contents.get(position);
				viewText.setText(SelectedItem.Text);
				// The caller is notified through reflection
				caller.getClass().getMethod("ExtendedSpinner_SelectionChanged", ExtendedSpinner.class).invoke(caller, this);
			}
		} catch (Exception e) {
		}
	}
}
