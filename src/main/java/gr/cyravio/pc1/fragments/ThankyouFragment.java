/*
 * Shows the confirmation after checkout: the order number, a link to that order's details, and the
 * basket's products with share buttons. The order id comes from the arguments and is sent as an
 * analytics event in onAttach. The basket and the buyer's name and email are read from static
 * fields. initViews finds and fills the views in onCreateView, while onResume sets the listeners
 * for the order link and the product rows. Products can be shared by email, all at once or one by
 * one, or on Facebook.
 */
package gr.cyravio.pc1.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import gr.cyravio.objects.nvkImageDownloader;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.Analytics;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.pc1.views.FullHeightListView;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class ThankyouFragment extends subFragment {
	/**
	 * This class only reads these static fields, so they must be filled before the fragment is
	 * shown for the list and the email dialogs to have data.
	 */
	public static ArrayList<ItemX> basketList = null;
	private String orderID = null;
	public static String MY_EMAIL = "", MY_NAME = "";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Bundle arguments = getArguments();
		// A missing bundle or key leaves orderID null, and then no analytics event is sent.
		try { orderID = arguments.getString("orderID"); } catch (Exception e) { }
		if (orderID != null) new Analytics().SendEvent(getActivity(), "Ολοκλήρωση παραγγελίας", "Checked out", orderID, System.currentTimeMillis());
	}

	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	updateBreadcrumbsOnCreate = false;
    	super.onCreateView(inflater, container, savedInstanceState);
    	
    	view = inflater.inflate(R.layout.thankyou_base, container, false);
    	// initViews needs the inflated view, so it runs right after inflation.
    	initViews();
    	
    	return view;
	}
    @Override
    public void onResume() {
    	super.onResume();

    	// The listeners for the order link and the list rows are set again on every resume.
    	assignViewListeners();
    }
    private FullHeightListView listProducts;
	private LinearLayout wrapperOrderEkseliksi;
	private nvkTextView tvThankYouOrderNumber, tvThankYouOrderEkseliksi;
    private void initViews() {
    	wrapperOrderEkseliksi = (LinearLayout) view.findViewById(R.id.wrapperOrderEkseliksi);
    	tvThankYouOrderNumber = (nvkTextView) view.findViewById(R.id.tvThankYouOrderNumber);
    	tvThankYouOrderEkseliksi = (nvkTextView) view.findViewById(R.id.tvThankYouOrderEkseliksi);
    	listProducts = (FullHeightListView) view.findViewById(R.id.thankyouListProducts);
    	
    	view.findViewById(R.id.thankyoufragment_share_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String productsIds = "";
					// This builds a comma-separated list of id:price entries. Each price is parsed
					// to a float and written back, so A1 with "12.50" and B2 with "n/a" give
					// "A1:12.5,B2".
					for (int i=0;i<ThankyouFragment.basketList.size();i++) {
						String fixedPrice = "";
						try { fixedPrice = String.valueOf(Float.parseFloat(ThankyouFragment.basketList.get(i).Price)); } catch (Exception e) { }
						
						productsIds += (i>0?",":"")+ThankyouFragment.basketList.get(i).Id+(fixedPrice.length()>0?":"+fixedPrice:"");
					}
					
					// With an empty basket the string stays empty and no dialog opens.
					if (productsIds.length()>0) {
						new SendEmailDialog("checkout",productsIds, ThankyouFragment.MY_NAME,ThankyouFragment.MY_EMAIL, null). show(ExtendedFragmentManager.fragmentManager, "send_email");
					}
				} catch (Exception E) { nvkErrorHandler.PrintError(E); }
			}
		});
    	
    	tvThankYouOrderNumber.setText(orderID);
		// The ### placeholder in the layout text is replaced by the thankyou_ekseliksi_label
		// string wrapped in bold and font markup, coloured with the integer getColor returns.
		tvThankYouOrderEkseliksi.setText(tvThankYouOrderEkseliksi.getText().toString().replace("###", "<strong><font color='"+getResources().getColor(R.color.product_price_old)+"'>"+getString(R.string.thankyou_ekseliksi_label)+"</font></strong>") );
		
		// Without a basket the list gets no adapter and stays empty.
		if (basketList != null) {
			listItemAdapter = new ListItemAdapter(getActivity().getApplicationContext(), R.layout.thankyou_item_list, basketList);
			listProducts.setAdapter(listItemAdapter);
		}
    }
    private void assignViewListeners() {
    	wrapperOrderEkseliksi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Bundle fragmentData = new Bundle();
					fragmentData.putString("passedArgument", orderID);
					ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.SPECIFIC_ORDER, fragmentData, null);
	
				} catch (Exception e) { nvkErrorHandler.PrintError(e); }
			}
		});
    	
    	listProducts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
				onListItemClick((ListView)listview, view, position, id);
			}
		});
    }
    public void onListItemClick(ListView listview, View view, int position, long id) {
    	// The item is taken from the adapter, so the position maps into basketList. The item
    	// screen opens by id, with the item's title.
    	ItemX item = (ItemX)listview.getAdapter().getItem(position);
        try {
            Bundle fragmentData = new Bundle();
            fragmentData.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + item.Id);
            fragmentData.putString("passedArgument", item.Id);
            fragmentData.putString("passedFragmentTitle", item.Title);
            ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, fragmentData, item.Title);
        } catch (Exception e) { nvkErrorHandler.PrintError(e); }
    }
    /**
     * Opens the same dialog as the share-all button, but for a single id:price entry.
     */
    private void sendMailToFriend(String productID) {
		try {
			new SendEmailDialog("checkout",productID, MY_NAME,MY_EMAIL, null). show(ExtendedFragmentManager.fragmentManager, "send_email");
 	    	
		} catch (Exception E) { nvkErrorHandler.PrintError(E); }
	}
    
    
    private ListItemAdapter listItemAdapter;
	private class ListItemAdapter extends ArrayAdapter<ItemX> {
		private ArrayList<ItemX> listItems = new ArrayList<ItemX>();
		private LayoutInflater layoutInflater;

		public ListItemAdapter(Context context, int nvkTextViewResourceId, ArrayList<ItemX> passedListItems) {
		    super(context, nvkTextViewResourceId, passedListItems);
		    listItems = passedListItems;
		    layoutInflater = (LayoutInflater) ThankyouFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// The eight views are looked up only when a row is inflated, and recycled rows get
			// them back through the tag.
			ViewHolder holder;
			if (contentView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) contentView.getTag();
			}
			if (contentView == null) {
				contentView = layoutInflater.inflate(R.layout.thankyou_item_list, parent, false);
				
				holder.viewImage = (ImageView) contentView.findViewById(R.id.ivItemImage);
			    holder.viewCode = (nvkTextView) contentView.findViewById(R.id.tvItemPer);
			    holder.viewTitle = (nvkTextView) contentView.findViewById(R.id.tvItemTitle);
			    holder.viewPrice = (nvkTextView) contentView.findViewById(R.id.tvPrice);
			    holder.viewFacebookContanier = contentView.findViewById(R.id.wrapperShareFacebook);
			    holder.viewEmailContainer = contentView.findViewById(R.id.wrapperShareMail);
			    holder.viewFacebook = contentView.findViewById(R.id.tvShareFacebookLabel);
			    holder.viewEmail = contentView.findViewById(R.id.tvShareEmailLabel);
			    
			    contentView.setTag(holder);
			}
			
			
			try {
				// The listeners below are set on every bind and capture this row's item, so a
				// recycled row never acts on the item it showed before.
				final ItemX selectedListItem = listItems.get(position);
				if (selectedListItem != null) {
					try {
				    	// Only the first image URL is used, and a missing URL is ignored.
				    	new nvkImageDownloader().DownloadImage(holder.viewImage, selectedListItem.imageUrls.get(0), false);
					} catch(Exception e) { }
					
					holder.viewCode.setText(selectedListItem.Id);
					holder.viewTitle.setText(selectedListItem.Title);
					
					// Shown with two decimals and a euro sign, so "12.5" shows 12.50€. The decimal
					// mark follows the default locale, and an unparsable price clears the field.
					try { holder.viewPrice.setText(String.format("%.2f", Float.valueOf(selectedListItem.Price))+"€"); } catch (Exception E) { holder.viewPrice.setText(""); }
			
			    	holder.viewFacebookContanier.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								final Intent shareIntent = new Intent(Intent.ACTION_SEND);
							    if (null != shareIntent) {
							    	shareIntent.setType("text/plain");
							    	shareIntent.setPackage("com.facebook.katana");
							    	// The explicit component targets the Facebook app's share
							    	// handler. If that app is missing, startActivity throws and
							    	// control reaches the web fallback below.
							    	shareIntent.setComponent(new ComponentName("com.facebook.katana","com.facebook.katana.activity.composer.ImplicitShareIntentHandler"));
							    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://www.shop.example/product?id="+selectedListItem.Id);
							    	shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.shop.example/product?id="+selectedListItem.Id);
							    	shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							    	shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							    	v.getContext().startActivity(shareIntent);
							    	return;
							    }
							} catch (Exception e) { }
							// Fall back to the web share page when the Facebook app can't be started
							try { WebViewScreen.Show("http://www.facebook.com/share.php?u=http://www.shop.example/showitem.php?id="+selectedListItem.Id); } catch (Exception E) { }
						}
					});
			    	holder.viewEmailContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String fixedPrice = "";
							// An unparsable price sends the id alone.
							try { fixedPrice = String.valueOf(Float.parseFloat(selectedListItem.Price)); } catch (Exception e) { }
							
							sendMailToFriend(selectedListItem.Id+(fixedPrice.length()>0?":"+fixedPrice:""));
						}
					});
			    	
			    	// The share labels are hidden in portrait when the screen width is at most
			    	// 480, but their containers stay clickable.
			    	holder.viewFacebook.setVisibility(nvkMetrics.isPortrait&&nvkMetrics.screenWidth<=480?View.GONE:View.VISIBLE);
			    	holder.viewEmail.setVisibility(nvkMetrics.isPortrait&&nvkMetrics.screenWidth<=480?View.GONE:View.VISIBLE);
				}
			} catch (Exception e) { }
			return contentView;
		}
	}

	private static class ViewHolder {
	    ImageView viewImage;
	    nvkTextView viewCode;
	    nvkTextView viewTitle;
	    nvkTextView viewPrice;
	    View viewFacebookContanier;
	    View viewEmailContainer;
	    View viewFacebook;
	    View viewEmail;
	}
}
