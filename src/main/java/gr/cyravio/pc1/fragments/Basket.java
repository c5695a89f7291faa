/*
 * Shows the shopping basket held in the local database as a list with a grand total, and lets the
 * user change quantities, remove items, open item details and go to checkout. When the static
 * IS_UPDATE_BASKET flag is set, creating the view sends the basket's item ids to a remote
 * endpoint, and the parsed response overwrites stored prices and availability. The checkout button
 * sends the same request in validation mode, which removes or reprices changed items and then
 * either asks the user to review the basket or opens checkout. Each row is a ViewPager whose
 * middle page shows the item and whose outer pages hold an action menu. The shared
 * workingOnSomething flag makes row and menu clicks do nothing while a removal animation or the
 * quantity dialog is in progress.
 */
package gr.cyravio.pc1.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.parsers.VProductsParser;
import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.LayoutManager;
import gr.cyravio.pc1.statics.MemoryManagement;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

/**
 * Implements MetricsInterface and registers itself in onAttach, so ApplicationClass can call
 * ListItemMeasured on the fragment that was attached most recently.
 */
public class Basket extends ListFragment implements ApplicationClass.MetricsInterface {

    // Global Objects
    private DBHelper dbHelper;
    /**
     * Root view inflated in onCreateView; initViews and OpenItemDetails look up child views
     * through it.
     */
    private View view;
    private ListView viewList;
    private nvkTextView tvEmptyItems;
    private nvkTextView tvPriceTotal;
    private Button oloklirosi;
    /**
     * Rebuilt from scratch on each fillBasket call; in each entry Price holds the line total (unit
     * price times quantity) and Description holds the quantity as text.
     */
    private ArrayList<ItemX> basketList;
    /**
     * Static, so it outlives fragment instances; while true, the next onCreateView starts a price
     * and availability refresh, and it is cleared right after that request is started so later
     * recreations skip it.
     */
    public static Boolean IS_UPDATE_BASKET = true;
    /**
     * Static; both parse callbacks overwrite it with the most recently parsed server response.
     */
    public static ListItems listItems;

    private ListItemAdapter listItemAdapter = null;
    /**
     * True while a row is collapsing or the quantity dialog is open; every row and menu click
     * handler checks it and ignores the tap while it is set.
     */
    private boolean workingOnSomething = false;

    /**
     * Created in validateBasketProducts just before the download starts; each parse callback
     * dismisses it on every path, ignoring any exception the dismiss throws.
     */
    private Dialog DownloaderProgressDialog;

    // CREATE THE FRAGMENT
    @Override
    public void onAttach(Activity activity) {
        // RUNS BEFORE ONCREATEVIEW, SET GLOBALS AND METHODS
        // THAT CAN BE CALLED BY APPLICATIONCLASS
        super.onAttach(activity);

        // SET STATIC METHOD METRICS INTERFACE
        ApplicationClass.metricsInterface = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.basket_base, container, false);

        // A new helper is created for each view; fillBasket and validateBasketProducts close it
        // after reading their cursors and call it again later.
        dbHelper = new DBHelper(getActivity());

        // SET VIEWS
        initViews();

        // ASSIGN VIEW LISTENERS
        assignViewListeners();

        // VALIDATE BASKET
        if (IS_UPDATE_BASKET) {
            // Mode 0 routes the server response to parseUpdateBasketProducts. The flag is cleared
            // straight away, before the asynchronous result arrives.
            validateBasketProducts(0);
            IS_UPDATE_BASKET = false;
        }

        // FILL BASKET ITEMS
        fillBasket();

