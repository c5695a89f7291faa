/*
 * A text view that, when clicked, opens an AlertDialog listing the items handed to setItems and
 * reports the chosen ones to a listener. In single-select mode a row tap marks only that item and
 * closes the dialog; in multi-select mode rows show checkboxes and the OK button returns the
 * result. Selection is stored in the isSelected flags of the caller's own SpinnerItem objects, and
 * the listener receives a new list holding the selected ones. setItems must come before any click,
 * because performClick hands the list to the adapter and ReturnSelected calls the listener without
 * a null check.
 */
package gr.cyravio.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import gr.cyravio.controls.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class nvkSpinner extends nvkTextView {

    public boolean isMultiSelect = false;
    /**
     * A style resource for the dialog; 0 means the builder's default theme.
     */
    public int dialogTheme = 0;
    private Context context;
    private List<SpinnerItem> items;
    private nvkSpinnerListener listener;
    private Dialog spinnerDialog;


    public nvkSpinner(Context context) {
        super(context, null);
        this.context = context;
    }

    public nvkSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializeProperties(context, attrs);
    }

    public nvkSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializeProperties(context, attrs);
    }

    private void initializeProperties (Context context, AttributeSet attrs) {
        // Attributes come from the nvkSpinner styleable and are read with its own indexes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.nvkSpinner);
        // Both values come from the nvkSpinner styleable, each defaulting to the current field
        // value.
        Boolean attr_isMultiSelect = typedArray.getBoolean(R.styleable.nvkSpinner_isMultiSelect, isMultiSelect);
        Integer attr_dialogTheme = typedArray.getInteger(R.styleable.nvkSpinner_dialogTheme, dialogTheme);
        if (attr_isMultiSelect != null) isMultiSelect = attr_isMultiSelect;
        if (attr_dialogTheme != null) dialogTheme = attr_dialogTheme;
        typedArray.recycle();
    }

    private static class ViewHolder {
        nvkTextView viewText;
        CheckBox viewCheck;
    }

    /**
     * Being an inner class, an instance needs an enclosing spinner, as in spinner.new
     * SpinnerItem(...). The constructor stores its type argument in state.
     */
    public class SpinnerItem
    {
        public Spanned text;
        public Object tag;
        public boolean isSelected;
        public int state;

        public SpinnerItem(Spanned text, Object tag, boolean selected, int type)
        {
            this.text = text;
            this.tag = tag;
            this.isSelected = selected;
            this.state = type;
        }
    }

    public interface nvkSpinnerListener {

        void onItemsSelected(List<SpinnerItem> selectedItems);

    }

    /**
     * Each row is inflated from spinner_listitem, whose first child must be an nvkTextView and
     * whose second must be a CheckBox.
     */
    private class ListAdapter  extends ArrayAdapter<SpinnerItem> {

        private LayoutInflater layoutInflater;

        public ListAdapter(Context context, int textViewResourceId, List<SpinnerItem> items) {
            super(context, textViewResourceId, items);
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // only if no view available, create a new one
            if (convertView == null)
                viewHolder = new ViewHolder();
            else
                viewHolder = (ViewHolder) convertView.getTag();

            // if there is no convertable view ...
            // inflate and retrieve controls
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.spinner_listitem, parent, false);
                viewHolder.viewText = (nvkTextView) ((ViewGroup)convertView).getChildAt(0);
                viewHolder.viewCheck = (CheckBox) ((ViewGroup)convertView).getChildAt(1);
                convertView.setTag(viewHolder);
            }

            final SpinnerItem curItem = items.get(position);
            viewHolder.viewText.setText(curItem.text);
            viewHolder.viewCheck.setVisibility(isMultiSelect ? View.VISIBLE : View.GONE);
            // The old listener is removed before setChecked, so a recycled row does not write the
            // new state into the item it showed before.
            viewHolder.viewCheck.setOnCheckedChangeListener(null);
            viewHolder.viewCheck.setChecked(curItem.isSelected);
            viewHolder.viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // In multi-select mode a tick is written to the item at once, so changes stay
                    // in the items even if the dialog closes without OK.
                    curItem.isSelected = isChecked;
                }
            });

            // In single-select mode the checkbox is hidden and a row tap clears every flag, marks
            // this item, closes the dialog and returns it.
            if (!isMultiSelect) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedRow) {
                        nvkMedia.visualizeClickEvent(clickedRow);

                        for (int i=0;i<items.size();i++) {
                            items.get(i).isSelected = false;
                        }
                        curItem.isSelected = true;

                        spinnerDialog.dismiss();
                        ReturnSelected();
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * The listener gets the items in list order; with A and C marked out of A, B and C it receives
     * [A, C], and an empty list if none is marked.
     */
    private void ReturnSelected() {
        List<SpinnerItem> selectedItems = new ArrayList<>();
        for(SpinnerItem item : items) {
            if (item.isSelected) selectedItems.add(item);
        }
        listener.onItemsSelected(selectedItems);
    }

    /**
     * Any exception while building or showing the dialog is logged, and the method returns true
     * whether or not the dialog appeared.
     */
    public boolean performClick() {
        try {
            ListView viewList = new ListView(this.context);
            AlertDialog.Builder builder;
            if (this.dialogTheme != 0) {
                builder = new AlertDialog.Builder(getContext(), this.dialogTheme);
            } else {
                builder = new AlertDialog.Builder(getContext());
            }
            builder.setView(viewList);
            // Only multi-select gets an OK button; closing the dialog any other way does not call
            // the listener.
            if (this.isMultiSelect) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ReturnSelected();
                    }
                } );
            }
            spinnerDialog = builder.create();
            spinnerDialog.show();

            // The window is resized after show(), to three quarters of the screen size held in
            // nvkMetrics, and centred.
            WindowManager.LayoutParams lp = spinnerDialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.width = (int)(nvkMetrics.screenWidth * 0.75);
            lp.height = (int)(nvkMetrics.screenHeight * 0.75);
            spinnerDialog.getWindow().setAttributes(lp);

            // The adapter wraps this.items directly, so row changes land in the caller's
            // SpinnerItem objects.
            viewList.setAdapter(new ListAdapter(this.context, R.layout.spinner_listitem, this.items));
        }
        catch (Exception ex) {
            nvkErrorHandler.PrintError(ex);
        }
        return true;
    }

    public void setItems(List<SpinnerItem> items, nvkSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
    }

}
