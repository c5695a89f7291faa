/*
 * Shows the signed-in user's wishlist as a list of swipeable rows, each with a menu page on either
 * side, and lets the user add items to the local basket, delete them or open their details. Each
 * load posts the stored credentials, writes the reply to a local XML file and names addItemsToList
 * as the method to run afterwards, which parses the file into the list. Every removal posts item
 * ids to the same endpoint and routes the reply back into parseXML, so the list is reloaded after
 * each change. Selection lives on the item objects; onPause copies the selected ids into a static
 * list that setUpSelections reapplies on the next load. Button labels and a tag on the clear
 * button switch between acting on all items and on checked ones, and the bulk actions read that
 * tag.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.WishlistParser;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.structures.WishlistDataObject;
import gr.cyravio.pc1.structures.WishlistItemObject;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

public class WishlistFragment extends subFragment
{
    /**
     * Ids of the items that were checked when the fragment last paused; static so they outlive the
     * view, and reapplied to freshly parsed items by setUpSelections.
     */
    private static ArrayList<String> selections = new ArrayList<String>();
    /**
     * Last item list handed to the adapter; static, and kept in place of the new parse when
     * isFromPauseOrNew is true at the time addItemsToList runs.
     */
    private static ArrayList<WishlistItemObject> wisthItems;
    /**
     * Set by onPause and cleared again by parseXML and addItemsToList.
     */
    public static boolean isFromPauseOrNew = false;
    
    private ListView lstWishlistItems;
    private nvkTextView totalPrice;
    private Button btnClearAll;
    /**
     * Loading dialog opened for a fresh load or a removal; only addItemsToList dismisses it, once
     * the reloaded file has been parsed.
     */
    private Dialog DownloaderProgressDialog;
    private nvkTextView tvNoItems;
    private LinearLayout lstItemsWrapper;
    private Button btnAddAll;
    private View view;
    /**
     * True only from performUpdateData(true) until the next onStart; makes parseXML show just the
     * login prompt instead of opening the login dialog when no credentials are set.
     */
    private boolean fromLogout = false;
    private LinearLayout requiredLogInWrapper;
    private Button btnLoginFromWishlist;
    private ListItemAdapter wishlistAdapter;
    /**
     * True while at least one item is checked; it decides which items addItemToBasket accepts and
     * which labels changeLabels shows.
     */
    private boolean isSelectionMode = false;
    /**
     * Local target of every download, read back by addItemsToList.
     */
    private File file;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.wishlist_base, container, false);
        // The download path is built once per view creation, so every load and reload in this view
        // uses the same file.
        file = new File(nvkLocalFiles.FilesDirectory + "pc1_" + "wishlist.xml");
        initComponents();
        return view;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Listeners are attached here, after onCreateView has found the buttons through
        // initComponents.
        initViewListeners();
        // An empty response marks a fresh load, so parseXML opens the loading dialog.
        parseXML("");
        fromLogout = false;
        try
        {
            System.gc();
        }
        catch (Exception e)
        {
        }
    }
    
	@Override
    public void onPause()
    {
	    super.onPause();
	    isFromPauseOrNew = true;
	    try
	    {
	        // Cleared first so only the current checks are saved; an item unchecked since the last
	        // pause is dropped.
	        selections.clear();
            // A ListView with no adapter yet reports zero items, so nothing is saved before the
            // first load completes.
            for (int i = 0; i < lstWishlistItems.getCount(); i++)
                if (((WishlistItemObject) lstWishlistItems.getItemAtPosition(i)).isSelected)
                    selections.add(((WishlistItemObject) lstWishlistItems.getItemAtPosition(i)).id);
        }
        catch (Exception e)
        {
        }
    }
    
    private void initComponents()
    {
        try
        {
            lstWishlistItems = (ListView) view.findViewById(R.id.lstWishlistItems);
            totalPrice = (nvkTextView) view.findViewById(R.id.totalPrice);
            btnClearAll = (Button) view.findViewById(R.id.btnClearAll);
            btnAddAll = (Button) view.findViewById(R.id.btnAddAll);
            tvNoItems = (nvkTextView) view.findViewById(R.id.tvNoItems);
            lstItemsWrapper = (LinearLayout) view.findViewById(R.id.lstItemsWrapper);
            requiredLogInWrapper = (LinearLayout) view.findViewById(R.id.requiredLogInWrapper);
            btnLoginFromWishlist = (Button) view.findViewById(R.id.btnLoginFromWishlist);
            // Both panels start hidden until the first parse decides which one to show.
            lstItemsWrapper.setVisibility(View.GONE);
            tvNoItems.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            
        }
	}
	
	private void initViewListeners()
	{
	    try
	    {
	        btnClearAll.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                clearSelectedItems();
	            }
	        });
	        btnAddAll.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v)
	            {
	                addAllItemsToBasket();
	            }
	        });
	        btnLoginFromWishlist.setOnClickListener(new View.OnClickListener()
	        {
                @Override
                public void onClick(View v)
                {
                    login();
                }
            });
	    }
	    catch (Exception e)
	    {
	        
	    }
	}
	
    public void parseXML(String response)
    {
        // Hidden first and shown again only on the branch without credentials.
        requiredLogInWrapper.setVisibility(View.GONE);
        try
        {
            /* Start downloading the file. */
            if(ApplicationClass.Username != null && ApplicationClass.Password != null)
            {
                String preUrl = "https://www.shop.example/android/wishlist.php";
                // The credentials go in the POST body, not in the URL
                Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
                name_value_pairs.put("email", ApplicationClass.Username);
                name_value_pairs.put("password", ApplicationClass.Password);
                // A non-empty response means the call came back from removeFromWishlist, whose
                // caller already opened a loading dialog, so no second one is made.
                if (response.equals(""))
                    DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
                // The download writes into file and names addItemsToList as the method to run
                // afterwards; that method reads the field, not its filename argument.
                new nvkRemote().DownloadFile_Async(file.toString(), preUrl, this, "addItemsToList", "POST", name_value_pairs);
            }
            else
            {
                requiredLogInWrapper.setVisibility(View.VISIBLE);
                // After a logout only the login prompt is shown; otherwise the login dialog opens
                // at once.
                if(fromLogout)
                {
                    tvNoItems.setVisibility(View.GONE);
                    lstItemsWrapper.setVisibility(View.GONE);
                }
                else
                {
                    login();
                }
            }
            isFromPauseOrNew = false;
        }
        catch (Exception e)
        {
        }
    }
    
    public void addItemsToList(String filename)
    {
        try
        {
            WishlistParser wlp = new WishlistParser();
            // The whole downloaded file is parsed into items, a total price and a status text.
            WishlistDataObject wldo = wlp.parse(new BufferedInputStream(new FileInputStream(file)));
            // If we got some items ...
            if (wldo.items.size() > 0)
            {
                // Keep the previous list when coming back from pause, then restore the saved selections.
                if(!WishlistFragment.isFromPauseOrNew)
                    wisthItems = wldo.items;
                // Checks saved in onPause are reapplied by id before the adapter sees the items.
                setUpSelections(wisthItems);
                // Initialize the basket items adapter and display it.
                wishlistAdapter = new ListItemAdapter(getActivity(), LayoutManager.getLayoutResource("Lists.list_item"), wisthItems);
                lstWishlistItems.setAdapter(wishlistAdapter);
                wishlistAdapter.notifyDataSetChanged();
                // Display the total price of all items.
                totalPrice.setText(String.format("%.2f", wldo.totalPrice) + "€");
                lstItemsWrapper.setVisibility(View.VISIBLE);
                tvNoItems.setVisibility(View.GONE);
                lstWishlistItems.invalidate();
                WishlistFragment.isFromPauseOrNew = false;
                // Recomputes selection mode from the restored checks, which also sets the labels
                // and the clear-button tag the bulk actions need.
                showHideSelectionLayout();
            }
            else
            {
                // The server's status text explains the empty list; a blank status falls back to
                // the localized no-products string.
                tvNoItems.setText(wldo.status);
                if(wldo.status.trim().equals(""))
                    tvNoItems.setText(this.getActivity().getResources().getString(R.string.wishlist_no_products));
                tvNoItems.setVisibility(View.VISIBLE);
                lstItemsWrapper.setVisibility(View.GONE);
            }
            try
            {
                // Wrapped in try because a load started with a non-empty response and no earlier
                // dialog leaves the field null.
                DownloaderProgressDialog.dismiss();
            }
            catch(Exception ex)
            {
                
            }
        }
        catch (FileNotFoundException e)
        {
        }
    }
    
    private void setUpSelections(ArrayList<WishlistItemObject> items)
    {
        try
        {
            for(int i = 0; i < items.size(); i++)
            {
                // Matching is by id; an item whose id is not in selections keeps its own
                // isSelected value.
                if(selections.contains(items.get(i).id))
                    items.get(i).isSelected = true;
            }
        }
        catch (Exception e)
        {
        }
    }

    private void showHideSelectionLayout()
    {
        try
        {
            // Reset first, then set true on the first checked item found; changeLabels runs
            // exactly once either way.
            isSelectionMode = false;
            for(int i = 0; i < wishlistAdapter.getCount(); i++)
            {
                WishlistItemObject wio = wishlistAdapter.getItem(i);
                if(wio.isSelected)
                {
                    isSelectionMode = true;
                    changeLabels();
                    break;
                }
            }
            if(!isSelectionMode)
                changeLabels();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Besides the labels, sets the clear button's tag to "selected" or "all", which
     * addAllItemsToBasket and clearSelectedItems read to decide which ids to send.
     */
    private void changeLabels()
    {
        if(isSelectionMode)
        {
            btnAddAll.setText(getString(R.string.wishlist_btnAddSelected));
            btnClearAll.setText(getString(R.string.wishlist_btnRemoveSelected));
            btnClearAll.setTag("selected");
        }
        else
        {
            btnAddAll.setText(getString(R.string.wishlist_add_all_products));
            btnClearAll.setText(getString(R.string.wishlist_clear_all_items));
            btnClearAll.setTag("all");
        }
    }

	private void OpenItemDetails(final String itemID)
    {
        // Posted to the view's queue so the fragment switch runs after the current click has
        // finished.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle data = new Bundle();
                // The details page gets a request URL built from the id and the bare id as its
                // argument.
                data.putString("passedPreURL", "http://www.shop.example/android/itemx.php?id=" + itemID);
                data.putString("passedArgument", itemID);
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, data, null);
            }
        });
    }

	private void RemoveItemFromWishlist(final WishlistItemObject item, final View selectedListRow)
	{
	    try
	    {
    	    // Height is read before the animation starts shrinking the row, since each frame
    	    // scales from it.
    	    final int startHeight = selectedListRow.getMeasuredHeight();
    	    // Instantiate a new animation.
    	    Animation anim = new Animation()
            {
                @SuppressLint("NewApi")
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    try
                    {
                        // On the last frame the row is hidden, so no zero-height remnant stays in
                        // the layout.
                        if (interpolatedTime == 1.0f)
                            selectedListRow.setVisibility(View.GONE);
                        // Only the alpha byte fades, 255 − 255·t as hex: t = 0 gives ff and t =
                        // 0.5 gives 7f; the six hex digits after it stay fixed.
                        selectedListRow.setBackgroundColor(Color.parseColor("#" + Integer.toHexString((int) (255.0f - 255.0f * interpolatedTime)) + "FFD50F"));
                        /* Set the height of the list row. */
                        selectedListRow.getLayoutParams().height = (int) (startHeight * (1.0f - interpolatedTime));
                        selectedListRow.requestLayout();
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
            // Set the animation properties.
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(500);
            // Fill-after keeps the collapsed state on screen until the reloaded list replaces the
            // row.
            anim.setFillAfter(true);
            anim.setRepeatCount(0);
            // This is the animation listener.
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation finishedAnimation)
                {
                    try
                    {
                        // Posted to the list's queue so the server request starts after the
                        // animation callback returns.
                        lstWishlistItems.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    isSelectionMode = false;
                                    // Sends only this item's id; the reply goes to parseXML, which
                                    // reloads the whole list.
                                    removeFromWishlist(item.id);
                                }
                                catch (Exception e)
                                {
                                    nvkErrorHandler.PrintError(e);
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        nvkErrorHandler.PrintError(e);
                    }
                }
            });
            selectedListRow.startAnimation(anim);
	    }
	    catch (Exception e)
	    {
	        
	    }
	}

    private void login()
    {
        // Opens nothing while a login dialog is already showing or while no fragment is current.
        if(!LoginDialog.isDialogAlreadyOpened && ExtendedFragmentManager.currentFragment != null)
        {
            LoginDialog loginDialog = new LoginDialog();
            // The static caller is set before show, so the dialog sees this activity.
            LoginDialog.dialogCaller = this.getActivity();
            loginDialog.show(ExtendedFragmentManager.fragmentManager, "dialog");
        }
    }
	
	private void addItemToBasket(WishlistItemObject wo)
    {
        // Outside selection mode every item is added; in selection mode only checked ones, so
        // addAllItemsToBasket can pass each row without filtering.
        if(!isSelectionMode || wo.isSelected)
        {
            DBHelper dbHelper = new DBHelper(getActivity());
            Float price = 0.0f;
            try
            {
                // A price such as "12.50" becomes 12.5; a null or unparsable price leaves it at 0.
                price = Float.parseFloat(wo.price.toString());
            }
            catch (Exception e)
            {
                
            }
            // Each item goes into the order with quantity 1.
            dbHelper.addItemToOrder(wo.id, wo.title, price, 1, wo.image, "", 0);
            Toast.makeText(getActivity(), getString(R.string.detailed_item_added_to_basket), Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Adds through addItemToBasket, which filters by selection, then removes from the wishlist the
	 * ids chosen by the clear button's tag, e.g. ids 12 and 15 give "12,15".
	 */
	private void addAllItemsToBasket()
    {
        String items = "";
        // Add all the items from the list view to the shopping basket.
        for (int i = 0; i < lstWishlistItems.getCount(); i++)
        {
            addItemToBasket((WishlistItemObject)lstWishlistItems.getItemAtPosition(i));
            // Relies on the tag that changeLabels sets once a load has finished.
            if((btnClearAll.getTag().equals("selected") && ((WishlistItemObject)lstWishlistItems.getItemAtPosition(i)).isSelected) || btnClearAll.getTag().equals("all"))
                items += (items.length() > 0 ? "," : "") + ((WishlistItemObject)lstWishlistItems.getItemAtPosition(i)).id;
        }
        // Show loading dialog
        DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
        // Remove the items from wishlist.
        removeFromWishlist(items);
    }
	
    /**
     * Collects ids by the same tag rule as addAllItemsToBasket and asks for confirmation before
     * sending; with no matching ids nothing happens.
     */
    private void clearSelectedItems()
    {
        String items = "";
        // Get all the items from the list view.
        for (int i = 0; i < lstWishlistItems.getCount(); i++)
            if((btnClearAll.getTag().equals("selected") && ((WishlistItemObject)lstWishlistItems.getItemAtPosition(i)).isSelected) || btnClearAll.getTag().equals("all"))
                items += (items.length() > 0 ? "," : "") + ((WishlistItemObject)lstWishlistItems.getItemAtPosition(i)).id;
        // If we have items to remove ...
        if (items.length() > 0)
        {
            // A final copy is needed because the listener below captures it.
            final String finalItems = items;
            // Ask for confirmation to remove the items
            AlertDialog.Builder helpDialog = new AlertDialog.Builder(this.getActivity())
                    .setMessage(R.string.wishlist_ask_delete)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            /* Show loading dialog. */
                            DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);
                            // At this point the user has confirmed the removal so we need to remove from the wish list all the items he has selected.
                            removeFromWishlist(finalItems);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    });
            // The question can also be dismissed with back or an outside tap, which removes
            // nothing.
            helpDialog.setCancelable(true);
            helpDialog.create().show();
        }
    }
	
    private void removeFromWishlist(String items)
    {
        // The wishlist URL; the credentials go in the POST body.
        String preUrl = "https://www.shop.example/android/wishlist.php?del=" + items;
        Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
        name_value_pairs.put("email", ApplicationClass.Username);
        name_value_pairs.put("password", ApplicationClass.Password);
        // Make the request
        new nvkRemote().GetServerResponse_Async(preUrl, this, "parseXML", "POST", name_value_pairs);
    }
    
    /**
     * Updates the data by making a request and parsing the returned XML.
     * fromLogout ensures to hide the list after logout.
     */
    public void performUpdateData(boolean isLoggedOut)
    {
        // Stored before loading so parseXML, on finding no credentials, hides the list instead of
        // prompting again.
        fromLogout = isLoggedOut;
        parseXML("");
    }
    
    /**
     * Adapter over the shared item list; each row is built as a three-page ViewPager whose item
     * objects are the same ones in that list.
     */
    private class ListItemAdapter extends ArrayAdapter<WishlistItemObject>
    {
        private ArrayList<WishlistItemObject> adapterListItems;
        private int layoutResourceId;
        
        public ListItemAdapter(Context context, int layoutResource, ArrayList<WishlistItemObject> passedListItems)
        {
            super(context, layoutResource, passedListItems);
            adapterListItems = passedListItems;
            layoutResourceId = layoutResource;
        }
        
        @Override
        public View getView(int position, View listRow, ViewGroup parent)
        {
            WishlistItemObject newItem = adapterListItems.get(position);
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listRow = vi.inflate(layoutResourceId, null);
            // Three pages for the same item: the item in the middle, a menu page on each side.
            ArrayList<WishlistItemObject> newList = new ArrayList<WishlistItemObject>();
            newList.add(newItem);
            newList.add(newItem);
            newList.add(newItem);
            LinearLayout viewLayout = new LinearLayout(ApplicationClass.context);
            final ViewPager viewpager = new ViewPager(ApplicationClass.context);
            // The pager gets the fixed list-item height from nvkMetrics, since the pager does not
            // size itself to its pages.
            viewLayout.addView(viewpager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nvkMetrics.GetListItemHeight()));
            viewpager.setAdapter(new ListRowPageAdapter(LayoutManager.getLayoutResource("Lists.list_item"), newList));
            // Starts on the middle page so a menu page can be swiped in from either side.
            viewpager.setCurrentItem(1);
            viewpager.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Asks the list not to intercept, so horizontal swipes reach the pager;
                    // returning false lets the pager still handle the event.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int page)
                {

                }
                @Override
                public void onPageScrolled(int page, float arg1, int arg2)
                {
                    // Repeated on each scroll step so the list keeps leaving the gesture to the
                    // pager.
                    viewpager.getParent().requestDisallowInterceptTouchEvent(true);
                }
                @Override
                public void onPageScrollStateChanged(int state)
                {
                    
                }
            });
            return viewLayout;
        }
    }
        
    /**
     * Pager adapter over a fixed list of one item repeated three times: position 1 builds the item
     * view and every other position builds the action menu.
     */
    public class ListRowPageAdapter extends PagerAdapter
    {
        private int layoutResource = 0;
        private ArrayList<WishlistItemObject> parts;
        
        public ListRowPageAdapter(int layoutResource, ArrayList<WishlistItemObject> passedParts)
        {
            this.layoutResource = layoutResource;
            parts = passedParts;
        }
        
        @Override
        public int getCount()
        {
            return parts.size();
        }
        
        public ArrayList<WishlistItemObject> getItems()
        {
            return parts;
        }
        
        @Override
        public boolean isViewFromObject(View pagerView, Object object)
        {
            // Pages are keyed by their own view, which instantiateItem returns.
            return pagerView == ((View) object);
        }
        
        @Override
        public Object instantiateItem(View pager, int position)
        {
            final WishlistItemObject newItem = parts.get(position);
            final ViewPager viewpager = ((ViewPager) pager);
            ViewGroup group = null;
            LayoutInflater factory_menu = LayoutInflater.from(getActivity());
            // Middle page: the item itself with price, checkbox, tap for details and long press
            // for the menu.
            if (position == 1)
            {
                group = (ViewGroup) factory_menu.inflate(layoutResource, null);
                String price = newItem.price;
                // A price such as "12.5" becomes 12.50€; null, empty or "0" shows the sold-out
                // string instead.
                if (price != null && !price.equals("") && !price.equals("0"))
                    price = String.format("%.2f", Float.parseFloat(price)) + "€";
                else
                    price = getString(R.string.detailed_item_exhausted);
                LayoutManager.ApplyListItemLayout(group, newItem.image, newItem.title, null, newItem.availability, newItem.id, price, null, null);
                final int positionCopy = position;
                CheckBox viewCheck = (CheckBox) group.findViewById(R.id.list_item_check);
                viewCheck.setChecked(newItem.isSelected);
                viewCheck.setVisibility(View.VISIBLE);
                viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        try
                        {
                            // Writes through to the shared object, so onPause and the bulk actions
                            // see the change.
                            parts.get(positionCopy).isSelected = isChecked;
                            // Checking enters selection mode at once; unchecking rescans all items
                            // later through the handler, since others may still be checked.
                            if (isChecked)
                            {
                                isSelectionMode = true;
                                changeLabels();
                            }
                            else
                                new Handler().post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showHideSelectionLayout();
                                    }
                                });
                        }
                        catch (Exception e)
                        {
                            System.out.println(e.getMessage());
                        }
                    }
                });
                group.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        OpenItemDetails(newItem.id);
                    }
                });
                group.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // A long press slides to the left menu page.
                        viewpager.setCurrentItem(0, true);
                        return false;
                    }
                });
                viewpager.addView(group);
            }
            else
            {
                LinearLayout layout = (LinearLayout) factory_menu.inflate(R.layout.basket_item_menu, null);
                group = layout;
                // The menu carries the item id as its tag.
                layout.setTag(newItem.id);
                nvkTextView viewAdd = (nvkTextView) layout.findViewById(R.id.basket_item_menu_quantity);
                viewAdd.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Slides back to the item, adds it to the basket, then removes it from the
                        // wishlist under the same selection rule addItemToBasket uses.
                        viewpager.setCurrentItem(1, true);
                        addItemToBasket(newItem);
                        if(!isSelectionMode || newItem.isSelected)
                            removeFromWishlist(newItem.id);
                    }
                });
                ((nvkTextView) layout.findViewById(R.id.basket_item_menu_quantity)).setText(getString(R.string.wishlist_add_to_basket_lanel));
                nvkTextView viewdetails = (nvkTextView) layout.findViewById(R.id.basket_item_menu_view_item);
                viewdetails.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Jumps back without animation before opening the details page.
                        viewpager.setCurrentItem(1, false);
                        OpenItemDetails(newItem.id);
                    }
                });
                nvkTextView viewDelete = (nvkTextView) layout.findViewById(R.id.basket_item_menu_delete);
                viewDelete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        viewpager.setCurrentItem(1, true);
                        // The view three levels above the tapped label is passed in as the row
                        // that the animation collapses before the removal request is sent.
                        RemoveItemFromWishlist(newItem, (View)v.getParent().getParent().getParent());
                    }
                });
                viewpager.addView(group);
            }
            return group;
        }
        
        @Override
        public void destroyItem(View pager, int position, Object view)
        {
            // Drawables are recycled before the page view is removed from the pager.
            MemoryManagement.RecycleDrawables((View) view);
            ((ViewPager) pager).removeView((View) view);
        }
    }
    
}
