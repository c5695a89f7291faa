/*
 * Fills each quick search row from a QResult, reusing recycled row views. A row shows the value,
 * with its category added in grey markup when one is present. Non-category results also show their
 * per-number data. Old and current prices are shown with two decimals and a euro sign, and the old
 * price is struck through. Any exception returns the row as filled so far.
 */
package gr.cyravio.pc1.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.structures.QResult;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

/**
 * Displays the results of the quick search list.
 */

public class QuickSearchAdapter extends ArrayAdapter<QResult> {
	
	/**
	 * The same list is passed to super, so positions here match the adapter's count.
	 */
	private ArrayList<QResult> results;
	private Context context;
	
	public QuickSearchAdapter(Context _context, int textViewResourceId, ArrayList<QResult> _results) {
		super(_context, textViewResourceId, _results);
		results = _results;
		context = _context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		View v = convertView;
		
		try {
			
			if (v == null) {
				LayoutInflater view = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = view.inflate(R.layout.quicksearch_list_item, null);
			}
			
			QResult result = results.get(position);
			
			// Set on every row, recycled ones included.
			v.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
			
			if (result != null) {
				
				LinearLayout sub_items_wrapper = (LinearLayout) v.findViewById(R.id.wrapperCats);
				sub_items_wrapper.setVisibility(View.GONE);
				
				nvkTextView tvTitle = (nvkTextView)v.findViewById(R.id.also_title);
				
				if (result.getqCategory() != null && !result.getqCategory().trim().equals("")) {
					tvTitle.setText(result.getqValue() + " <font color=#494646>(" + result.getqCategory() + ")</font>");
				} else {
					tvTitle.setText(result.getqValue());
				}
				
				nvkTextView per_number = (nvkTextView)v.findViewById(R.id.list_item_per_number);
				// INVISIBLE rather than GONE keeps the row layout aligned for category results.
				if (result.isCategory()) {
					per_number.setVisibility(View.INVISIBLE);
				} else {
					per_number.setVisibility(View.VISIBLE);
					per_number.setText(result.getqData());
				}
				
				ImageView imgView = (ImageView)v.findViewById(R.id.also_item_icon);
				imgView.setVisibility(View.GONE);
				
				nvkTextView tvPriceOld = (nvkTextView)v.findViewById(R.id.list_item_price_old);
				// A null old price hides the view and an empty one shows blank text. Unparseable
				// text shows as 0.00; "19.5" becomes "19.50€", with the default locale's decimal
				// separator.
				if (result.getqPriceOld() != null) {
					tvPriceOld.setVisibility(View.VISIBLE);
					
					if (!result.getqPriceOld().equals("")) {
						float PriceOld;
						try {
							PriceOld = Float.parseFloat(result.getqPriceOld());
						} catch (Exception pe) {
							PriceOld = 0f;
						}
						tvPriceOld.setText(String.format("%.2f", PriceOld) + "€");
						
						tvPriceOld.setPaintFlags(tvPriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						
					} else {
						tvPriceOld.setText("");
					}
				} else {
					tvPriceOld.setVisibility(View.INVISIBLE);
				}
				
				nvkTextView tvPrice = (nvkTextView)v.findViewById(R.id.list_item_price);
				if (result.getqPrice() != null) {
					tvPrice.setVisibility(View.VISIBLE);
					
					if (!result.getqPrice().equals("")) {
						float Price;
						try {
							Price = Float.parseFloat(result.getqPrice());
						} catch (Exception pe) {
							Price = 0f;
						}
						
						// A zero, negative or unparseable price shows the exhausted text: "0"
						// gives exhausted, "12" gives "12.00€".
						if (Price <= 0) {
							tvPrice.setText(context.getResources().getString(R.string.detailed_item_exhausted));
						} else {
							tvPrice.setText(String.format("%.2f", Price) + "€");
						}
					} else {
						tvPrice.setText(context.getResources().getString(R.string.detailed_item_exhausted));
					}
				} else {
					tvPrice.setVisibility(View.INVISIBLE);
				}
				
			}
			
			return v;
			
		} catch (Exception e) {
			// Whatever view is in hand at the failure is returned.
			return v;
		}

	}
}
