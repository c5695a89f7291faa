/*
 * Adapts a list of recent query strings to list rows. A row layout is inflated only when no view
 * is recycled, and the text view is restyled on every call. Each call first resets padding,
 * gravity, colors and size to defaults, then applies a per-position style. The first and last
 * positions get a centered, shaded style with no icon, and every position in between shows a
 * leading icon.
 */
package gr.cyravio.pc1.structures;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class QuickSearchRecentQueries extends ArrayAdapter<String>{

	private Context context;
	private ArrayList<String> data;
	
	public QuickSearchRecentQueries(Context context, int layoutResourceId, ArrayList<String> data) {
	    super(context, layoutResourceId, data);

	    this.context = context;
	    this.data = data;

	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
	    View row = convertView;
	    // The same list is handed to the superclass. A null entry skips all styling, so the row
	    // comes back exactly as inflated or recycled.
	    String recentItem = data.get(position);
	    if (row == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflated with no parent, so the row layout's root layout parameters are not resolved
	        // against the list.
	        row = inflater.inflate(R.layout.quicksearch_recent_list_item, null);
	    }
	    
	    if (recentItem != null) {
	    	nvkTextView tvRecentItem = (nvkTextView) row.findViewById(R.id.tvRecentItem);

	    	//Set default properties for EVERY Textview of Quicksearch Recent ListView
	    	tvRecentItem.setText(recentItem);
	    	// These defaults are reapplied on each call because a recycled row may still carry the
	    	// shaded style of a first or last row.
	    	tvRecentItem.setPadding(
	    		0, nvkMetrics.ConvertDipToPixels(3F), 
	    		0, nvkMetrics.ConvertDipToPixels(3F));
	    	tvRecentItem.setGravity(Gravity.CENTER_VERTICAL);
	    	tvRecentItem.setBackgroundColor(context.getResources().getColor(R.color.white));
	    	tvRecentItem.setTextColor(context.getResources().getColor(R.color.black));
	    	tvRecentItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);

	    	//Set custom properties per item
	    	if (position == 0) {

		    	// The icon is cleared because a row recycled from a middle position would still
		    	// show it.
		    	tvRecentItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		    	tvRecentItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		    	tvRecentItem.setPadding(
		    		0, nvkMetrics.DIPS_05, 
		    		0, nvkMetrics.DIPS_05);
		    	tvRecentItem.setBackgroundColor(context.getResources().getColor(R.color.gray_thankyou_share));
		    	tvRecentItem.setTextColor(context.getResources().getColor(R.color.app_secondary_color));
		    	tvRecentItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);

	    	} else if (position != data.size() - 1) {
		    	
	    		// Middle rows only add the icon and keep the defaults above. With one item,
	    		// position 0 takes the first branch; with two, both rows get the shaded style and
	    		// neither shows the icon.
	    		tvRecentItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quicksearch_recent_icon, 0, 0, 0);
	    		
	    	} else {

		    	tvRecentItem.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		    	tvRecentItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		    	tvRecentItem.setPadding(
		    		0, nvkMetrics.DIPS_05, 
		    		0, nvkMetrics.DIPS_05);
		    	tvRecentItem.setBackgroundColor(context.getResources().getColor(R.color.gray_thankyou_share));
		    	tvRecentItem.setTextColor(context.getResources().getColor(R.color.app_secondary_color));
		    	tvRecentItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);
	    		
	    	}
		}

	    return row;
	}
	
}