        // UPDATE BREADCRUMB
        Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment in the shared static field before refreshing the rows.
        ExtendedFragmentManager.currentFragment = this;
        // Rebuilds the rows when the fragment returns to the foreground, the same work
        // ApplicationClass triggers through the interface.
        ListItemMeasured();
        try {
            System.gc();
        } catch (Exception err) {
        }
    }

    @Override
    public void ListItemMeasured() {
        try {
            if (listItemAdapter != null) {
                listItemAdapter.notifyDataSetChanged();
            }
            if (viewList != null) {
                viewList.invalidate();
            }
        } catch (Exception err) {
            nvkErrorHandler.PrintError(err);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            System.gc();
        } catch (Exception err) {
        }
    }

    // MAKE VIEWS
    private void initViews() {
        // All three views start hidden; fillBasket or validateBasketProducts later decides whether
        // the empty text or the total and checkout button are shown.
        try {
            viewList = (ListView) view.findViewById(android.R.id.list);

            tvEmptyItems = (nvkTextView) view.findViewById(R.id.empty);
            tvPriceTotal = (nvkTextView) view.findViewById(R.id.price_total);
            oloklirosi = (Button) view.findViewById(R.id.oloklirosh);

            tvEmptyItems.setVisibility(View.GONE);
            oloklirosi.setVisibility(View.GONE);
            tvPriceTotal.setVisibility(View.GONE);
        } catch (Exception err) {
        }
    }

    // SET VIEW LISTENERS
    private void assignViewListeners() {
        try {
            // Checkout first runs validation in mode 1; parseValidationBasketProducts opens
            // checkout only if nothing in the basket changed.
            oloklirosi.setOnClickListener(new View.OnClickListener() {
                // ON CHECKOUT CLICK
                @Override
                public void onClick(View v) {
                    validateBasketProducts(1);
                }
            });
        } catch (Exception err) {
        }
    }

    // RELOAD DATA
    private void fillBasket() {
        // Reads every basket row, computes each line total and the grand total, builds the ItemX
        // list and attaches a new adapter to the list. Any exception is printed and stops the
        // rebuild, leaving the previous adapter and visibility in place.
        try {
            // GET ITEMS
            Cursor basketC = dbHelper.getBasketItems();

            // CREATE ARRAYLIST TO HOLD DATA
            basketList = new ArrayList<ItemX>();

            // PREPARE
            Float priceOne, finalPrice;
            Integer quantity;

            // Running grand total; it is printed further down with two decimals and a euro sign,
            // so 37.5 is shown as "37.50".
            Float priceTotal = Float.parseFloat("0");

            // GET DATA
            basketC.moveToFirst();
            while (basketC.isAfterLast() == false) {
                // The unit price is scaled by 100 here and divided back after multiplying by
                // quantity. Example: price "12.50" becomes 1250.0; with quantity 3 the line total
                // is 3750 / 100 = 37.5.
                priceOne = Float.parseFloat(basketC.getString(basketC.getColumnIndex("itemPrice"))) * 100;
                quantity = Integer.parseInt(basketC.getString(basketC.getColumnIndex("itemQuantity")));

                // Integer times Float unboxes to float arithmetic, so the line total keeps its
                // fraction.
                finalPrice = (quantity * priceOne) / 100;

                priceTotal += finalPrice;

                // HOLDER PRODUCT
                ItemX basketItem = new ItemX();

                // SUM DETAILS
                basketItem.Price = String.valueOf(finalPrice);

                // QUANTITY HERE
                basketItem.Description = String.valueOf(quantity);

                // ITEM DETAILS
                basketItem.Title = basketC.getString(basketC.getColumnIndex("itemTitle"));
                // This id is the key that the details, quantity and delete actions later pass to
                // the database and to the details fragment.
                basketItem.Id = basketC.getString(basketC.getColumnIndex("itemID"));
                basketItem.Availability = basketC.getString(basketC.getColumnIndex("itemAvailability"));

                // The single image URL is stored as the first entry; instantiateItem reads
                // imageUrls.get(0).
                basketItem.imageUrls.add(basketC.getString(basketC.getColumnIndex("itemImage")));

                // ADD ONE BY ONE THE BASKET PRODUCTS
                basketList.add(basketItem);
                basketC.moveToNext();
            }
            // The cursor is closed before the helper, since it reads from the helper's database.
            basketC.close();
            dbHelper.close();

            // FIX BASKET PARAMETER
            dbHelper.FixBasketGETParameter(true);

            // PRINT TOTAL PRICE
            tvPriceTotal.setText(getString(R.string.basket_sum_label) + " " + String.format("%.2f", priceTotal) + "\u20ac");

            // CREATE ROW OBJECT AND PASS ARRAYLIST TO ADAPTER

            // FEED ARRAYLIST ITEMS TO 'listItemAdapters' ARRAY
            listItemAdapter = new ListItemAdapter(getActivity(), LayoutManager.getLayoutResource("Lists.list_item"), basketList);

            // ADAPT ADAPTER TO LISTVIEW
            viewList.setAdapter(listItemAdapter);

            // A list size cannot be negative, so this is the empty case: only the empty message
            // shows, and the total and checkout button are hidden.
            if (basketList.size() <= 0) {
                tvEmptyItems.setVisibility(View.VISIBLE);
                tvPriceTotal.setVisibility(View.GONE);
                oloklirosi.setVisibility(View.GONE);
            } else {
                tvEmptyItems.setVisibility(View.GONE);
                tvPriceTotal.setVisibility(View.VISIBLE);
                oloklirosi.setVisibility(View.VISIBLE);
            }

        } catch (Exception err) {
            nvkErrorHandler.PrintError(err);
        }
    }

    // OPEN ITEM DETAILS
    private void OpenItemDetails(final String itemID) {
        // Shows the progress overlay, then posts the navigation to run later on the UI thread,
        // where the overlay is hidden again after ShowFragment returns.
        view.findViewById(R.id.basket_progress_container).setVisibility(View.VISIBLE);
        // The bundle passes the item id both on its own and inside a details URL built from it.
        view.post(new Runnable() {
            @Override
            public void run() {
                // GET DATA FROM CLICKED ITEM
                Bundle data = new Bundle();

                // SET PREURL
                data.putString("passedPreURL", "https://www.shop.example/android/itemx.php?id=" + itemID);

                // SET DATA
                data.putString("passedArgument", itemID);

                // SHOW FRAGMENT
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.ITEM, data, null);
                view.findViewById(R.id.basket_progress_container).setVisibility(View.GONE);
            }
        });
    }

    // REMOVE ITEM FROM BASKET
    private void RemoveItemFromBasket(final String itemID, final View selectedListRow) {
        // Sets the busy flag, then collapses and fades the row over 500 ms; the database delete
        // and the list reload happen only after the animation ends. Any exception while setting up
        // clears the flag, so clicks do not stay blocked.
        try {
            // PREVENT CLICK LISTENERS TO PERFORM OTHER ACTIONS WHILE REMOVING
            workingOnSomething = true;

            // ANIMATE LIST ROW
            final int startHeight = selectedListRow.getMeasuredHeight();
            // Anonymous Animation that changes the row's layout height and background on every
            // frame instead of using a view transform.
            Animation anim = new Animation() {
                @Override
                @SuppressLint("NewApi")
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    try {
                        // On the last frame the row is hidden outright, in addition to its height
                        // reaching zero.
                        if (interpolatedTime == 1) {
                            selectedListRow.setVisibility(View.GONE);
                        }
                        // Builds an ARGB colour whose alpha falls from FF to 00 while the RGB part
                        // stays fixed. Example: at time 0.5 the alpha is 255 - 127.5 = 127.5, cast
                        // to 127, giving "#7FFFD50F".
                        selectedListRow.setBackgroundColor(Color.parseColor("#" + String.format("%02X", (int) (255f - 255f * interpolatedTime)) + "FFD50F"));
                        // Height shrinks in line with interpolated time; a 120 px row is 90 px at
                        // 0.25 and 0 at 1.
                        selectedListRow.getLayoutParams().height = (int) (startHeight * (1 - interpolatedTime));
                        selectedListRow.requestLayout();
                    } catch (Exception err) {
                        // A failure in any frame clears the flag, so the list does not stay
                        // locked.
                        workingOnSomething = false;
                    }
                }
            };
            // The decelerating interpolator makes the collapse fast at first and slow at the end.
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(500);
            // fillAfter keeps the final collapsed state until fillBasket replaces the adapter.
            anim.setFillAfter(true);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation finishedAnimation) {
                    try {
                        // The delete and the reload are posted so they run after this listener
                        // returns; the flag is cleared immediately below, before the posted work
                        // runs.
                        viewList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // REMOVE FROM BASKET
                                    dbHelper.deleteItemFromBasket(itemID);

                                    // RELOAD
                                    fillBasket();
                                } catch (Exception err) {
                                    nvkErrorHandler.PrintError(err);
                                }
                            }
                        });
                        workingOnSomething = false;
                    } catch (Exception err) {
                        nvkErrorHandler.PrintError(err);
                    }
                }
            });
            selectedListRow.startAnimation(anim);
        } catch (Exception err) {
            workingOnSomething = false;
        }
    }

    /**
     * Opens a centred dialog whose field starts at "1"; minus and plus step the value and clamp it
     * to 0..99, and OK saves it. The busy flag is cleared both by OK and by the dismiss listener,
     * which also fires on back-button cancel.
     */
    private void ChangeQuantity(final String itemID) {
        workingOnSomething = true;

        // CREATE AND DISPLAY DIALOG
        final Dialog dialogQuanity = new Dialog(getActivity(), R.style.TransparentDialogDimmedStyle);
        // Inflated with no parent; the dialog becomes its parent through setContentView.
        final View viewDialogBase = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_quantity, null);

        final EditText viewEditQuantity = (EditText) viewDialogBase.findViewById(R.id.dialog_quantity_edit);

        // SET START VALUE
        viewEditQuantity.setText("1");

        viewDialogBase.findViewById(R.id.dialog_quantity_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or blank field counts as 0.
                int intQnt = 0;
                if (viewEditQuantity.getText().toString().trim().length() > 0) {
                    intQnt = Integer.parseInt(viewEditQuantity.getText().toString());
                }
                // Decrements, then clamps: "0" becomes -1 and then 0; "150" becomes 149 and then
                // 99.
                if (--intQnt < 0) {
                    intQnt = 0;
                } else if (intQnt > 99) {
                    intQnt = 99;
                }
                viewEditQuantity.setText(String.valueOf(intQnt));
            }
        });

        viewDialogBase.findViewById(R.id.dialog_quantity_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int intQnt = 0;
                if (viewEditQuantity.getText().toString().trim().length() > 0) {
                    intQnt = Integer.parseInt(viewEditQuantity.getText().toString());
                }
                // Increments, then clamps: "99" becomes 100 and then 99.
                if (++intQnt < 0) {
                    intQnt = 0;
                } else if (intQnt > 99) {
                    intQnt = 99;
                }
                viewEditQuantity.setText(String.valueOf(intQnt));
            }
        });

        viewDialogBase.findViewById(R.id.dialog_quantity_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int intQnt = 0;
                if (viewEditQuantity.getText().toString().trim().length() > 0) {
                    intQnt = Integer.parseInt(viewEditQuantity.getText().toString());
                }
                // Clamps the typed value without stepping it and writes it back, so the field
                // shows the number that is saved.
                if (intQnt < 0) {
                    intQnt = 0;
                } else if (intQnt > 99) {
                    intQnt = 99;
                }
                viewEditQuantity.setText(String.valueOf(intQnt));

                // REMOVE FROM BASKET IF QUANTITY IS ZERO
                if (intQnt == 0) {
                    // A quantity of 0 removes the item instead of storing a zero quantity.
                    dbHelper.deleteItemFromBasket(itemID);
                } else {
                    // OVERRIDE QUANTITY
                    dbHelper.changeQuantity(intQnt, itemID);
                }

                // Dismissing also runs the dismiss listener, which clears the flag a second time.
                dialogQuanity.dismiss();

                // RELOAD BASKET
                fillBasket();
                workingOnSomething = false;
            }
        });

        dialogQuanity.setContentView(viewDialogBase);
        // Because the dialog is cancelable, back or an outside tap closes it without saving, and
        // the dismiss listener still clears the flag.
        dialogQuanity.setCancelable(true);
        dialogQuanity.show();
        dialogQuanity.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                workingOnSomething = false;
            }
        });

        // The window attributes are changed after show() to centre the dialog and size it to its
        // content.
        WindowManager.LayoutParams lp = dialogQuanity.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogQuanity.getWindow().setAttributes(lp);
    }

    // VALIDATE BASKET PRODUCTS
    private void validateBasketProducts(int from) {
        // Mode 0 refreshes prices and availability; mode 1 is the checkout validation. Both
        // collect every basket id into a pipe-separated list and the promo ids into a
        // comma-separated list. Example: items 5 (promo), 7 and 9 (promo) give "5|7|9" and "5,9".
        try {
            // GET ITEMS
            Cursor basketC = dbHelper.getBasketItems();

            // GET BASKET PRODUCTS
            String productsValidationList;
            String productsValidationListPromo;
            String productID;

            // INITIALIZE VALIDATION LISTS
            productsValidationList = productsValidationListPromo = "";

            // ADD BASKET PRODUCTS TO GET LIST
            Boolean isPromo;

            // CHECK IF ANY PRODUCTS RETURNED FROM DATABASE
            if (basketC.getCount() > 0) {
                // GET DATA
                basketC.moveToFirst();
                if (basketC != null) {
                    while (basketC.isAfterLast() == false) {
                        productID = basketC.getString(basketC.getColumnIndex("itemID"));
                        // Any nonzero isItemPromo value marks the item as a promo.
                        isPromo = (basketC.getInt(basketC.getColumnIndex("isItemPromo")) == 0) ? false : true;

                        // PROMO PRODUCTS GET
                        if (isPromo) {
                            // The separator is added only once the list already holds an id, so
                            // neither list starts with a separator.
                            productsValidationListPromo += (productsValidationListPromo.length() > 0 ? "," : "") + productID;
                        }

                        productsValidationList += (productsValidationList.length() > 0 ? "|" : "") + productID;
                        basketC.moveToNext();
                    }


                }
                basketC.close();
                dbHelper.close();

                // SHOW PROGRESS AND VALIDATE
                DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(), R.layout.dialog_loading);

                // Both lists are sent as query parameters; the promo list is empty when the basket
                // has no promo items.
                String url = "https://www.shop.example/android/productsx.php?id=" + productsValidationList + "&promoproducts=" + productsValidationListPromo;

                // The string names the public method on this fragment that receives the downloaded
                // file name, so renaming either callback means changing these strings too.
                if (from == 0) {
                    new nvkRemote().DownloadFile_Async(null, url, this, "parseUpdateBasketProducts");
                } else {
                    new nvkRemote().DownloadFile_Async(null, url, this, "parseValidationBasketProducts");
                }
            } else {
                // Empty basket: the checkout path shows a toast, while the refresh path shows the
                // empty message and hides the total and checkout button.
                if (from == 1) {
                    // DISPLAY MESSAGE
                    Toast.makeText(getActivity(), getString(R.string.basket_no_items), Toast.LENGTH_LONG).show();
                } else {
                    tvEmptyItems.setVisibility(View.VISIBLE);
                    tvPriceTotal.setVisibility(View.GONE);
                    oloklirosi.setVisibility(View.GONE);
                }
            }
        } catch (Exception err) {
            nvkErrorHandler.PostError(err);
        }
    }

    // PARSE SYNCHRONIZATION
    public void parseUpdateBasketProducts(String filename) {
        // On the downloader's error marker it dismisses the progress dialog, shows the no-network
        // fragment and returns. Otherwise it parses the file, writes each returned item's values
        // into the database and rebuilds the list.
        try {
            // CHECK FOR ERROR
            if (nvkStrings.NullToEmpty(filename).equals("#!DOWNLOADER_ERROR!#")) {
                // CLOSE PROGRESSDIALOG
                try {
                    DownloaderProgressDialog.dismiss();
                } catch (Exception err) {
                }

                // SHOW NO NETWORK MESSAGE
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
                return;
            }

            // PARSE DOWNLOADED FILE
            VProductsParser rp = new VProductsParser();
            // Stored in the static field, replacing any earlier response.
            listItems = rp.parse(nvkRemote.ConvertFilenameToInputStream(filename));

            // CHANGE PRICE AND AVAILABILITY *IF* CHANGED
            for (ListItem lItem : listItems) {
                // Writes the returned price and availability for every item in the response,
                // without comparing them to the stored values.
                dbHelper.changePrice(lItem.id, lItem.price);
                dbHelper.changeAvailability(lItem.id, lItem.availability);
            }

            // RE-FILL LIST
            fillBasket();
        } catch (Exception err) {
            // PRINT ERROR
            nvkErrorHandler.PostError(err);
        }

        // CLOSE DIALOG
        try {
            // Reached after both success and a caught exception, so the progress dialog closes
            // either way.
            DownloaderProgressDialog.dismiss();
        } catch (Exception err) {
        }
    }

    // PARSE SYNCHRONIZATION
    public void parseValidationBasketProducts(String filename) {
        // Handles the same error marker as the update callback. It then reprices or removes
        // changed items and shows a review prompt if anything changed; if nothing changed, it
        // opens checkout.
        try {
            // CHECK FOR ERROR
            if (nvkStrings.NullToEmpty(filename).equals("#!DOWNLOADER_ERROR!#")) {
                // CLOSE PROGRESSDIALOG
                try {
                    DownloaderProgressDialog.dismiss();
                } catch (Exception err) {
                }

                // SHOW NO NETWORK MESSAGE
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);

                return;
            }

            // PARSE DOWNLOADED FILE
            VProductsParser rp = new VProductsParser();
            listItems = rp.parse(nvkRemote.ConvertFilenameToInputStream(filename));

            // CHANGE PRICE OR REMOVE ITEM *IF* CHANGED
            dbHelper.openRO();

            // PREPARE NEW PRICE
            Float newPrice, oldPrice;

            // PREPARE SHOW DIALOG OR NOT BOOLEAN
            Boolean showDialog = false;

            // An empty price removes the item. A changed price is saved and flagged. An unchanged
            // price of "0.00" or "0" removes the item instead.
            for (ListItem lItem : listItems) {
                if (nvkStrings.NullToEmpty(lItem.price).equals("")) {
                    dbHelper.deleteItemFromBasket(lItem.id);
                    showDialog = true;
                    continue;
                }
                // CHECK IF NEW PRICE HAS CHANGED
                oldPrice = Float.parseFloat(dbHelper.getSingleBasketItem(lItem.id));
                newPrice = Float.parseFloat(lItem.price);
                if (newPrice.equals(oldPrice) == false) {
                    dbHelper.changePrice(lItem.id, lItem.price);
                    showDialog = true;
                } else if (lItem.price.equals("0.00") || lItem.price.equals("0") || nvkStrings.NullToEmpty(lItem.price).equals("")) {
                    dbHelper.deleteItemFromBasket(lItem.id);
                    showDialog = true;
                }
            }

            // CHECK IF DIALOG MUST BE SHOWN
            if (showDialog) {
                // The prompt has a single button that reloads the list; checkout opens only when
                // the user presses checkout again and validation finds no changes.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.basket_ask_changed));
                builder.setNegativeButton(getString(R.string.basket_validate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // RELOAD
                        fillBasket();
                    }
                });

                // DISPLAY DIALOG
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // OPEN CHECKOUT
                Checkout.resetCheckout();
                // Checkout state is reset before the checkout fragment opens, so it starts fresh
                // from the validated basket.
                ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.CHECKOUT, null, null);
            }
        } catch (Exception err) {
            // PRINT ERROR
            nvkErrorHandler.PostError(err);
        }

        // CLOSE DIALOG
        try {
            // Closes the progress dialog on both the success path and the exception path.
            DownloaderProgressDialog.dismiss();
        } catch (Exception err) {
        }
    }

    // CHECK Q
    private class CheckQ implements TextWatcher {
        /**
         * Replaces any value above 100 with "99"; "150" becomes "99", while "100" is left as it
         * is.
         */
        public void afterTextChanged(Editable itemQString) {
            if (itemQString.toString().equals("") == false) {
                Integer quantity = Integer.parseInt(itemQString.toString());
                if (quantity > 100) {
                    // Replacing the text runs this watcher again, but "99" is not above 100, so it
                    // stops there.
                    itemQString.replace(0, itemQString.length(), "99");
                }
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    // FILL ROWS WITH BASKET ITEMS
    private class ListItemAdapter extends ArrayAdapter<ItemX> {
        /**
         * Single layout resource that each row's pager inflates for its item page.
         */
        private int layoutResourceId;
        private ArrayList<ItemX> adapterListItems;

        public ListItemAdapter(Context context, int layoutResourceId, ArrayList<ItemX> passedListItems) {
            super(context, layoutResourceId, passedListItems);
            adapterListItems = passedListItems;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View listRow, ViewGroup parent) {
            // A new container is built on every call and the recycled listRow is ignored, so each
            // row and its pager are created from scratch.
            LinearLayout viewLayout = new LinearLayout(ApplicationClass.context);
            try {
                final ItemX newItem = adapterListItems.get(position);

                // CREATE HOLDER
                ArrayList<ItemX> newList = new ArrayList<ItemX>();
                // The same item is added three times to give the pager three pages: menus on pages
                // 0 and 2, the item on page 1.
                newList.add(newItem);
                newList.add(newItem);
                newList.add(newItem);

                // CREATE PAGER
                final ViewPager viewpager = new ViewPager(ApplicationClass.context);
                // Row height comes from nvkMetrics, which is why ListItemMeasured reloads the
                // rows.
                viewLayout.addView(viewpager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nvkMetrics.GetListItemHeight()));
                viewpager.setAdapter(new ListRowPageAdapter(layoutResourceId, newList));

                // ON TOUCH
                viewpager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Stops the ListView from taking over the gesture so horizontal swipes
                        // reach the pager; returning false lets the pager still handle the touch.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });
                viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Keeps the parent from intercepting while a swipe is in progress.
                        viewpager.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            } catch (Exception err) {
                nvkErrorHandler.PrintError(err);
            }
            return viewLayout;
        }
    }

    /**
     * Supplies a row's three pages. Position 1 inflates the item layout with its click actions,
     * and every other position inflates the action menu.
     */
    public class ListRowPageAdapter extends PagerAdapter {
        private ArrayList<ItemX> parts;
        private int layoutResource;

        public ListRowPageAdapter(int layoutResourceId, ArrayList<ItemX> passedParts) {
            layoutResource = layoutResourceId;
            parts = passedParts;
        }

        @Override
        public int getCount() {
            // Always 3 for adapters created in getView.
            return parts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the views themselves, because instantiateItem returns the added
            // view.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            ViewGroup listRow = null;
            try {
                final ItemX newItem = parts.get(position);
                final ViewPager viewpager = (ViewPager) pager;

                final LayoutInflater factory_menu = LayoutInflater.from(getActivity());

                // Position 1 is the item; positions 0 and 2 are menus, so the item can be swiped
                // in either direction.
                if (position == 1) {
                    // LAYOUT
                    listRow = (ViewGroup) factory_menu.inflate(layoutResource, null);

                    // APPLY LAYOUT
                    LayoutManager.ApplyListItemLayout(listRow, newItem.imageUrls.get(0), newItem.Title, null, newItem.Availability, newItem.Id, String.format("%.2f", Float.valueOf(newItem.Price)) + "\u20ac", null, "x " + newItem.Description);

                    // A plain tap opens the details unless another action is in progress.
                    listRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (workingOnSomething == false) {
                                OpenItemDetails(newItem.Id);
                            }
                        }
                    });

                    listRow.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            // A long press scrolls to the menu on page 0; returning false leaves
                            // the event unconsumed.
                            viewpager.setCurrentItem(0, true);
                            return false;
                        }
                    });
                    viewpager.addView(listRow);
                    // Selects the middle page so the row opens on the item, with the menus
                    // off-screen on both sides.
                    viewpager.setCurrentItem(1);
                } else {
                    final LinearLayout layout = (LinearLayout) factory_menu.inflate(R.layout.basket_item_menu, null);
                    listRow = layout;
                    // Tags the menu with the item id.
                    listRow.setTag(newItem.Id);

                    // MENU ACTIONS
                    ((nvkTextView) listRow.findViewById(R.id.basket_item_menu_quantity)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (workingOnSomething == false) {
                                // Slides back to the item page before opening the quantity dialog.
                                viewpager.setCurrentItem(1, true);
                                ChangeQuantity(newItem.Id);
                            }
                        }
                    });

                    ((nvkTextView) listRow.findViewById(R.id.basket_item_menu_view_item)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (workingOnSomething == false) {
                                viewpager.setCurrentItem(1, false);
                                OpenItemDetails(newItem.Id);
                            }
                        }
                    });

                    ((nvkTextView) listRow.findViewById(R.id.basket_item_menu_delete)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (workingOnSomething == false) {
                                viewpager.setCurrentItem(1, true);
                                // Climbs three levels from the tapped label to reach the view that
                                // the collapse animation shrinks, so the menu layout's nesting
                                // must match this count.
                                RemoveItemFromBasket(newItem.Id, (View) v.getParent().getParent().getParent());
                            }
                        }
                    });
                    viewpager.addView(listRow);
                }
            } catch (Exception err) {
                nvkErrorHandler.PrintError(err);
                // Returns null when building the page fails.
                listRow = null;
            }
            return listRow;
        }

        /**
         * Recycles the page's drawables before removing the page from the pager.
         */
        @Override
        public void destroyItem(View pager, int position, Object view) {
            // UNBIND RECYCLING VIEW
            MemoryManagement.RecycleDrawables((View) view);
            ((ViewPager) pager).removeView((View) view);
        }
    }

    /**
     * Public entry point that rebuilds the list from the database through fillBasket.
     */
    public void performUpdateData() {
        fillBasket();
    }
}
