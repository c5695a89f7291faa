/*
 * Shows a checkout step where the user chooses quick or account ordering and browses promotional
 * products requested for the current basket. On resume, UpdatePage rebinds the views and reads the
 * basket through DBHelper, building a comma-separated ID list and an "IDxquantity" string that are
 * sent in an asynchronous download. The download is handed this fragment and the name
 * XmlDownloaded, which parses the response with VProductsParser and fills the grid adapter. The
 * order type lives in the shared Checkout.orderAccountData.isQuickOrder flag, which this fragment
 * both reads and writes. Tapping a grid item opens the item fragment, and tapping its buy image
 * adds one unit to the basket and requests the promos again.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.parsers.VProductsParser;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.pc1.views.FullHeightGridView;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

public class CheckoutPromo extends Fragment {

	/**
	 * Promo items parsed from the last response; the same list backs the grid adapter.
	 */
	private ListItems listContents;
	/**
	 * Loading dialog shown while a request is pending; it is dismissed in XmlDownloaded or in the
	 * error path of fillPromoItems.
	 */
	private Dialog DownloaderProgressDialog;
	private View view;
	private nvkTextView tvPromoQuickChoice;
	private nvkTextView tvPromoAccChoice;
	private nvkTextView tvPQuickDesc;
	private nvkTextView tvPAccDesc;
	private FullHeightGridView listPromoItems;
	private ListPromoItemAdapter listPromoItemAdapter;
	/**
	 * Divider that is hidden when the grid shows one column or when the response has no promo
	 * items.
	 */
	private View lineBorder;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		// The view field must be set before ManageViews and getNumColumnsCompat run, because both
		// look up children through it.
		view = inflater.inflate(R.layout.checkout_promo_layout, container, false);
		ManageViews();
		return(view);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// ManageViews also runs in onCreateView, so sizes and listeners are set again on every
		// resume before a fresh request is made.
		UpdatePage();
		try { System.gc(); } catch (Exception e) {}
	}
	
	@Override
    public void onPause() {		
        super.onPause();
        try {  System.gc(); } catch (Exception e) {}
    }
	
	public void UpdatePage() {
		ManageViews();
		fillPromoItems();
	}
	
	private void ManageViews() {
    	try {
    		tvPromoQuickChoice = (nvkTextView)view.findViewById(R.id.tvPromoQuickChoice); 
			tvPromoAccChoice = (nvkTextView)view.findViewById(R.id.tvPromoAccChoice); 
			listPromoItems = (FullHeightGridView) view.findViewById(R.id.listPromoItems);			
			lineBorder = view.findViewById(R.id.lineBorder);
			tvPAccDesc  = (nvkTextView)view.findViewById(R.id.tvPAccDesc); 
			tvPQuickDesc = (nvkTextView)view.findViewById(R.id.tvPQuickDesc); 
			
			tvPAccDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(nvkMetrics.TEXT_SIZE_SMALL*0.8));
			tvPQuickDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(nvkMetrics.TEXT_SIZE_SMALL*0.8));
			
			// Portrait always gets one column; landscape forces one column only below 800 px width
			// and otherwise keeps the layout's column count.
			if (nvkMetrics.isPortrait== true) {
				((android.widget.GridView) view.findViewById(R.id.listPromoItems)).setNumColumns(1);
			} else {
				if (nvkMetrics.screenWidth < 800) ((android.widget.GridView) view.findViewById(R.id.listPromoItems)).setNumColumns(1);
			}
			
			((nvkTextView) view.findViewById(R.id.tvPromoTitle)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			((nvkTextView) view.findViewById(R.id.tvSelectPaymentLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			// Tablets scale the small text size by 1.4, so a 20 px base gives (int)28.0 = 28 px.
			tvPromoQuickChoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			tvPromoAccChoice.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			tvPAccDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			tvPQuickDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL*(nvkMetrics.isTablet == true?1.4:1.0)));
			
			tvPromoQuickChoice.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Writes the shared checkout flag, then restyles both buttons so that only the
					// chosen one looks enabled.
					Checkout.orderAccountData.isQuickOrder = true;
					UpdateOrderTypeOption();
				}
			});
			
			tvPromoAccChoice.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Checkout.orderAccountData.isQuickOrder = false;
					UpdateOrderTypeOption();
				}
			});
			
			listPromoItems.setOnItemClickListener(new OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					onListPromoItemClick((GridView) parent, itemView, position, id);
				}
			});
			
			// Styles the buttons from whatever value the shared flag already holds, before the
			// user taps either one.
			UpdateOrderTypeOption();
			
    	} catch (Exception e) {    		
    		
    	}    	
    }
    
    private void UpdateOrderTypeOption() {
    	try {
    		// The chosen option gets the button drawable and the other one gets the disabled
    		// drawable.
    		tvPromoQuickChoice.setBackgroundResource(Checkout.orderAccountData.isQuickOrder == true?R.drawable.button:R.drawable.button_disabled);
    		tvPromoAccChoice.setBackgroundResource(Checkout.orderAccountData.isQuickOrder == true?R.drawable.button_disabled:R.drawable.button);
    	} catch (Exception e) {
    		nvkErrorHandler.PrintError(e);
    	}
    }	
	
	private void fillPromoItems() {
		DBHelper dbHelper = null;
		Cursor basketC = null;
		try {
			dbHelper = new DBHelper(getActivity());
			basketC = dbHelper.getBasketItems();
							
			// With an empty basket no request is made, and the grid keeps whatever adapter it
			// already had.
			if (basketC.getCount() > 0) {
				basketC.moveToFirst();
				
				StringBuilder sb_basket_str  = new StringBuilder();							
				String productsValidationList= "";
				String productID = "";
				int product_qnt = 0;
				
				if (basketC != null) {
	        		while(basketC.isAfterLast() == false) {
	        			productID   = basketC.getString(basketC.getColumnIndex("itemID"));
	        			product_qnt = basketC.getInt(basketC.getColumnIndex("itemQuantity"));
	        					
	        			// IDs are joined without a trailing comma; basket rows (12, qty 2) and (7,
	        			// qty 1) give "12,7" and a basket string of "12x2,7x1".
	        			if (basketC.isLast() == false) {
	        				productsValidationList+= productID + ",";
	        			} else productsValidationList+= productID;        			
	        			sb_basket_str.append(sb_basket_str.length() == 0?"":",").append(productID).append("x").append(product_qnt);		        			
	        			basketC.moveToNext();
	        		}
	        	}
				
				// The dialog is opened before the request so that XmlDownloaded can dismiss it
				// when the response arrives.
				DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
				// The last two arguments pass this fragment and the name of the method that
				// receives the response.
				new nvkRemote().DownloadFile_Async("", "http://www.shop.example/android/promocheckout.php?products="+productsValidationList+"&basket_str="+sb_basket_str.toString(), this, "XmlDownloaded");
			}
			
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
			try {
				if (DownloaderProgressDialog != null) DownloaderProgressDialog.dismiss();
			} catch (Exception edlg) {}
		}
		
	  // The cursor and the helper are closed after both the success path and the failure path.
	  try {if (basketC != null) basketC.close();} catch (Exception e) {}
	  try {if (dbHelper  != null) dbHelper.close();}  catch (Exception e) {}
	}
	
	/**
	 * Receives either the downloader error marker or a value that
	 * nvkRemote.ConvertFilenameToInputStream turns into the parser's input.
	 */
	public void XmlDownloaded(String response) {
		Exception prime_error= null;
	    try {
	    	// On the error marker, the dialog is closed and the no-network fragment is shown
	    	// instead of parsing.
	    	if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
	    		try { DownloaderProgressDialog.dismiss(); } catch (Exception e) {}	    		
	    		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
	    		return;
	    	}

	    	VProductsParser rp = new VProductsParser();
			
			listContents = rp.parse(nvkRemote.ConvertFilenameToInputStream(response)); 
										
			// A null parse result leaves the old adapter in place; an empty list still sets the
			// adapter and then hides the divider.
			if (listContents != null) {							
				listPromoItemAdapter = new ListPromoItemAdapter(getActivity(), R.layout.checkout_promo_item_layout, listContents);
				listPromoItems.setAdapter(listPromoItemAdapter);
				
				if (listContents.size() <=0 ) lineBorder.setVisibility(View.GONE);
			}
	    } catch(Exception e) {
	    	// The error is kept and posted after the try, so the dialog is dismissed on every path
	    	// except the early return above.
	    	prime_error = e;
	    }
	    if (prime_error != null) nvkErrorHandler.PostError(prime_error);
	    try { DownloaderProgressDialog.dismiss(); } catch (Exception e) {}	    
	}
	
	private void onListPromoItemClick(GridView parent, View itemView, int position, long id) {
		// Takes the item from the grid's adapter at the clicked position, so it matches the row
		// that was shown.
		ListItem listItem = (ListItem)parent.getItemAtPosition(position);
		
		Bundle data = new Bundle();
		// The product ID goes both into the item URL and into a separate argument, and the title
		// is used as both an argument and the fragment title.
		data.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id="+listItem.id);
		data.putString("passedArgument", listItem.id);
		data.putString("passedFragmentTitle", listItem.title);
		
		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, data, listItem.title);
	}
	
	private void addPromoItemToBasket(final ListItem curItem) {
		DBHelper dbHelper = null;
		// Adds one unit of the promo item. A price that cannot be parsed as a float throws, which
		// shows the error toast and adds nothing.
		try {(dbHelper = new DBHelper(getActivity())).addItemToOrder
			(
					curItem.id, 
					curItem.title, 
					Float.parseFloat(curItem.price.toString()), 
					1, 
					curItem.image,
					curItem.availability,
					1
			);
			
			dbHelper.close(); dbHelper= null;
			Toast.makeText(getActivity(), R.string.detailed_item_added_to_basket, Toast.LENGTH_SHORT).show();
			
			// Requests the promos again because the basket, and with it the request parameters,
			// has changed.
			fillPromoItems();
			
		} catch(Exception e) {
			nvkErrorHandler.PrintError(e);
			Toast.makeText(getActivity(), R.string.detailed_item_basket_error, Toast.LENGTH_LONG).show();
		}
		// The helper is closed here only when an exception left it open, since the success path
		// nulls it after closing.
		try { if (dbHelper != null) dbHelper.close(); } catch (Exception e) {}
	}
	
	/**
	 * Adapter over the parsed promo list; each row shows an image, title, category, prices and a
	 * buy button.
	 */
	private class ListPromoItemAdapter extends ArrayAdapter<ListItem> {
		private ListItems listItems;
		
		public ListPromoItemAdapter(Activity activity, int layoutResourceId,ListItems listItems) {
			super(activity, layoutResourceId, listItems);
			
			this.listItems = listItems;
			
			try {				
				// Divider visibility is set when the adapter is built: shown for more than one
				// column, and hidden for one column or an unknown count (-1 or 0).
				lineBorder.setVisibility(getNumColumnsCompat() > 1?View.VISIBLE:View.GONE);	
							
			} catch (Exception e) {System.out.println("ff");}			
		}
		
		@Override
		public View getView(int position, View listRow, ViewGroup parent) {				
			final ListItem curItem = listItems.get(position);
		
			// Recycled rows are reused; text, visibility and the buy listener are set on every
			// bind so that data from an earlier item does not carry over.
			if (listRow == null) {
				int lrl = R.layout.checkout_promo_item_layout;		
				listRow = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(lrl, null);				
			}
			
			try {
					ImageView    listImage = (ImageView)listRow.findViewById(R.id.list_item_icon);
					nvkTextView  listTitle = (nvkTextView)listRow.findViewById(R.id.list_item_product_title);
					nvkTextView  listCategory = (nvkTextView)listRow.findViewById(R.id.list_item_product_category);
					nvkTextView  listPrice = (nvkTextView)listRow.findViewById(R.id.list_item_price);				
					nvkTextView  listOldPrice = (nvkTextView)listRow.findViewById(R.id.list_item_price_old);
					ImageView    imageBuy = (ImageView)listRow.findViewById(R.id.list_item_buy);
										
					// The title keeps the fixed size set below, while the other texts auto-size up
					// to their maxTextSize.
					listTitle.isAutoSize = false;
					listCategory.isAutoSize = true;
					listPrice.isAutoSize = true;
					listOldPrice.isAutoSize = true;
					
					listTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(nvkMetrics.TEXT_SIZE_SMALL* (nvkMetrics.isTablet == true?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1.0f)));
					listCategory.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet == true?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1.0f));
					listPrice.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet == true?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1.0f));
					listOldPrice.maxTextSize = (int)(nvkMetrics.TEXT_SIZE_DEFAULT * (nvkMetrics.isTablet == true?nvkMetrics.TABLET_TEXT_CATEGORY_FACTOR:1.0f));												
					
					try {
						nvkImageDownloader imageDownloader = new nvkImageDownloader();				
						imageDownloader.DownloadImage(listImage, curItem.image, false);
					} catch (Exception e) {}
		
					listTitle.setText(curItem.title);
					listCategory.setText(curItem.category);
					
					// Formats the price with two decimals and a euro sign, so "9.5" becomes
					// "9.50€" with the locale's decimal separator; a price that cannot be parsed
					// leaves the previous text.
					try { listPrice.setText(String.format("%.2f", Float.parseFloat(curItem.price))+"\u20AC");
					} catch (Exception e) {}
					
					// The old price is shown struck through only when it is not blank; INVISIBLE
					// keeps its space so that rows stay aligned.
					if (curItem.priceOld.trim().length() > 0) {
		    			try { listOldPrice.setText(String.format("%.2f", Float.parseFloat(curItem.priceOld))+"\u20AC");
		    			} catch (Exception e) {}
		    			listOldPrice.setPaintFlags(listOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		    			listOldPrice.setVisibility(View.VISIBLE);
		    		} else {		    			
		    			listOldPrice.setVisibility(View.INVISIBLE);
		    		}			
					
					// The listener captures this row's item and is replaced on each bind.
					imageBuy.setOnClickListener(new OnClickListener() {		
						@Override
						public void onClick(View v) {
							addPromoItemToBasket(curItem);
						}
					});				
				
				// Makes the image square at LIST_ITEM_IMAGE_SIZE; params that are not
				// RelativeLayout params throw, and the catch below prints the error.
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)listImage.getLayoutParams();
				rlp.width = nvkMetrics.LIST_ITEM_IMAGE_SIZE;
				rlp.height = rlp.width;
				listImage.setLayoutParams(rlp);
				
			} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			return(listRow);
		}		
	}
	
	// Before Honeycomb GridView has no getNumColumns(), so estimate it from the first child's width
	private int getNumColumnsCompat() {
		int numColumns = 0;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			numColumns = getNumColumnsCompat11();
		} else {
			// Children have no width before layout, giving -1; a 600 px grid with 290 px children
			// gives 600 / 290 = 2 columns.
			final int columnWidth = ((GridView)view.findViewById(R.id.listPromoItems)).getChildCount() > 0 ? ((GridView)view.findViewById(R.id.listPromoItems)).getChildAt(0).getMeasuredWidth() : -1;		    
		    if (columnWidth > 0) {
		        final int gridWidth = ((GridView)view.findViewById(R.id.listPromoItems)).getWidth();
		        numColumns = gridWidth / columnWidth;
		    } 
		    // A zero or failed estimate is reported as -1.
		    if (numColumns <= 0) numColumns = -1;		    
		}	    
	    return(numColumns);
	}
	
	/**
	 * Lint is suppressed because the only caller runs this on Honeycomb or later, as checked in
	 * getNumColumnsCompat.
	 */
	@SuppressLint("NewApi")
	private int getNumColumnsCompat11() {
		return(((GridView)view.findViewById(R.id.listPromoItems)).getNumColumns());
	}
}
