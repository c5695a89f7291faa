package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.adapters.SpecificOrderProductListAdapter;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.OrderParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.structures.WishlistItemObject;
import gr.cyravio.pc1.views.FullHeightListView;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fragment showing the progress of a specific order, service or application.
 * The status is downloaded as XML from the server, parsed and presented as a list of stage rows
 * together with a report text and, where available, the list of the included products.
 * It provides a refresh button to retrieve a fresh version of the XML and a button for reordering the listed products.
 */
public class SpecificOrder extends subFragment
{
	/**
	 * Generic variables housekeeping:
	 * 1. activity -> For playing with views
	 * 2. context -> For whatever else purpose.
	 */
	Activity activity;
	Context context;

	/**
	 * View passed on succesfull creation of the fragment
	 */
	View view;

	/**
	 * XML file in device storage.
	 */
	File file;

	/**
	 * Layout wrapper for displaying the generated order status rows.
	 */
	private LinearLayout orderStatusesWrapper;

	/**
	 * Report text and contact info text.
	 */
	private nvkTextView tvReport, tvOrderInfoPhone1;

	/**
	 * View holding refresh button in top of page.
	 */
	private ImageView ivRefreshOrder;

	/**
	 * Wrapper of list with the analytika proionta.
	 */
	private LinearLayout wrapperAnalitikaProionta;

	/**
	 * List showing all the products of the order. Associated adapter: {@link #specificOrderProductListAdapter}
	 */
	private FullHeightListView lstSpecOrderProducts;

	/**
	 * Adapter for {@link #lstSpecOrderProducts}.
	 */
	private SpecificOrderProductListAdapter specificOrderProductListAdapter;

	/**
	 * Button used initiate reordering of all products registered in {@link #specificOrderProductListAdapter}.
	 */
	private Button btnReorder;

	/**
	 * Order ID passed as argument; used in {@link #preURL}, in the cache file name and shown in the current_order view.
	 */
	String orderID;

	/**
	 * URL for accessing order 's corresponding XML (passed orderID as module in XML URL).
	 */
	String preURL;

	/**
	 * static array with the main states of the orders.
	 */
	private String[] statusArrayOrder = new String[12];

	/**
	 * Report texts of orders, indexed by status code.
	 */
	private String[] typicalReportOrder = new String[15];

	/**
	 * Same as {@link #statusArrayOrder} but for services states.
	 */
	private String[] statusArrayService = new String[12];

	/**
	 * Report texts of services, indexed by status code.
	 */
	private String[] typicalReportService = new String[14];

	/**
	 * Same as {@link #statusArrayOrder} but for `aitiseis diakiologhtikwn` states.
	 */
	private String[] statusArrayAitiseis = new String[12];

	/**
	 * Report texts of applications, indexed by status code.
	 */
	private String[] typicalReportAitiseis = new String[15];

	/**
	 * Stringified array of products' states for orders.
	 */
	private String[] productStatusesOrder = new String[14];

	/**
	 * Stringified array of products' states for services.
	 */
	private String[] productStatusesService = new String[18];

	/**
	 * Dialog that is shown while the order's status XML is downloaded from the server.
	 */
	private Dialog DownloaderProgressDialog;

	/**
	 * Initialisation of class' variables, update of the shown breadcrumb and start of the XML download.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This is cleared before super.onCreateView, and the breadcrumb is updated below with the
		// order ID in its title.
		updateBreadcrumbsOnCreate = false;
		activity = getActivity();
		context = activity.getApplicationContext();
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.specificorder_base, container, false);

		/** Breadcrumb showing the order ID */
		Breadcrumbs.UpdateBreadcrumb(getTag(), getString(R.string.navbar_order) + " " + orderID, getArguments());

		initViews();
		assignViewListeners();
		// The stage and report texts must be filled before prepareXML, because the parse callback
		// indexes these arrays.
		fillMessagesStatuses();

		try
		{
			prepareXML();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Retrieves argument of order ID, attached to the fragment as and acting as the main part of the URL for
	 * fetching the order's XML.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Arguments are read in onAttach, which runs before onCreateView, so orderID and preURL
		// are ready for the breadcrumb and the first download.
		orderID = getArguments().getString("passedArgument");
		preURL = "http://www.shop.example/android/status.php?id=" + orderID;
	}

	/**
	 * Performs {@link View} initialisations.
	 */
	private void initViews()
	{
		orderStatusesWrapper = (LinearLayout) view.findViewById(R.id.order_statuses_wrapper);
		tvReport = (nvkTextView) view.findViewById(R.id.tvReport);
		tvOrderInfoPhone1 = (nvkTextView) view.findViewById(R.id.tvOrderInfoPhone1);
		ivRefreshOrder = (ImageView) view.findViewById(R.id.ivRefreshOrder);
		wrapperAnalitikaProionta = (LinearLayout) view.findViewById(R.id.wrapperAnalitikaProionta);
		wrapperAnalitikaProionta.setVisibility(View.GONE);
		lstSpecOrderProducts = (FullHeightListView) view.findViewById(R.id.lstSpecOrderProducts);
		btnReorder = (Button) view.findViewById(R.id.btnReorder);

		specificOrderProductListAdapter = new SpecificOrderProductListAdapter(getActivity(), LayoutManager.getLayoutResource("Lists.list_item"), new ArrayList<WishlistItemObject>());
		lstSpecOrderProducts.setAdapter(specificOrderProductListAdapter);
	}

