/*
 * Fills each row of an order's product list from a WishlistItemObject. Each row is inflated from
 * the resource id given to the constructor. The item's price and status are formatted first. They
 * are then passed with its image, title, id and quantity to LayoutManager.ApplyListItemLayout,
 * which fills the row. Errors while filling are printed and the row is returned as it stands.
 */
package gr.cyravio.pc1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.structures.WishlistItemObject;
import gr.cyravio.statics.nvkErrorHandler;

import java.util.ArrayList;

/**
 * Displays the products of a specific order.
 */

public class SpecificOrderProductListAdapter extends ArrayAdapter<WishlistItemObject> {
	
	private ArrayList<WishlistItemObject> listItems;
	private Context context;
	/**
	 * The constructor's textViewResourceId is used as the whole row layout to inflate.
	 */
	private int layoutResourceId;
	
	public SpecificOrderProductListAdapter(Context _context, int textViewResourceId, ArrayList<WishlistItemObject> _listItems) {
		super(_context, textViewResourceId, _listItems);
		listItems = _listItems;
		context = _context;
		layoutResourceId = textViewResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (v == null) {
			LayoutInflater view = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = view.inflate(layoutResourceId, null);
		}
		
		WishlistItemObject selectedListItem = listItems.get(position);
		
		try {
			String price = selectedListItem.price;
			// Only null, "" or exactly "0" shows the exhausted text, so "0.00" is formatted as
			// "0.00€"; "7.5" becomes "7.50€".
			if (price != null && !price.equals("") && !price.equals("0")) {
				price =  String.format("%.2f", Float.parseFloat(price)) + "€";
			} else {
				price = v.getResources().getString(R.string.detailed_item_exhausted);
			}
			
			String listItemDescription = "";
			// Without a status the description stays empty.
			if (selectedListItem.productStatus != null) {
				listItemDescription = v.getResources().getString(R.string.specific_status_label) + ": " + selectedListItem.productStatus;
			}
			
			// Quantity is shown with an "x " prefix, so 3 becomes "x 3".
			LayoutManager.ApplyListItemLayout((ViewGroup)v, selectedListItem.image, selectedListItem.title, null, listItemDescription, selectedListItem.id, price, null, "x " + selectedListItem.quantity);
			
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		
		return v;
	}
}
