/*
 * Shows the user's orders from the local database as a list, and gets more orders in two ways: a
 * full fetch from the server or a lookup of one order number. fillOrders rebuilds the list from
 * DBHelper rows. The server fetch and the single-order lookup each start an async nvkRemote
 * request that calls back into this fragment by method name. Each callback writes the results to
 * the database, then either refreshes the list or opens the order's detail screen. OrdersAdapter
 * renders each Order into a recycled row.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.parsers.OrderParser;
import gr.cyravio.pc1.parsers.OrdersParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.structures.Order;
import gr.cyravio.pc1.structures.Orders;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class OrdersScreen extends ListFragment{

	DBHelper dbHelper;
	Context context;
	Activity activity;
	View view;
	SimpleCursorAdapter orderView;
	OrdersAdapter ordersAdapter;
	Orders orders;

	private Dialog dialog;
	/**
	 * Holds the number typed into the add dialog while its download runs, so SearchForOrder can
	 * save and open it. It is cleared when a new dialog opens or the lookup fails.
	 */
	private String addedOrderNumber="";

	/**
	 * Static, so it is shared by every instance and lasts as long as the class is loaded. Only the
	 * first onResume can trigger the automatic server fetch.
	 */
	private static boolean firstTimeHere = true;

	private Dialog DownloaderProgressDialog;

	/**
	 * Passed as the callback target to nvkRemote from inside an anonymous listener, where a bare
	 * this would mean the listener.
	 */
	OrdersScreen Me = this;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		context = activity.getApplicationContext();

		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.orders_base, container, false);
		dbHelper = new DBHelper(context);
		
		view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn);

		view.findViewById(R.id.orders_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewOrderNumber(v);
			}
		});

		view.findViewById(R.id.orders_update_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetOrdersFromServer();
			}
		});

		// Fills the list from the database before any server fetch, so stored orders appear
		// immediately.
		fillOrders();

		Breadcrumbs.UpdateBreadcrumb(getTag(),null,getArguments());

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getListView());
	}

	@Override
	public void onResume(){
		super.onResume();

		ExtendedFragmentManager.currentFragment = this;
		
		// The fetch is skipped for good if the user is not logged in on the first resume, because
		// the flag is cleared below either way.
		if((firstTimeHere)&&(ApplicationClass.isLoggedIn)){
			// Posting defers the fetch, and so the progress dialog it opens, until the current UI
			// pass has finished.
			view.post(new Runnable() { 
				public void run() { 
					GetOrdersFromServer();
				} 
			});
		}

		firstTimeHere = false;

		try {System.gc();} catch (Exception e) {}
	}

	@Override
	public void onPause(){
		super.onPause();
		try {dbHelper.close();} catch (Exception e) {}
		try {System.gc();} catch (Exception e) {}
	}

	public void fillOrders(){

		try {
			view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn);
		} catch (Exception e) {}

		try{
			Cursor ordersC;

			// An empty cursor makes moveToFirst fail and isAfterLast true, so the loop is skipped
			// and the empty list shows the no-orders view.
			ordersC = dbHelper.returnOrders();	

			orders = new Orders();

			ordersC.moveToFirst();
			while (ordersC.isAfterLast() == false){
				Order o = new Order();
				o.Code = ordersC.getString(ordersC.getColumnIndex("orderID"));
				o.TotalQuantity = ordersC.getInt(ordersC.getColumnIndex("totalitems"));
				// totalprice is read as a string. A non-numeric value throws here, and the catch
				// leaves the previous adapter in place.
				o.TotalPrice = Float.parseFloat(ordersC.getString(ordersC.getColumnIndex("totalprice")));
				orders.ListOrders.add(o);
				ordersC.moveToNext();
			}

			ordersC.close();
			dbHelper.close();

			// The adapter wraps orders.ListOrders itself, so the rows show this list as it was
			// built.
			ordersAdapter = new OrdersAdapter(context, R.layout.orders_list_item, orders.ListOrders);

			setListAdapter(ordersAdapter);

			view.findViewById(R.id.order_no_orders).setVisibility(orders.ListOrders.isEmpty() ? View.VISIBLE : View.GONE);
		}
		catch(Exception e){
			nvkErrorHandler.PrintError(e);
		}
	}

	public void addNewOrderNumber(View v) {
	
		addedOrderNumber = "";

		View aoView = LayoutInflater.from(activity).inflate(R.layout.dialog_add_order, null);		
		AlertDialog.Builder aoAdd = new AlertDialog.Builder(activity);
		aoAdd.setView(aoView);
		dialog = aoAdd.create();

		final View dialogProgress = aoView.findViewById(R.id.order_dialog_progress);

		final Button addOrderNumber = (Button) aoView.findViewById(R.id.add_order_button);
		final Button cancelButton = (Button) aoView.findViewById(R.id.cancel_order_button);

		final EditText newOrder = (EditText) aoView.findViewById(R.id.order_number);

		dialogProgress.setVisibility(View.INVISIBLE);

		addOrderNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newOrderNumber = newOrder.getText().toString();
				// Empty input and "0" are rejected silently and the dialog stays open. The single
				// | evaluates both equals calls, which is harmless here.
				if (! ( newOrderNumber.equals("0") | newOrderNumber.equals("") ) ) {
					
					addedOrderNumber = newOrderNumber;
					
					// The inputs are locked while the download runs, so a second request cannot
					// overwrite addedOrderNumber. The dialog is dismissed only in the callback.
					newOrder.setEnabled(false);
					addOrderNumber.setEnabled(false);
					cancelButton.setEnabled(false);
					dialogProgress.setVisibility(View.VISIBLE);					

					// The raw number fills the file name template (for example "123" gives
					// pc1_order123.xml in the cache directory), while the query parameter is
					// URL-encoded. The callback name string must match SearchForOrder.
					new nvkRemote().DownloadFile_Async(nvkLocalFiles.CacheDirectory + "pc1_order###.xml".replace("###", newOrderNumber),
							"http://www.shop.example/android/status.php?id="+Uri.encode(addedOrderNumber), Me, "SearchForOrder");
				}
			}
		});		

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		//Show
		dialog.show();
	}

	/**
	 * Receives the downloaded file's path, or the downloader's error marker string, which ends the
	 * lookup quietly.
	 */
	public void SearchForOrder(String result){

		try {

			// Dismissed before any parsing, so the dialog closes on every outcome.
			if (dialog != null) {dialog.dismiss();}

			if (nvkStrings.NullToEmpty(result).equals("#!DOWNLOADER_ERROR!#")) {
				return;
			}

			InputStream XMLFile = new BufferedInputStream(new FileInputStream(result));
			OrderParser orderParser = new OrderParser(); 
			
			String[] orderStatus = orderParser.parse(XMLFile);
			
			// A parsed status counts as found only if its first field is non-empty.
			if (!addedOrderNumber.equals("") && orderStatus!=null && orderStatus.length != 0 && !orderStatus[0].equals("")) {
				
				// Field 4 is parsed as the total price and field 5 as the quantity. Either failing
				// to parse jumps to the catch, so nothing is saved and no toast is shown. New
				// orders are stored with status "0".
				dbHelper.addOrder(addedOrderNumber, Float.valueOf(orderStatus[4]), Integer.parseInt(orderStatus[5]), "0");

				Bundle data = new Bundle();
				data.putString("passedArgument", addedOrderNumber);

				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, data, null);
				// Returns before the reset below, so addedOrderNumber keeps the opened number
				// until the next dialog.
				return;
			} else {
				Toast.makeText(activity, getString(R.string.order_order_not_found), Toast.LENGTH_LONG).show();
			}

		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		
		addedOrderNumber = "";
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long id) {
		// Items come from OrdersAdapter, so every position holds an Order.
		Order orderSelected = (Order) getListView().getItemAtPosition(position);

		Bundle data = new Bundle();
		data.putString("passedArgument", orderSelected.Code);

		ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, data, null);
	}

	public void performUpdateData() {
		fillOrders();
	}

	public void GetOrdersFromServer() {

		// Start Progress Dialog
		DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
		
		// Get some default values
		Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
		
		// Add specifics values
		name_value_pairs.put("email", nvkStrings.NullToEmpty(ApplicationClass.Username));
		// The stored credentials are sent as form fields. A null value becomes an empty string,
		// not the text null.
		name_value_pairs.put("password", nvkStrings.NullToEmpty(ApplicationClass.Password));
			
		// Send the Request
		new nvkRemote().GetServerResponse_Async("https://www.shop.example/android/orders.php", this, "GetOrdersFromServerResponse", "POST", name_value_pairs);
	}

	@SuppressWarnings("unused") // Function called by Reflection
	public void GetOrdersFromServerResponse(String response) {
		
		// Error Handling
		if (nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
			try {DownloaderProgressDialog.dismiss();} catch (Exception e) {}
			return;
		}			

		try{
			Orders orders = new Orders();

			// Parse the data
			OrdersParser orderParser = new OrdersParser();			
			// The server's response is parsed into a fresh Orders. The fragment's own orders field
			// is replaced only when fillOrders re-reads the database.
			orders = orderParser.returnOrders(orders, nvkRemote.ConvertResponseToInputStream(response));

			// Update DB
			DBHelper dbHelper = new DBHelper(activity);
			for(int i=0;i<orders.ListOrders.size();i++) {
				Order order = orders.ListOrders.get(i);
				// Each server order is written with its own Status, unlike the single lookup,
				// which always writes "0".
				dbHelper.addOrder(order.Code, order.TotalPrice, order.TotalQuantity, order.Status);
			}

			// Refresh UI
			try{
				// The list is rebuilt from the database, not from the parsed response, so it shows
				// local and server orders together.
				performUpdateData();
			}catch(Exception e){
				nvkErrorHandler.PrintError(e);
			}
		}	
		catch(Exception e){
			nvkErrorHandler.PrintError(e);
		}

		//Re-enable Update Button
		try {view.findViewById(R.id.orders_update_button).setEnabled(ApplicationClass.isLoggedIn);} catch (Exception e) {}
		
		// Dismiss Progress Dialog
		try {DownloaderProgressDialog.dismiss();} catch (Exception e) {}
	}
	
	/**
	 * Fills each row from the shared Order list. It uses the activity's inflater, and the row text
	 * is built with the fragment's getString.
	 */
	private class OrdersAdapter extends ArrayAdapter<Order> {

		private ArrayList<Order> adapterListItems;
		private LayoutInflater layoutInflater;

		public OrdersAdapter(Context context, int layoutResourceId, ArrayList<Order> passedListItems) {
			super(context, layoutResourceId, passedListItems);
			adapterListItems = passedListItems;
			layoutInflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			ViewHolder holder = null;

			// A null contentView means a new row must be inflated along with a fresh holder.
			// Otherwise the holder saved in the recycled view's tag is reused.
			if(contentView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			
			if(contentView == null) {

				contentView = layoutInflater.inflate(R.layout.orders_list_item, parent, false);
				
				holder.viewCode = (nvkTextView) contentView.findViewById(R.id.order_id);
				holder.viewTotalQnt = (nvkTextView) contentView.findViewById(R.id.order_items);
				holder.viewTotalPrice = (nvkTextView) contentView.findViewById(R.id.order_price);
				holder.viewDate = (nvkTextView) contentView.findViewById(R.id.order_date);

				contentView.setTag(holder);
			}

			Order newItem;
			try {
				newItem = adapterListItems.get(position);

				holder.viewCode.setText(newItem.Code);
				// These fields are blanked first, so a recycled row never keeps another order's
				// values when a formatting step below fails.
				holder.viewTotalQnt.setText("");
				holder.viewTotalPrice.setText("");
				holder.viewDate.setText("");
			} catch (Exception e) {
				nvkErrorHandler.PrintError(e);
				return contentView;
			}

			try {
				holder.viewTotalQnt.setText(getString(R.string.order_quantity) + " "
						+ Integer.toString(newItem.TotalQuantity));				
			} catch (Exception e) {}

			try {
				// Uses the default locale, so 12.5 shows as "12.50" or "12,50" before the euro
				// sign and trailing comma.
				holder.viewTotalPrice.setText(getString(R.string.order_total) + " "
						+ String.format("%.2f", newItem.TotalPrice) + "€" + ",");
			} catch (Exception e) {}

			try {
				// The first six characters of the code are read as yyMMdd and shown as dd/MM/yyyy.
				// A code shorter than six characters, or one that does not parse, leaves the date
				// blank.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
				String orderDate = newItem.Code.substring(0,6);
				Date d = dateFormat.parse(newItem.Code.substring(0,6));

				holder.viewDate.setText(DateFormat.format("dd/MM/yyyy", d).toString());
			} catch (Exception e) {}

			return contentView;
		}		
	}	

	/**
	 * Caches a row's four text views in its tag, so they are looked up only once per inflated
	 * view.
	 */
	private static class ViewHolder {
		nvkTextView viewCode;
		nvkTextView viewTotalQnt;
		nvkTextView viewTotalPrice;
		nvkTextView viewDate;
	}
}