	/**
	 * Sets the contact info text and assigns listeners to the views of this fragment.
	 */
	private void assignViewListeners()
	{
		/** Contact info with phone and e-mail links. */
		tvOrderInfoPhone1.setText(
				getString(R.string.orders_info_1) + " " +
				"<a href=\"tel://" + getString(R.string.orders_info_2) + "\">" + getString(R.string.orders_info_2) + "</a>" + " " +
				getString(R.string.orders_info_3) + " " +
				"<a href=\"tel://" + getString(R.string.orders_info_4) + "\">" + getString(R.string.orders_info_4) + "</a>" + " " +
				getString(R.string.orders_info_5) + " " + "<a href=\"mailto://" + getString(R.string.orders_info_6) + "\">" + getString(R.string.orders_info_6) + "</a>"
		);
		// LinkMovementMethod makes the tel and mailto links in this text respond to taps.
		tvOrderInfoPhone1.setMovementMethod(LinkMovementMethod.getInstance());

		/**
		 * This is the refresh button.
		 */
		ivRefreshOrder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Rows and products are cleared before downloading again, because parsing only
					// appends and would otherwise duplicate them.
					orderStatusesWrapper.removeAllViews();
					specificOrderProductListAdapter.clear();
					prepareXML();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		/** On click of any item in the list it opens the page of that item. */
		lstSpecOrderProducts.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					WishlistItemObject item = (WishlistItemObject) parent.getItemAtPosition(position);

					Bundle fragmentData = new Bundle();
					fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + item.id);
					fragmentData.putString("passedArgument", item.id);
					fragmentData.putString("passedFragmentTitle", item.title);

					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragmentData, item.title);
				}
				catch(Exception e)
				{
					nvkErrorHandler.PrintError(e);
				}
			}
		});

		btnReorder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The reorder runs 500 ms after the click rather than inside the click handler.
				// Exceptions from it are discarded.
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							performReorder();
						}
						catch(Exception e)
						{

						}
					}
				}, 500);
			}
		});

	}

	/**
	 * Starts downloading the order's XML into the cache file `pc1_order###.xml`, where ### is replaced by {@link #orderID}.
	 */
	public void prepareXML()
	{
		try
		{
			/** So that the fetched XML can be saved and parsed. */
			file = new File(nvkLocalFiles.CacheDirectory + "pc1_order###.xml".replace("###", orderID));

			/* Set up a progress dialog */
			DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
			// The callback is named by the string "XmlDownloaded", so renaming that method means
			// changing this string too. The dialog created just above is the one XmlDownloaded
			// dismisses.
			new nvkRemote().DownloadFile_Async(file.toString(), preURL, this, "XmlDownloaded");
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
	}

	public void XmlDownloaded(String response)
	{
		/** Download failed */
		if(nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
		{
			try
			{
				DownloaderProgressDialog.dismiss();
			}
			catch(Exception e)
			{
			}

			// Show the no network layout
			ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
		}
		else
		{
			/* Download succeeded, parse the XML and init layout */
			try
			{
				// The XML is parsed and the rows built before the dialog is dismissed. A parse
				// failure is only logged, and the dialog is still dismissed below.
				parseXML();
			}
			catch(Exception e)
			{
				nvkErrorHandler.PrintError(e);
			}

			// Dismis the dialog
			try
			{
				DownloaderProgressDialog.dismiss();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Parses the locally stored XML downloaded from the server.
	 */
	public void parseXML() throws FileNotFoundException
	{
		/** Convert XML file to the parser's InputStream file */
		InputStream XMLFile = new BufferedInputStream(new FileInputStream(file));

		OrderParser orderParser = new OrderParser();
		String[] orderStatus = orderParser.parse(XMLFile);

		// current_order is looked up in the activity, not in this fragment's view, so it must
		// exist in the activity's layout when parsing runs.
		nvkTextView currentOrder = (nvkTextView) activity.findViewById(R.id.current_order);
		currentOrder.setText(orderID);

		// A null parse result leaves the status area empty. Any exception from the setOrderStatus
		// methods, for example a status code outside a report array, is swallowed here, keeping
		// whatever rows were already added.
		if(orderStatus != null)
		{
			try
			{
				/** IDs starting with 710 are applications, IDs ending with MS are services. */
				if(orderID.startsWith("710"))
				{
					setOrderStatusAitiseis(orderStatus);
				}
				else if(orderID.endsWith("MS"))
				{
					setOrderStatusService(orderStatus);
				}
				else
				{
					setOrderStatus(orderStatus);
				}

			}
			catch(Exception e)
			{

			}
		}
	}

	/**
	 * Adds all products of the list to the basket.
	 */
	private void performReorder()
	{
		// With an empty list nothing is written and no toast is shown.
		if(!specificOrderProductListAdapter.isEmpty())
		{
			DBHelper dbHelper = new DBHelper(getActivity());

			for(int i = 0; i < specificOrderProductListAdapter.getCount(); i++)
			{
				WishlistItemObject wo = specificOrderProductListAdapter.getItem(i);
				// An unparseable price falls back to 0 and an unparseable quantity to 1, so every
				// listed product is still added.
				float price = 0.0f;
				int qty = 1;

				try
				{
					price = Float.parseFloat(wo.price);
				}
				catch(Exception e)
				{
				}

				try
				{
					qty = Integer.parseInt(wo.quantity);
				}
				catch(Exception e)
				{
				}

				dbHelper.addItemToOrder(wo.id, wo.title, price, qty, wo.image, "", 0);
			}

			Toast.makeText(getActivity(), getString(R.string.reorder_add_to_basket), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Adds a row for one stage to {@link #orderStatusesWrapper}.
	 * @param status - Name of the stage.
	 * @param time - Time at which the stage was reached, or its state text.
	 * @param color - Color with which the status is printed (0 keeps the default).
	 * @param isBold - Whether the status is printed in bold or not.
	 */
	@SuppressLint("InflateParams")
	private void initAndAddRow(String status, String time, int color, boolean isBold)
	{
		LayoutInflater lii = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The row is inflated without a parent and later added with addView, so the wrapper's
		// default layout params apply.
		View v = lii.inflate(R.layout.specificorder_status_row, null);

		nvkTextView tvStatus = (nvkTextView) v.findViewById(R.id.specific_order_status);
		nvkTextView tvTime = (nvkTextView) v.findViewById(R.id.specific_order_time);

		// The time text auto-sizes but never grows past the default text size.
		tvTime.isAutoSize = true;
		tvTime.maxTextSize = nvkMetrics.TEXT_SIZE_DEFAULT;
		tvStatus.setText(status);
		tvTime.setText(time);

		tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);
		tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_SMALL);

		// A color of 0 keeps the layout's own text color, which is how the "-" rows are drawn.
		if(color != 0)
		{
			tvStatus.setTextColor(color);
		}

		if(isBold)
		{
			tvStatus.setTypeface(null, Typeface.BOLD);
		}

		orderStatusesWrapper.addView(v);
	}

	/**
	 * Sets parsed xml to status.
	 * @param orderStatus - object's parsed status
	 */
	private void setOrderStatusAitiseis(String[] orderStatus)
	{
		int i = 0;
		// orderStatus[0] = status code
		// orderStatus[2] = comma separated stage times

		int katastasi = Integer.parseInt(orderStatus[0]);

		String[] tmpTime = orderStatus[2].split(",");
		String[] timearray = new String[11];

		for(i = 0; i < timearray.length; i++)
		{
			if(tmpTime.length > i)
			{
				timearray[i] = tmpTime[i];
			}
			else
			{
				timearray[i] = "";
			}
		}

		i = 0;
		int mode = 0;
		int colorBlack = getResources().getColor(R.color.black);
		int colorSuccess = getResources().getColor(R.color.green);
		int colorFail = getResources().getColor(R.color.red);

		// Only stages 0, 1, 2, 5 and 6 get a row. mode starts at 0, so stage 0 is compared with
		// itself. After that mode is the step back to the previously shown stage: 1-1=0, 2-1=1,
		// 5-3=2 and 6-1=5. The step from 6 is 5, which ends the loop at 11.
		while(i < 11)
		{
			/** Successful operations */
			if(!timearray[i].equals("") && !timearray[i].equals("X"))
			{
				initAndAddRow(statusArrayAitiseis[i], timearray[i], colorSuccess, false);
			}

			/** Not yet done */
			if(timearray[i].equals("") && !timearray[i - mode].equals("") && !timearray[i - mode].equals("X"))
			{
				initAndAddRow(statusArrayAitiseis[i], "σε εξέλιξη", colorBlack, true);
			}

			/** None */
			if((timearray[i].equals("") || timearray[i].equals("X")) && (timearray[i - mode].equals("") || timearray[i - mode].equals("X")))
			{
				initAndAddRow(statusArrayAitiseis[i], "-", 0, false);
			}

			/** Error */
			if(timearray[i].equals("X") && !timearray[i - mode].equals("") && !timearray[i - mode].equals("X"))
			{
				// For error stages, only codes 10 and 9 add a row, so for any other code that
				// stage has no row at all.
				if(katastasi == 10)
				{
					initAndAddRow(statusArrayAitiseis[i], "ματαιώθηκε", colorFail, true);
				}
				if(katastasi == 9)
				{
					initAndAddRow(statusArrayAitiseis[i], "αναμονή", colorFail, true);
				}
			}

			if(i == 2)
			{
				mode = 3;
			}

			if(i == 6)
			{
				mode = 5;
			}

			if(i == 0 || i == 5)
			{
				mode = 1;
			}

			i += mode;
		}

		// katastasi indexes typicalReportAitiseis directly, so it must be 0 to 14. Codes 11 to 14
		// give an empty report.
		tvReport.setText(typicalReportAitiseis[katastasi]);
	}

	/**
	 * Sets all the available statuses relevant to the chosen order's id.
	 * @param orderStatus - String with all the available statuses
	 */
	private void setOrderStatusService(String[] orderStatus)
	{
		int i = 0;
		// orderStatus[0] = status code
		// orderStatus[1] = report (may contain tags)
		// orderStatus[2] = comma separated stage times
		// orderStatus[3] = item details

		String report = orderStatus[1];
		int katastasi = Integer.parseInt(orderStatus[0]);

		String[] tmpTime = orderStatus[2].split(",");
		String[] timearray = new String[11];

		for(i = 0; i < timearray.length; i++)
		{
			if(tmpTime.length > i)
			{
				timearray[i] = tmpTime[i];
			}
			else
			{
				timearray[i] = "";
			}
		}

		i = 0;
		int mode = 0;
		int mode2 = 0;
		int colorBlack = getResources().getColor(R.color.black);
		int colorSuccess = getResources().getColor(R.color.green);
		int colorFail = getResources().getColor(R.color.red);

		// Stages 0, 1, 2, 3, 4, 6 and 9 are visited. mode steps 1 up to 4, then 2 to reach 6, then
		// 3 to reach 9, and finally 3 again to end at 12. The stage-number filters inside each
		// branch match exactly this set.
		while(i < 11)
		{
			/** Successful operations. */
			if(!timearray[i + 1].equals("") && !timearray[i + 1].equals("X"))
			{
				if((i == 0) || (i == 1) || (i == 2) || (i == 3) || (i == 4) || (i == 6) || (i == 9))
				{
					// Stage 0 is tested on timearray[1] but shows the time from timearray[0].
					if(i==0)
					{
						initAndAddRow(statusArrayService[i], timearray[i], colorSuccess, false);
					}
					else
					{
						initAndAddRow(statusArrayService[i], timearray[i + 1], colorSuccess, false);
					}
				}
			}


			/** Not yet done */
			if(timearray[i + 1].equals("") && !timearray[i - mode2].equals("") && !timearray[i - mode2].equals("X"))
			{
				if((i == 0) || (i == 1) || (i == 2) || (i == 3) || (i == 4) || (i == 6) || (i == 9))
				{
					initAndAddRow(statusArrayService[i], "σε εξέλιξη", colorBlack, true);
				}
			}


			/** None */
			if((timearray[i + 1].equals("") || timearray[i + 1].equals("X")) && (timearray[i - mode2].equals("") || timearray[i - mode2].equals("X")))
			{
				if((i == 0) || (i == 1) || (i == 2) || (i == 3) || (i == 4) || (i == 6) || (i == 9))
				{
					initAndAddRow(statusArrayService[i], "-", 0, false);
				}
			}

			/** Error */
			if(timearray[i + 1].equals("X") && !timearray[i - mode2].equals("") && !timearray[i - mode2].equals("X"))
			{
				if((i == 0) || (i == 1) || (i == 2) || (i == 3) || (i == 4) || (i == 6) || (i == 9))
				{
					if(katastasi != 12)
					{
						initAndAddRow(statusArrayService[i], "ματαιώθηκε", colorFail, true);
					}

					if(katastasi == 12)
					{
						initAndAddRow(statusArrayService[i], "αναμονή επικοινωνίας", colorFail, true);
					}
				}
			}

			if(i == 4)
			{
				mode = 2;
			}

			if((i == 0) || (i == 1) || (i == 2) || (i == 3))
			{
				mode = 1;
			}

			if(i == 6)
			{
				mode = 3;
			}

			// mode2 is updated after i moves on, so it already belongs to the next stage the loop
			// visits.
			i += mode;

			if((i == 0) || (i == 1) || (i == 2) || (i == 3) || (i == 4))
			{
				mode2 = 0;
			}

			if(i == 6)
			{
				mode2 = 1;
			}

			if(i == 9)
			{
				mode2 = 2;
			}
		}

		// Codes 0 to 11 take the stock report first. Codes 11 and 12 may then be replaced below by
		// the remark text, and 10 and 14 by the raw report.
		if(katastasi < 12)
		{
			tvReport.setText(typicalReportService[katastasi]);
		}

		if(katastasi == 13)
		{
			if(report.contains("[[ΠΑΡΑΤΗΡΗΣΗ]]"))
			{
				// The marker "[[ΠΑΡΑΤΗΡΗΣΗ]]" is 14 characters long, so adding 14 keeps only the
				// text after it. For "abc[[ΠΑΡΑΤΗΡΗΣΗ]]ok" the result is "ok".
				String paratirisi = report.substring(report.indexOf("[[ΠΑΡΑΤΗΡΗΣΗ]]") + 14, report.length());
				tvReport.setText(paratirisi);
			}
			else
			{
				tvReport.setText(typicalReportService[katastasi]);
			}
		}

		if(katastasi == 10 || katastasi == 14)
		{
			tvReport.setText(report);
		}

		/** Shows the remark of the report, if there is one. */
		if(katastasi == 11 || katastasi == 12)
		{
			String paratirisi = "";

			if(report.contains("[[ΠΑΡΑΤΗΡΗΣΗ]]"))
			{
				paratirisi = report.substring(report.indexOf("[[ΠΑΡΑΤΗΡΗΣΗ]]") + 14, report.length());
			}

			// An empty remark, whether from a missing marker or nothing after it, leaves the
			// report already set, which is nothing for code 12.
			if(!paratirisi.equals(""))
			{
				tvReport.setText(paratirisi);
			}
		}

		// Product details are shown only for these codes. For other codes the wrapper keeps the
		// GONE state set in initViews.
		if((katastasi == 1) || (katastasi == 2) || (katastasi == 3) || (katastasi == 4) || (katastasi == 5) || (katastasi == 6) || (katastasi == 7) || (katastasi == 8) || (katastasi == 9) || (katastasi == 12))
		{
			if(orderStatus[3].trim().equals(""))
			{
				wrapperAnalitikaProionta.setVisibility(View.GONE);
			}
			else
			{
				wrapperAnalitikaProionta.setVisibility(View.VISIBLE);
				// The reorder button is hidden whenever service products are listed.
				btnReorder.setVisibility(View.GONE);// No reorder for services

				// Items are separated by "]", and each one starts with a single opening character
				// that substring(1) drops. Fields are split on "|". For "[A1|Name|img|3|9.90]" the
				// status is productStatusesService[3], and the price is "9.90" only when a fifth
				// field exists.
				String[] productsArray = orderStatus[3].split("]");

				for(i = 0; i < productsArray.length; i++)
				{
					productsArray[i] = productsArray[i].substring(1, productsArray[i].length());
					String[] tmpProduct = productsArray[i].split("\\|");

					String productStatus = null;

					try
					{
						// A missing or non-numeric status field, or a code outside 0 to 17, leaves
						// productStatus null instead of aborting the list.
						productStatus = productStatusesService[Integer.parseInt(tmpProduct[3])];
					}
					catch(Exception ex)
					{
					}

					String price = null;

					if(tmpProduct.length > 4)
					{
						price = tmpProduct[4];
					}

					// Entries whose code contains SRV or PRD are not listed but are still parsed,
					// so they must still have at least the first three fields.
					if(!tmpProduct[0].contains("SRV") && !tmpProduct[0].contains("PRD"))// Skips entries with SRV or PRD codes
					{
						specificOrderProductListAdapter.add(new WishlistItemObject(tmpProduct[0], tmpProduct[1], tmpProduct[2], price, productStatus));
					}
				}

				specificOrderProductListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Sets parsed XML to states parsed from the order's XML feed.
	 * @param orderStatus - String[] containing all the information parsed from order's XML.
	 */
	private void setOrderStatus(String[] orderStatus)
	{
		int i = 0;
		// orderStatus[0] = status code
		// orderStatus[1] = report (may contain tags)
		// orderStatus[2] = comma separated stage times
		// orderStatus[3] = item details

		String report = orderStatus[1];
		int katastasi = Integer.parseInt(orderStatus[0]);

		String[] tmpTime = orderStatus[2].split(",");
		String[] timearray = new String[11];

		for(i = 0; i < timearray.length; i++)
		{
			if(tmpTime.length > i)
			{
				timearray[i] = tmpTime[i];
			}
			else
			{
				timearray[i] = "";
			}
		}

		i = 0;
		int mode = 0;
		int colorBlack = getResources().getColor(R.color.black);
		int colorSuccess = getResources().getColor(R.color.green);
		int colorFail = getResources().getColor(R.color.red);

		// Stages 0, 1, 4, 6, 7 and 9 get a row. Each step back reaches the previously shown stage:
		// 1-1=0, 4-3=1, 6-2=4, 7-1=6 and 9-2=7. At 9 no new mode is set, so the step of 2 ends the
		// loop at 11.
		while(i < 11)
		{
			/** Successful operations. */
			if(!timearray[i].equals("") && !timearray[i].equals("X"))
			{
				initAndAddRow(statusArrayOrder[i], timearray[i], colorSuccess, false);
			}

			/** Not yet done - Set to <in progress state>. */
			if(timearray[i].equals("") && !timearray[i - mode].equals("") && !timearray[i - mode].equals("X"))
			{
				initAndAddRow(statusArrayOrder[i], "σε εξέλιξη", colorBlack, true);
			}

			/** Didn't happen - <Not applicable>. */
			if((timearray[i].equals("") || timearray[i].equals("X")) && (timearray[i - mode].equals("") || timearray[i - mode].equals("X")))
			{
				initAndAddRow(statusArrayOrder[i], "-", 0, false);
			}

			/** Error operation. */
			if(timearray[i].equals("X") && !timearray[i - mode].equals("") && !timearray[i - mode].equals("X"))
			{
				// Codes 11 and 12 show "waiting for contact" on the error row, and every other
				// code shows "cancelled".
				if(katastasi != 11 && katastasi != 12)
				{
					initAndAddRow(statusArrayOrder[i], "ματαιώθηκε", colorFail, true);
				}
				if(katastasi == 11 || katastasi == 12)
				{
					initAndAddRow(statusArrayOrder[i], "αναμονή επικοινωνίας", colorFail, true);
				}
			}

			if(i == 1)
			{
				mode = 3;
			}

			if(i == 8 || i == 4 || i == 7)
			{
				mode = 2;
			}

			if(i == 0 || i == 6 || i == 10)
			{
				mode = 1;
			}

			i += mode;
		}

		// Codes 0 to 9, 13 and 14 use typicalReportOrder. Code 6 prefers the server report when it
		// is non-empty, and code 10 always shows the server report.
		if(katastasi < 6)
		{
			tvReport.setText(typicalReportOrder[katastasi]);
		}

		if(katastasi == 6)
		{
			if(!report.equals(""))
			{
				tvReport.setText(report);
			}
			else
			{
				tvReport.setText(typicalReportOrder[katastasi]);
			}
		}

		if(katastasi == 7)
		{
			tvReport.setText(typicalReportOrder[katastasi]);
		}

		if(katastasi == 8)
		{
			tvReport.setText(typicalReportOrder[katastasi]);
		}

		if(katastasi == 9)
		{
			tvReport.setText(typicalReportOrder[katastasi]);
		}

		if(katastasi == 14)
		{
			tvReport.setText(typicalReportOrder[katastasi]);
		}

		if(katastasi == 13)
		{
			if(report.contains("[[ΠΑΡΑΤΗΡΗΣΗ]]"))
			{
				String paratirisi = report.substring(report.indexOf("[[ΠΑΡΑΤΗΡΗΣΗ]]") + 14, report.length());
				tvReport.setText(paratirisi);
			}
			else
			{
				tvReport.setText(typicalReportOrder[katastasi]);
			}
		}

		if(katastasi == 10)
		{
			tvReport.setText(report);
		}

		if(katastasi == 11 || katastasi == 12)
		{
			String paratirisi = "";

			if(report.contains("[[ΠΑΡΑΤΗΡΗΣΗ]]"))
			{
				paratirisi = report.substring(report.indexOf("[[ΠΑΡΑΤΗΡΗΣΗ]]") + 14, report.length());
			}

			if(!paratirisi.equals(""))
			{
				tvReport.setText(paratirisi);
			}
		}

		// The wrapper is hidden first, so a refresh that returns no items does not keep a list
		// shown by an earlier parse.
		wrapperAnalitikaProionta.setVisibility(View.GONE);

		if(orderStatus[3].trim().equals(""))
		{
			wrapperAnalitikaProionta.setVisibility(View.GONE);
		}
		else
		{
			wrapperAnalitikaProionta.setVisibility(View.VISIBLE);

			String[] productsArray = orderStatus[3].split("]");

			for(i = 0; i < productsArray.length; i++)
			{
				productsArray[i] = productsArray[i].substring(1, productsArray[i].length());
				String[] tmpProduct = productsArray[i].split("\\|");

				String productStatus = null;

				try
				{
					// Status codes index productStatusesOrder, which has 0 to 13. Other values
					// leave the status null.
					productStatus = productStatusesOrder[Integer.parseInt(tmpProduct[3])];
				}
				catch(Exception ex)
				{
				}

				if(!tmpProduct[0].contains("SRV"))// Skips entries with SRV codes
				{
					// Unlike services, order items must have a fifth field for the price,
					// otherwise indexing it throws.
					specificOrderProductListAdapter.add(new WishlistItemObject(tmpProduct[0], tmpProduct[1], tmpProduct[2], tmpProduct[4], productStatus));
				}
			}

			specificOrderProductListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the stage names, report texts and product status texts.
	 */
	private void fillMessagesStatuses()
	{

		/** ~~~~~~~~~~~~~~~~~~ ORDER ~~~~~~~~~~~~~~~~~~ */

		statusArrayOrder[0] = "Υποβολή Παραγγελίας";
		statusArrayOrder[1] = "Έλεγχος Ομαλότητας Παραγγελίας";
		statusArrayOrder[2] = "Έλεγχος Διαθεσιμότητας Προϊόντων";
		statusArrayOrder[3] = "Έλεγχος Διαθεσιμότητας Προϊόντων";
		statusArrayOrder[4] = "Έλεγχος Διαθεσιμότητας Προϊόντων";
		statusArrayOrder[5] = "Συγκέντρωση Προϊόντων";
		statusArrayOrder[6] = "Συγκέντρωση Προϊόντων";
		statusArrayOrder[7] = "Τιμολόγηση Παραγγελίας";
		statusArrayOrder[8] = "Συσκευασία Προϊόντων";
		statusArrayOrder[9] = "Αποστολή";
		statusArrayOrder[10] = "Αποστολή";
		statusArrayOrder[11] = "Ολοκλήρωση Παραγγελίας";


		typicalReportOrder[0] = "Στο στάδιο 'Έλεγχος Ομαλότητας Παραγγελίας' ελέγχονται τα στοιχεία που μας έχετε δώσει μέσα από τη φόρμα παραγγελίας για τυχόν λάθη ή παραλείψεις.";
		typicalReportOrder[1] = "Στο στάδιο 'Έλεγχος Διαθεσιμότητας Προϊόντων' επιβεβαιώνεται η άμεση διαθεσιμότητα όλων των προϊόντων που έχετε επιλέξει.";
		typicalReportOrder[2] = "Στο στάδιο 'Έλεγχος Διαθεσιμότητας Προϊόντων' επιβεβαιώνεται η άμεση διαθεσιμότητα όλων των προϊόντων που έχετε επιλέξει.";
		typicalReportOrder[3] = "Στο στάδιο 'Έλεγχος Διαθεσιμότητας Προϊόντων' επιβεβαιώνεται η άμεση διαθεσιμότητα όλων των προϊόντων που έχετε επιλέξει.";
		typicalReportOrder[4] = "Στο στάδιο 'Συγκέντρωση Προϊόντων' όλα τα προϊόντα που έχετε επιλέξει συγκεντρώνονται στο κέντρο διανομής μας προκειμένου να τιμολογηθούν και να αποσταλούν.";
		typicalReportOrder[5] = "Στο στάδιο 'Συγκέντρωση Προϊόντων' όλα τα προϊόντα που έχετε επιλέξει συγκεντρώνονται στο κέντρο διανομής μας προκειμένου να τιμολογηθούν και να αποσταλούν.";
		typicalReportOrder[6] = "Στο στάδιο 'Τιμολόγηση Παραγγελίας' η παραγγελία σας έχει προωθηθεί στο λογιστήριο ώστε να εκδοθούν τα απαραίτητα παραστατικά. Όλα τα προϊόντα που έχετε επιλέξει είναι διαθέσιμα στην αποθήκη μας και θα αποσταλούν άμεσα.";
		typicalReportOrder[7] = "Στο στάδιο 'Συσκευασία Προϊόντων' η παραγγελία σας έχει προωθηθεί στην αποθήκη μας όπου όλα τα προϊόντα θα συσκευασθούν για να είναι έτοιμα προς αποστολή.";
		typicalReportOrder[8] = "Στο στάδιο 'Αποστολή' η παραγγελία αποστέλλεται σύμφωνα με τις οδηγίες σας. Ανάλογα με τον τρόπο αποστολής που έχετε επιλέξει τις αμέσως επόμενες ώρες ή ημέρες κάποιος από τους συνεργάτες μας θα επικοινωνήσει μαζί σας για την παράδοση.";
		typicalReportOrder[9] = "Στο στάδιο 'Αποστολή' η παραγγελία αποστέλλεται σύμφωνα με τις οδηγίες σας. Ανάλογα με τον τρόπο αποστολής που έχετε επιλέξει τις αμέσως επόμενες ώρες ή ημέρες κάποιος από τους συνεργάτες μας θα επικοινωνήσει μαζί σας για την παράδοση.";
		// Empty report texts for codes 10 to 12 leave the report blank, unless the server text or
		// a remark replaces it.
		typicalReportOrder[10] = "";
		typicalReportOrder[11] = "";
		typicalReportOrder[12] = "";
		typicalReportOrder[13] = "Η παραγγελία σας ακυρώθηκε. Θα χαρούμε να σας εξυπηρετήσουμε κάποια άλλη φορά.";
		typicalReportOrder[14] = "Η παραγγελία σας ολοκληρώθηκε. Ευχαριστούμε για την προτίμηση.";

		productStatusesOrder[0] = "Μη ελεγμένο";
		productStatusesOrder[1] = "Μη διαθέσιμο";
		productStatusesOrder[2] = "Πρόβλημα Διαθεσιμότητας";
		productStatusesOrder[3] = "Αμεσα Διαθέσιμο";
		productStatusesOrder[4] = "Αναμονή παραλαβής";
		productStatusesOrder[5] = "Αμεσα Διαθέσιμο";
		productStatusesOrder[6] = "Αμεσα Διαθέσιμο";
		productStatusesOrder[7] = "Ακυρωμένο";
		productStatusesOrder[8] = "Ακυρωμένο";
		productStatusesOrder[9] = "Ακυρωμένο";
		productStatusesOrder[10] = "Ακυρωμένο";
		productStatusesOrder[11] = "Αναμονή παραλαβής";
		productStatusesOrder[12] = "Ακυρωμένο";
		productStatusesOrder[13] = "Αμεσα Διαθέσιμο";


		/** ~~~~~~~~~~~~~~~~~~ SERVICES ~~~~~~~~~~~~~~~~~~ */

		statusArrayService[0] = "Υποβολή Service";
		statusArrayService[1] = "Εγκριση Αποστολής Προϊόντων";
		statusArrayService[2] = "Παραλαβή Προϊόντων";
		statusArrayService[3] = "Τεχνικός Έλεγχος Προϊόντων";
		statusArrayService[4] = "Αποστολή Προϊόντων προς Αντιπροσωπεία";
		statusArrayService[5] = "Ενημέρωση Πελάτη";
		statusArrayService[6] = "Παραλαβή Προϊόντων από Αντιπροσωπεία";
		statusArrayService[7] = "Έκδοση Παραστατικών Επιστροφής";
		statusArrayService[8] = "Έκδοση Ετικετών Επιστροφής";
		statusArrayService[9] = "Αποστολή Προϊόντων στον Πελάτη";
		statusArrayService[10] = "Είσπραξη Αντιτίμου";
		statusArrayService[11] = "Ολοκλήρωση Παραγγελίας";

		typicalReportService[0] = "Στο στάδιο 'Εγκριση Αποστολής Προϊόντων' ανήγεται ο κωδικός RMA με βάση τον οποίο θα αποστείλετε τα προϊόντα προς επισκευή";
		typicalReportService[1] = "Στο στάδιο 'Εγκριση Αποστολής Προϊόντων' ανήγεται ο κωδικός RMA με βάση τον οποίο θα αποστείλετε τα προϊόντα προς επισκευή";
		typicalReportService[2] = "Στο στάδιο 'Παραλαβή Προϊόντων' αναμένεται η παραλαβή των προϊόντων που μας στείλατε προς επισκευή.";
		typicalReportService[3] = "Στο στάδιο 'Τεχνικός Έλεγχος Προϊόντων' γίνεται ένας πρώτος έλεγχος των προϊόντων από τους τεχνικούς μας πριν αυτά προωθηθούν στην αντιπροσωπία τους.";
		typicalReportService[4] = "Στο στάδιο 'Αποστολή Προϊόντων προς Επισκευή' αποστέλλονται τα προϊόντα στην αντιπροσωπία για επισκευή / αντικατάσταση.";
		typicalReportService[5] = "Στο στάδιο 'Παραλαβή Προϊόντων από Επισκευή' αναμένουμε την επιστροφή των προϊόντων από την αντιπροσωπία.";
		typicalReportService[6] = "Στο στάδιο 'Παραλαβή Προϊόντων από Επισκευή' αναμένουμε την επιστροφή των προϊόντων από την αντιπροσωπία.";
		typicalReportService[7] = "Στο στάδιο 'Έκδοση Παραστατικών Επιστροφής' το service έχει προωθηθεί στο λογιστήριο ώστε να εκδοθούν τα απαραίτητα παραστατικά. Όλα τα προϊόντα έχουν επιστραφεί από την αντιπροσωπία και θα αποσταλούν άμεσα.";
		typicalReportService[8] = "Στο στάδιο 'Αποστολή' τα προϊόντα του service επιστρέφονται σε εσάς σύμφωνα με τις οδηγίες σας. Ανάλογα με τον τρόπο αποστολής που έχετε επιλέξει τις αμέσως επόμενες ώρες ή ημέρες κάποιος από τους συνεργάτες μας θα επικοινωνήσει μαζί σας για την παράδοση.";
		typicalReportService[9] = "Στο στάδιο 'Αποστολή' τα προϊόντα του service επιστρέφονται σε εσάς σύμφωνα με τις οδηγίες σας. Ανάλογα με τον τρόπο αποστολής που έχετε επιλέξει τις αμέσως επόμενες ώρες ή ημέρες κάποιος από τους συνεργάτες μας θα επικοινωνήσει μαζί σας για την παράδοση.";
		typicalReportService[10] = "";
		typicalReportService[11] = "";
		typicalReportService[12] = "";
		typicalReportService[13] = "Η service ακυρώθηκε. Θα χαρούμε να σας εξυπηρετήσουμε κάποια άλλη φορά.";

		productStatusesService[0] = "Παραλαβή";
		productStatusesService[1] = "Παραλαβή";
		productStatusesService[2] = "Ελεγχος";
		productStatusesService[3] = "Ελεγχος αντιπροσωπείας";
		productStatusesService[4] = "Παραλαβή από αντιπροσωπεία";
		productStatusesService[5] = "Τεχνικά άρτιο";
		productStatusesService[6] = "Επισκευασμένο";
		productStatusesService[7] = "Αντικαταστημένο";
		productStatusesService[8] = "Επισκευασμένο";
		productStatusesService[9] = "Αντικαταστημένο";
		productStatusesService[10] = "Εκτός εγγύησης";
		productStatusesService[11] = "Εκτός εγγύησης";
		productStatusesService[12] = "Πιστωμένο";
		productStatusesService[13] = "Αντικαταστημένο";
		productStatusesService[14] = "Νεο";
		productStatusesService[15] = "Ακυρωμένο";
		productStatusesService[16] = "Ελεγχος αντιπροσωπείας";
		productStatusesService[17] = "Ελεγχος";

		/** ~~~~~~~~~~~~~~~~~~ AITISEIS ~~~~~~~~~~~~~~~~~~ */

		statusArrayAitiseis[0] = "Υποβολή Αίτησης";
		statusArrayAitiseis[1] = "Παραλαβή Δικαιολογητικών";
		statusArrayAitiseis[2] = "Αποστολή Αιτήματος";
		statusArrayAitiseis[3] = "Αποστολή Αιτήματος";
		statusArrayAitiseis[4] = "Αποστολή Αιτήματος";
		statusArrayAitiseis[5] = "Έγκριση Αίτησης";
		statusArrayAitiseis[6] = "Ενεργοποίηση Υπηρεσίας";
		statusArrayAitiseis[7] = "Ενεργοποίηση Υπηρεσίας";
		statusArrayAitiseis[8] = "Ενεργοποίηση Υπηρεσίας";
		statusArrayAitiseis[9] = "Ενεργοποίηση Υπηρεσίας";
		statusArrayAitiseis[10] = "Ενεργοποίηση Υπηρεσίας";
		statusArrayAitiseis[11] = "Ενεργοποίηση Υπηρεσίας";

		typicalReportAitiseis[0] = "Στο στάδιο 'Παραλαβή Δικαιολογητικών' γίνεται συγκέντρωση των απαραίτητων δικαιολογητικών για την έγκριση της αίτησης.";
		typicalReportAitiseis[1] = "Στο στάδιο 'Αποστολή Αιτήματος' γίνεται η αποστολή του αιτήματος στον πάροχο της υπηρεσίας.";
		typicalReportAitiseis[2] = "Στο στάδιο 'Έγκριση Αίτησης' γίνεται η έγκριση της αίτησης και δρομολογείται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[3] = "Στο στάδιο 'Έγκριση Αίτησης' γίνεται η έγκριση της αίτησης και δρομολογείται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[4] = "Στο στάδιο 'Έγκριση Αίτησης' γίνεται η έγκριση της αίτησης και δρομολογείται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[5] = "Στο στάδιο 'Ενεργοποίηση Υπηρεσίας' αναμένεται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[6] = "Στο στάδιο 'Ενεργοποίηση Υπηρεσίας' αναμένεται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[7] = "Στο στάδιο 'Ενεργοποίηση Υπηρεσίας' αναμένεται η ενεργοποίηση της υπηρεσίας από τον πάροχο.";
		typicalReportAitiseis[8] = "Η υπηρεσία σας ενεργοποιήθηκε. Ευχαριστούμε για την προτίμηση.";
		typicalReportAitiseis[9] = "Η αίτηση σας βρίσκεται σε αναμονή προς αποστολή των απαραίτητων δικαιολογητικών.";
		typicalReportAitiseis[10] = "Η αίτηση σας ακυρώθηκε. Θα χαρούμε να σας εξυπηρετήσουμε κάποια άλλη φορά.";
		typicalReportAitiseis[11] = "";
		typicalReportAitiseis[12] = "";
		typicalReportAitiseis[13] = "";
		typicalReportAitiseis[14] = "";
	}
}
