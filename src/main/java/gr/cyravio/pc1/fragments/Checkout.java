/*
 * Runs a three-step checkout wizard: a pager shows a promo page, a basic-info page and a
 * validation page, and the Next and Prev buttons move between them only after checking the order
 * data held in the static orderAccountData. On the last page a terms dialog must be accepted.
 * Accepting re-reads the basket from the local database and asks the server to re-price the listed
 * products. If prices changed or items were dropped, the user is sent back to the basket;
 * otherwise the order goes to card payment or is posted straight away. Static fields keep the
 * current step, the first-run flag, the terms-dialog state and the totals, so the wizard resumes
 * where it was when the view is rebuilt.
 */
package gr.cyravio.pc1.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.Analytics;
import gr.cyravio.pc1.objects.ApplicationClass;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.objects.DialogWebPay;
import gr.cyravio.pc1.objects.subFragment;
import gr.cyravio.pc1.parsers.ResponseParser;
import gr.cyravio.pc1.parsers.VProductsParser;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;
import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.statics.Threads;
import gr.cyravio.pc1.structures.AccountInfo;
import gr.cyravio.pc1.structures.AccountInfoAddress;
import gr.cyravio.pc1.structures.AccountInfoInvoice;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.pc1.views.CheckoutViewPager;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkCompatibility;
import gr.cyravio.statics.nvkDialogs;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMedia;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Hosts the wizard pages and the order-sending flow. The three page fragments are created once per
 * instance and handed out by the adapter, so step handlers can call their methods directly. The
 * public methods XmlDownloaded, sendOrder, accountSaved, accountSavedCaseQuick and LoginSuccess
 * are the entry points through which results return from the remote helpers and dialogs.
 */
public class Checkout extends subFragment {

	/**
	 * Filled by CreateOrderFields from the basket rows and handed to ThankyouFragment after a
	 * successful order.
	 */
	private ArrayList<ItemX> basketList;
	
	/**
	 * Saved from the pager in onPause and restored in assignViewListeners. Set back to 0 by
	 * resetCheckout and after a successful order.
	 */
	public static int currentStep = 0;
	
	/**
	 * Page count for the adapter and the denominator of the step label, as in "… 2 / 3".
	 */
	private static int MAX_STEP = 3;
	/**
	 * These indices double as adapter positions, so getItem, onStepChanged and the click handlers
	 * must agree on them.
	 */
	private static final int PROMO_PAGE = 0;
	private static final int BASIC_PAGE = 1;
	private static final int VALIDATE_PAGE = 2;

	private nvkTextView tvShowStep,btnPrev,btnNext;

	private CheckoutViewPager checkoutPager;
	private StepFragmentCollection stepFragmentCollection;
	/**
	 * Kept as fields so the click handlers can call UpdatePage and getSelectedOptions on the same
	 * instances the adapter shows.
	 */
	private CheckoutPromo checkoutPromo = new CheckoutPromo();
	private CheckoutBasic checkoutBasic = new CheckoutBasic();
	private CheckoutValidate checkoutValidate = new CheckoutValidate();
	
	/**
	 * Shared order data that every step reads and writes, and that the static FixInstallmentsData
	 * also reads. It stays null until resetCheckout runs, and onClickNext dereferences it without
	 * a check, so the first-run reset in onCreateView must happen before any Next click.
	 */
	public static AccountInfo orderAccountData = null;
	private View view;
	
	/**
	 * True until the first view creation of a checkout, and set back to true after a successful
	 * order, so the next checkout starts from a fresh AccountInfo.
	 */
	public static boolean firstRun = true;
	/**
	 * Static so that a rebuilt view reopens the terms dialog. onPause dismisses the dialog but
	 * leaves this flag set; only decline, accept or cancel clear it.
	 */
	private static boolean TermsDialogIsVisible = false;
	
	/**
	 * Totals recomputed by CreateOrderFields on every call and read by sendOrder for the stored
	 * order record and the analytics event.
	 */
	private static Float sum = 0f;
	private static Integer sumItems = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.checkout_base,container,false);
		
		// An empty basket pops this fragment, but the rest of view creation still runs so that a
		// view is returned.
		if(isBasketEmpty()) ExtendedFragmentManager.PopBackStack();
		
		// The reset happens only once per checkout, so returning from another screen keeps the
		// entered data and step.
		if(firstRun) {
			resetCheckout();
			
			firstRun = false;
		}
		
		initViews();
	
		// Rebuilds the terms dialog that onPause dismissed while it was open.
		if(TermsDialogIsVisible) ShowTermsDialog();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked again on resume because the basket may have been emptied while this fragment was
		// not shown.
		if(isBasketEmpty()) ExtendedFragmentManager.PopBackStack();
		
		// The adapter and listeners are attached here rather than in onCreateView because onPause
		// detaches the adapter every time.
		assignViewListeners();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The step must be read before the adapter is removed, because removing the adapter resets
		// the pager's position.
		currentStep = checkoutPager.getCurrentItem();

		// Drops the adapter so its child fragments are released. assignViewListeners builds a new
		// collection on resume.
		checkoutPager.setAdapter(null);
		stepFragmentCollection = null;
		
		// Errors from dismissing, for example when the window is already gone, are ignored.
		// TermsDialogIsVisible stays as it was, so the dialog comes back on the next view
		// creation.
		if(dialogTerms!=null) try { dialogTerms.dismiss(); dialogTerms = null; } catch (Exception e) { }
	}

	private void initViews() {
		btnNext = (nvkTextView) view.findViewById(R.id.btnNext);
		btnPrev = (nvkTextView) view.findViewById(R.id.btnPrev);

		checkoutPager = (CheckoutViewPager) view.findViewById(R.id.checkoutPager);

		tvShowStep = (nvkTextView) view.findViewById(R.id.tvShowStep);
		// Tablets get 1.4 times the small text size, truncated to whole pixels; for example, 20 px
		// becomes 28 px.
		tvShowStep.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(nvkMetrics.TEXT_SIZE_SMALL * (nvkMetrics.isTablet ? 1.4 : 1)));
		
		btnPrev.isAutoSize = true;
		btnPrev.maxTextSize = 30;
		btnPrev.setTextColor(Color.BLACK);

		btnNext.isAutoSize = true;
		btnNext.maxTextSize = 30;
		btnNext.setTextColor(Color.BLACK);
		
		nvkTextView.AutoSizeGroup(new nvkTextView[]{btnNext,btnPrev});
	}
	
	private void assignViewListeners() {
		// ViewPager raises limits below 1 to 1, so the neighbouring pages are still kept alive.
		checkoutPager.setOffscreenPageLimit(0);
		
		stepFragmentCollection = new StepFragmentCollection(getChildFragmentManager());
		
		// setRotationY needs API 11, so older devices get the default slide. A page at position 1,
		// one width to the right, is rotated by -30 degrees, and the centred page at position 0 by
		// none.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			checkoutPager.setPageTransformer(true, new ViewPager.PageTransformer() {
				@Override
				public void transformPage(View view, float position) {
		            final float rotation = -30 * position;
		            try { view.setRotationY(rotation); } catch (Exception e) { }
				}
			});
		
		checkoutPager.setAdapter(stepFragmentCollection);
		checkoutPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageSelected(int arg0) { onStepChanged(arg0); }
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
			@Override public void onPageScrollStateChanged(int arg0) { }
		});
		// onStepChanged is also called directly because selecting the page already shown may fire
		// no page-change event, and the labels would then stay unset.
		checkoutPager.setCurrentItem(currentStep);
		onStepChanged(currentStep);
		
		btnNext.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onClickNext(v); } });
		btnPrev.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onClickPrev(v); } });
	}

	/**
	 * Sets the button captions for the shown page. On the first page Prev reads as cancel because
	 * onClickPrev pops the fragment there, and on the last page Next reads as send because it
	 * opens the terms dialog.
	 */
	private void onStepChanged(int page) {
		updateStepLabel();
		
		switch (page) {
		case PROMO_PAGE:
			btnNext.setText(getString(R.string.checkout_btn_next));
			btnPrev.setText(getString(R.string.checkout_btn_prev_cancel));
			break;
		case BASIC_PAGE:
			btnNext.setText(getString(R.string.checkout_btn_next));
			btnPrev.setText(getString(R.string.checkout_btn_prev));
			break;
		case VALIDATE_PAGE:
			btnNext.setText(getString(R.string.checkout_btn_next_send));
			btnPrev.setText(getString(R.string.checkout_btn_prev));
			break;
		}
	}

	private void updateStepLabel() {
		// Uses the pager's current item, not the page passed to onStepChanged, and shows it
		// 1-based; item 1 reads "… 2 / 3".
		tvShowStep.setText(getString(R.string.checkout_step_label)+" "+(checkoutPager.getCurrentItem()+1)+" / "+MAX_STEP);
	}
	
	/**
	 * Null whenever no terms dialog is shown. Every close path sets it back to null.
	 */
	private Dialog dialogTerms;
	
	/**
	 * Builds a full-screen translucent dialog in code, with a web view on top of a row holding a
	 * decline button and an accept button. Any exception during building is logged, and the dialog
	 * is then not marked visible.
	 */
	private void ShowTermsDialog() {
		try {
			final LinearLayout viewDialog, viewMainDialog, viewDialogButtons;
			final TextView viewDecline, viewAccept;
			final WebView viewWeb;
			
			// ****************************************************************************************************************************
			// DIALOG LAYOUT
			viewDialog = new LinearLayout(getActivity().getApplicationContext());
			viewDialog.setOrientation(LinearLayout.VERTICAL);
			viewDialog.setBackgroundColor(Color.parseColor("#77000000"));
			
			// *********************
			// MAIN LAYOUT
			viewMainDialog = new LinearLayout(getActivity().getApplicationContext());
			viewDialog.addView(viewMainDialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				viewMainDialog.setOrientation(LinearLayout.VERTICAL);
				nvkCompatibility.setBackground(viewMainDialog, getResources().getDrawable(R.drawable.dialog_background));
				viewMainDialog.setPadding(nvkMetrics.DIPS_20, nvkMetrics.DIPS_20, nvkMetrics.DIPS_20, nvkMetrics.DIPS_20);
				viewMainDialog.setGravity(Gravity.CENTER);

			// *********************
			// WEB VIEW
			viewWeb = new WebView(getActivity().getApplicationContext());
			// A height of 0 with weight 1 lets the web view take all the height left over after
			// the button row.
			viewMainDialog.addView(viewWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				((LinearLayout.LayoutParams)viewWeb.getLayoutParams()).weight = 1;
				viewWeb.getSettings().setSupportZoom(false);
				viewWeb.getSettings().setBuiltInZoomControls(false);
				viewWeb.getSettings().setUseWideViewPort(false);
				viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				// An initial scale of 0 leaves the web view at its default scale.
				viewWeb.setInitialScale(0);

			// *********************
			// BUTTONS
			viewDialogButtons = new LinearLayout(getActivity().getApplicationContext());
			viewMainDialog.addView(viewDialogButtons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			viewDialogButtons.setOrientation(LinearLayout.HORIZONTAL);
				
			// *********************
			// DECLINE BUTTON
			viewDecline = new TextView(getActivity().getApplicationContext());
			// Both buttons get width 0 and weight 1, so they split the row equally, with a 2 dp
			// margin on each side of the gap.
			viewDialogButtons.addView(viewDecline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)viewDecline.getLayoutParams()).weight = 1;
				((LinearLayout.LayoutParams)viewDecline.getLayoutParams()).rightMargin = nvkMetrics.DIPS_02;
				viewDecline.setMinHeight(nvkMetrics.ConvertDipToPixels(40));
				nvkCompatibility.setBackground(viewDecline,getResources().getDrawable(R.drawable.button));
				viewDecline.setPadding(0, nvkMetrics.ConvertDipToPixels(5), 0, nvkMetrics.ConvertDipToPixels(5));
				viewDecline.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				viewDecline.setText(R.string.checkout_step_validate_decline);
				viewDecline.setTextColor(Color.BLACK);
				viewDecline.setGravity(Gravity.CENTER);
				viewDecline.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Declining only closes the dialog; nothing is sent and the user stays on
						// the validation page.
						dialogTerms.dismiss();
						dialogTerms = null;
						TermsDialogIsVisible = false;
					}
				});
				
			// *********************
			// ACCEPT BUTTON
			viewAccept = new TextView(getActivity().getApplicationContext());
			viewDialogButtons.addView(viewAccept, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
				((LinearLayout.LayoutParams)viewAccept.getLayoutParams()).weight = 1;
				((LinearLayout.LayoutParams)viewAccept.getLayoutParams()).leftMargin = nvkMetrics.DIPS_02;
				viewAccept.setMinHeight(nvkMetrics.ConvertDipToPixels(40));
				nvkCompatibility.setBackground(viewAccept,getResources().getDrawable(R.drawable.button));
				viewAccept.setPadding(0, nvkMetrics.ConvertDipToPixels(5), 0, nvkMetrics.ConvertDipToPixels(5));
				viewAccept.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				viewAccept.setText(R.string.checkout_step_validate_accept);
				viewAccept.setTextColor(Color.BLACK);
				viewAccept.setGravity(Gravity.CENTER);
				viewAccept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is cleared before performOloklirosi so that a view rebuilt
						// during the order does not reopen the terms dialog.
						dialogTerms.dismiss();
						dialogTerms = null;
						TermsDialogIsVisible = false;
						performOloklirosi();
					}
				});
			
			dialogTerms = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			dialogTerms.setContentView(viewDialog,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			// The back key cancels the dialog, and the cancel listener below clears the same state
			// as decline.
			dialogTerms.setCancelable(true);
			dialogTerms.show();
			dialogTerms.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialogTerms.dismiss();
					dialogTerms = null;
					TermsDialogIsVisible = false;
				}
			});
			
			// Runs after show so that the window exists and its attributes can be overridden.
			FixWebDialogSize();
			
			// The page is loaded 500 ms after the dialog is shown.
			viewDialog.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewWeb.loadUrl("https://www.store.example/android/company/terms.html");					
				}
			}, 500);
			
			// Set only after every step above succeeded, so a failed build is not retried on view
			// recreation.
			TermsDialogIsVisible = true;
			
			Analytics analytics = new Analytics();
			analytics.SendScreenView(getActivity(),"Προβολή Όρων Χρήσης");
			
		} catch (Exception e) { nvkErrorHandler.PrintError(e); }
	}
	/**
	 * Anchors the dialog window at the top left and sizes it to the screen dimensions from
	 * nvkMetrics. Does nothing when no dialog exists.
	 */
	private void FixWebDialogSize() {
		if(dialogTerms!=null) {
			final WindowManager.LayoutParams lp = dialogTerms.getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.width = nvkMetrics.screenWidth;
			lp.height = nvkMetrics.screenHeight;
			dialogTerms.getWindow().setAttributes(lp);
		}
	}	
	
	/**
	 * Adapter for the three steps. Returning POSITION_NONE from getItemPosition makes the pager
	 * rebuild pages whenever the data set changes, and any position outside 0–2 yields null.
	 */
	public class StepFragmentCollection extends FragmentStatePagerAdapter {

		public StepFragmentCollection(FragmentManager fm) { super(fm); }

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			switch (i) {
			case PROMO_PAGE:
				fragment = checkoutPromo;
				break;
			case BASIC_PAGE:
				fragment = checkoutBasic;
				break;
			case VALIDATE_PAGE:
				fragment = checkoutValidate;
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() { return MAX_STEP; }

		@Override
		public CharSequence getPageTitle(int position) { return getString(R.string.checkout_step_label)+" "+(position+1)+" / "+MAX_STEP; }

		@Override
		public int getItemPosition(Object object) { return POSITION_NONE; }
	}

	/**
	 * Gate for the Next button. Each page checks its own conditions before moving on, and the
	 * retry callbacks call this method with a null view, relying only on the pager's current page.
	 */
	private void onClickNext(View v) {
		int currentPage = checkoutPager.getCurrentItem();
		if(currentPage == PROMO_PAGE) {
			
			// For a regular order, the account data is replaced entirely with a fresh copy from
			// the user preferences. For a quick order, one default address and one default invoice
			// are added when missing, because isBasicInfoOk reads element 0 of each list.
			if(!orderAccountData.isQuickOrder) {
				
				orderAccountData = new AccountInfo().GetDataFromUserPreferences();
				orderAccountData.isQuickOrder = false;
				
			} else {
				
				if(orderAccountData.addresses.size()==0) {
					AccountInfoAddress newAddress = new AccountInfoAddress();
					newAddress.title = getString(R.string.checkout_step_basic_default_address);
					orderAccountData.addresses.add(newAddress);
					orderAccountData.selectedAddress = newAddress;
				}

				if(orderAccountData.invoices.size()==0) {
					AccountInfoInvoice newInvoice = new AccountInfoInvoice();
					newInvoice.title = getString(R.string.checkout_step_basic_default_invoice);
					orderAccountData.invoices.add(newInvoice);
					orderAccountData.selectedInvoice = newInvoice;
				}
				
			}
			
			// The basic page is refreshed before it is shown so that it reflects the data just
			// prepared.
			checkoutBasic.UpdatePage();
			checkoutPager.setCurrentItem(BASIC_PAGE, true);	
			
		} else if(currentPage == BASIC_PAGE) {
			
			// Copies the user's choices from the basic page into orderAccountData before
			// validation.
			checkoutBasic.getSelectedOptions();
			
			// isBasicInfoOk shows its own toast on failure, so the handler only needs to stop
			// here.
			if(!isBasicInfoOk()) return;

			if(!orderAccountData.isQuickOrder) {
					
				// --------------------------------------------------------------------------------------
				// LOGGED IN: VALIDATE ACCOUNT DATA
				if(ApplicationClass.isLoggedIn) {
					
					// 0: all ok, 1: personal data error, 2: address error, 3: invoice error
					switch (orderAccountData.ValidateData()) {
					// A code of 0 means the account data is complete, so the flow moves to the
					// validation page.
					case 0:
						orderAccountData.isQuickOrder = false;
						checkoutValidate.UpdatePage();
						checkoutPager.setCurrentItem(VALIDATE_PAGE, true);
						break;
					
					case 1:
						
						AccountScreen accountData = new AccountScreen();
						// Opens the account editor on orderAccountData and passes the callback
						// name "accountSaved". That method validates again and re-enters this
						// handler.
						accountData.ShowDialog(getActivity(), this, orderAccountData, orderAccountData.isQuickOrder, false, false, true, "accountSaved", false);											

						break;
						
					case 2:
						
						// After the address list closes, the runnable retries Next only if the
						// data now validates. Because the pager is still on the basic page, the
						// retry runs this branch again.
						AccountAddressList addresses = new AccountAddressList();
						addresses.ShowDialog(getActivity(),orderAccountData, true, new Runnable() {
							
							@Override
							public void run() {
								if(orderAccountData.ValidateData()==0) onClickNext(null);
							}
						});
						
						break;
						
					case 3:
											
						AccountInvoiceList invoices = new AccountInvoiceList();
						// Same retry pattern as the address case, for a missing or invalid
						// invoice.
						invoices.ShowDialog(getActivity(), orderAccountData, true, new Runnable() {
							
							@Override
							public void run() {
								if(orderAccountData.ValidateData()==0) onClickNext(null);
							}
						});
						
						break;
					}
					
				// AskUserForLogin
				} else {
					
					// Not logged in: the login dialog opens at most once. LoginSuccess later
					// refreshes the data and replays the Next click.
					if(!LoginDialog.isDialogAlreadyOpened) {
					
						final LoginDialog login = new LoginDialog();
						LoginDialog.dialogCaller = this;
						login.show(ExtendedFragmentManager.fragmentManager, "login");
						
					}
				}
				
			} else {
				
				// For quick orders, the failing section's container is highlighted and a long
				// toast names the problem. The containers are looked up in this fragment's view
				// tree, which includes the child pages.
				switch (orderAccountData.ValidateData()) {
				case 1:
					
					nvkMedia.visualizeClickEvent(view.findViewById(R.id.checkout_basic_personal_container));
					Toast.makeText(getActivity(), getString(R.string.checkout_basic_personal_error_msg), Toast.LENGTH_LONG).show();
					break;
					
				case 2:
					
					nvkMedia.visualizeClickEvent(view.findViewById(R.id.checkoutbasic_delivery_container));
					Toast.makeText(getActivity(), getString(R.string.checkout_basic_address_error_msg), Toast.LENGTH_LONG).show();
					break;
					
				case 3:
					
					nvkMedia.visualizeClickEvent(view.findViewById(R.id.checkoutbasic_invoice_container));
					Toast.makeText(getActivity(), getString(R.string.checkout_basic_invoice_error_msg), Toast.LENGTH_LONG).show();
					break;
					
				case 0:
					
					orderAccountData.isQuickOrder = true;					
					checkoutValidate.UpdatePage();
					checkoutPager.setCurrentItem(VALIDATE_PAGE, true);
					break;
				}

			}
		
		// --------------------------------------------------------------------------------------
		// USER FINALIZES ORDER	
		} else if(currentPage == VALIDATE_PAGE) {
			
			// The order is only placed through the Accept button of the terms dialog.
			ShowTermsDialog();
			
		}
	}
	
	/**
	 * Called after the account editor in quick-order mode. When save was pressed, the editor's
	 * data object becomes the order data, and Next is retried once it validates.
	 */
	public void accountSavedCaseQuick() {

		if(AccountScreen.thisAccountData.savePressed) {
			
			orderAccountData = AccountScreen.thisAccountData;
			orderAccountData.isQuickOrder = true;
			
			if(orderAccountData.ValidateData()==0) onClickNext(null);
		}
	}
	
	/**
	 * Called after the account editor for a logged-in user. When save was pressed, it validates
	 * the existing orderAccountData again and retries Next.
	 */
	public void accountSaved() {

		if(AccountScreen.thisAccountData.savePressed) {
			if(orderAccountData.ValidateData()==0) onClickNext(null);
		}
	}
	
	/**
	 * Steps back one page, refreshing the target page first. On the first page it leaves the
	 * checkout.
	 */
	private void onClickPrev(View v) {
		if(checkoutPager.getCurrentItem()==PROMO_PAGE) {
			ExtendedFragmentManager.PopBackStack();
			
		} else if(checkoutPager.getCurrentItem()==BASIC_PAGE) {
			checkoutPromo.UpdatePage();						
			checkoutPager.setCurrentItem(PROMO_PAGE, true);
			
		} else if(checkoutPager.getCurrentItem()==VALIDATE_PAGE) {
			checkoutBasic.UpdatePage();						
			checkoutPager.setCurrentItem(BASIC_PAGE, true);
		}
	}
	
	/**
	 * Lets the host handle the back key. It returns true after stepping back from a later page,
	 * and false on the first page so the caller can handle back itself.
	 */
	public boolean SendBackKey() {
		boolean result = false;
		if(checkoutPager.getCurrentItem()!=PROMO_PAGE) {
			btnPrev.performClick();
			result = true;
		}
		return result;
	}

	/**
	 * Refreshes from the user preferences after login, then replays Next, which runs the
	 * basic-page branch again now that the user is logged in.
	 */
	public void LoginSuccess() {
		orderAccountData.GetDataFromUserPreferences();
		btnNext.performClick();
	}
	
	/**
	 * Reports whether the basket has no rows. Any database error also counts as empty, which makes
	 * the callers close the checkout.
	 */
	private boolean isBasketEmpty() {
		boolean result = true;
		DBHelper db = null;
		try {
			db = new DBHelper(getActivity());
			int items = db.getBasketItems().getCount();
			db.close();

			if(items!=0) result = false;
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
			try { if(db!=null) db.close(); } catch (Exception e1) { nvkErrorHandler.PrintError(e1); }			
		}
		return result;
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows its toast and returns false.
	 * Personal fields are checked only for quick orders, and the phone must be exactly 10
	 * characters long after Strings.KeepOnlyNumerics.
	 */
	private boolean isBasicInfoOk() {
		
		if(orderAccountData.isQuickOrder) {
			
			if(orderAccountData.firstName==null) {
				Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(orderAccountData.lastName==null) {
				Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(orderAccountData.email==null) {
				Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(!nvkStrings.isValidEmail(orderAccountData.email)) {
				Toast.makeText(getActivity(), R.string.send_email_invalid_email, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(orderAccountData.phone==null) {
				Toast.makeText(getActivity(), R.string.checkout_basic_personal_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			if(Strings.KeepOnlyNumerics(orderAccountData.phone).length()!=10) {
				Toast.makeText(getActivity(), R.string.send_email_invalid_phone, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		

		// A payment option is always required. Choosing the bank option additionally requires a
		// selected bank.
		if(orderAccountData.paymentOption==null) {
			Toast.makeText(getActivity(), R.string.checkout_basic_payment_error_msg, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if(!orderAccountData.paymentOption.value.equals(CheckoutBasic.PAYMENT_OPTION_CARD) && orderAccountData.paymentOption.value.equals(CheckoutBasic.PAYMENT_OPTION_BANK) && orderAccountData.paymentBank==null) {
				Toast.makeText(getActivity(), R.string.checkout_basic_bank_error_msg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		if(orderAccountData.deliveryOption==null) {
			Toast.makeText(getActivity(), R.string.checkout_basic_delivery_error_msg, Toast.LENGTH_SHORT).show();
			return false;
		} else {

			// For quick orders with a delivery option other than the shop, address, number, city
			// and postal code at element 0 must all be non-empty. Element 0 is guaranteed by the
			// default address added on the promo page.
			if(orderAccountData.isQuickOrder && !orderAccountData.deliveryOption.value.equals(CheckoutBasic.DELIVERY_OPTION_SHOP)) {
				
				if(nvkStrings.NullToEmpty(orderAccountData.addresses.get(0).address).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.addresses.get(0).addressno).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.addresses.get(0).city).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.addresses.get(0).tk).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_address_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			
			
			// Invoice fields are required only for quick orders that asked for an invoice, and are
			// read from element 0 of the invoice list.
			if(orderAccountData.isQuickOrder && orderAccountData.isInvoice) {
				
				if(nvkStrings.NullToEmpty(orderAccountData.invoices.get(0).company).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.invoices.get(0).profession).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.invoices.get(0).address).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.invoices.get(0).afm).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
				
				if(nvkStrings.NullToEmpty(orderAccountData.invoices.get(0).doy).equals("")) {
					Toast.makeText(getActivity(), R.string.checkout_basic_invoice_error_msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		
			
		return true;
	}
	
	/**
	 * Progress dialog shared by performOloklirosi, continueWithOrder and the response handlers.
	 * Each new request replaces the reference.
	 */
	private Dialog DownloaderProgressDialog;
	/**
	 * Re-validates the basket with the server before ordering. All item ids are joined with "|"
	 * and promo ids with ","; for example, rows A (promo) and B give id=A|B and promoproducts=A.
	 * An empty basket sends nothing and shows no dialog.
	 */
	private void performOloklirosi() {
		
		DBHelper db = null;
		Cursor cursor = null;

		try { 
			
			db = new DBHelper(getActivity());
			cursor = db.getBasketItems();
			
			String productsValidationList = "";
			String productsValidationListPromo = "";

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if(cursor!=null) while (!cursor.isAfterLast()) {
					String productID = cursor.getString(cursor
							.getColumnIndex("itemID"));
					boolean isPromo = cursor.getInt(cursor
							.getColumnIndex("isItemPromo"))==1;
					if(isPromo) productsValidationListPromo += ""+(productsValidationListPromo.length()>0 ? "," : "")+""+productID;
					productsValidationList += ""+(productsValidationList.length()>0 ? "|" : "")+""+productID;
					cursor.moveToNext();
				}
				
				// Closed and nulled here so that the cleanup at the end of the method skips them.
				cursor.close(); cursor = null;
				db.close();	db = null;
				
				DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(),R.layout.dialog_loading);
				String url = "https://www.store.example/android/productsx.php"+"?id="+productsValidationList+"&promoproducts="+productsValidationListPromo;
				
				// The response is delivered to XmlDownloaded, whose name is passed here.
				new nvkRemote().DownloadFile_Async(null,url,this,"XmlDownloaded");
			}
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
		}
		
		// Cleanup for the paths that did not close early, such as an empty basket or an exception.
		try { if(cursor!=null) cursor.close(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }
		try { if(db!=null) db.close(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }

	}

	/**
	 * Handles the re-pricing response, which is treated as a file name and parsed into product
	 * items. Items with no price, or with an unchanged price of "0" or "0.00", are removed from
	 * the basket, and changed prices are stored. Any change sends the user back to the basket;
	 * otherwise the order continues to card payment or to direct sending.
	 */
	public void XmlDownloaded(String response) {
		VProductsParser rp;
		InputStream XMLFile;
		ListItems listItem;
		DBHelper db = null;

		try {
			// This sentinel value marks a failed download, which leads to the no-network screen
			// instead of parsing.
			if(nvkStrings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#")) {
				
				try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.NO_NETWORK, null, null);
				
			} else {
			
				rp = new VProductsParser();
				XMLFile = new BufferedInputStream(nvkRemote.ConvertFilenameToInputStream(response));
				listItem = rp.parse(XMLFile);

				Boolean hasUpdates = false;		
				db = new DBHelper(getActivity());
				for (ListItem lItem : listItem) {
					if (nvkStrings.NullToEmpty(lItem.price).equals("")) {
						db.deleteItemFromBasket(lItem.id);
						hasUpdates = true;
						continue;
					}
					// Prices are compared as parsed floats, so "12.5" stored and "12.50" received
					// count as equal and cause no update.
					Float storedPrice = Float.parseFloat(db.getSingleBasketItem(lItem.id));
					Float retrievedPrice = Float.parseFloat(lItem.price);
					if(!storedPrice.equals(retrievedPrice)) {
						db.changePrice(lItem.id, lItem.price);
						hasUpdates = true;
					} else {
						if(lItem.price.equals("0.00") || lItem.price.equals("0") || nvkStrings.NullToEmpty(lItem.price).equals("")) {
							db.deleteItemFromBasket(lItem.id);
							hasUpdates = true;
						}
					}
				}
				
				try { db.close(); } catch (Exception e) { }
	
				try { DownloaderProgressDialog.dismiss(); } catch (Exception e) { }
	
				// On any change, the user can only go back to the basket. Nothing is sent, and
				// checkout must be run again from the start.
				if(hasUpdates) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.basket_ask_changed));
					builder.setNegativeButton(getString(R.string.basket_validate),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.BASKET, null, null);
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();
					
				} else {
										
					// Card payment is chosen only when the payment option value equals the card
					// constant. A missing data object or option falls through to direct sending.
					if(orderAccountData!=null && orderAccountData.paymentOption!=null && Strings.NullToEmpty(orderAccountData.paymentOption.value).equals(CheckoutBasic.PAYMENT_OPTION_CARD)) {
						
						OpenCardPayment();
						
					} else {
					
						continueWithOrder();
					}
					
				}
			}
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
			// On any failure the progress dialog is closed and the generic order-error dialog is
			// shown.
			try { DownloaderProgressDialog.dismiss(); } catch (Exception e1) { }
			try { showErrorDialog(getString(R.string.basket_order_sent_error)); } catch (Exception e1) { nvkErrorHandler.PrintError(e1); }
		}

		if (db != null)
			try { db.close(); } catch (Exception e) { }
	}
	
	/**
	 * Builds the order form, overwrites the installment and payment fields from orderAccountData,
	 * and posts it. The reply goes to sendOrder.
	 */
	private void continueWithOrder() {
		try {
			Map<String,String> name_value_pairs = CreateOrderFields();
			FixInstallmentsData(name_value_pairs);
						
			DownloaderProgressDialog = nvkDialogs.ProgressDialog(getActivity(),R.layout.dialog_loading, getString(R.string.basket_sending));
			new nvkRemote().GetServerResponse_Async("https://www.store.example/android/checkout.php", this, "sendOrder", "POST", name_value_pairs);
		} catch (Exception e) { nvkErrorHandler.PostError(e); }
	}
	
	/**
	 * Removes the installment and payment keys and writes them again from orderAccountData. A null
	 * data object gives "0" for the installments, "0.0" for the amount and empty payment ids.
	 * Unlike CreateOrderFields, the amount is written as stored, with no fallback to the basket
	 * sum.
	 */
	public static void FixInstallmentsData(Map<String, String> name_value_pairs) {
		try  {
			String[] fields_to_remove = new String[]{"cboDoseis","installments","installments_amount","payment_order_id","payment_order_id_big"};
			for (String field : fields_to_remove) name_value_pairs.remove(field);
			
			name_value_pairs.put("cboDoseis", ""+(orderAccountData!=null ? orderAccountData.installments : 0));
			name_value_pairs.put("installments", ""+(orderAccountData!=null ? orderAccountData.installments : 0));
			name_value_pairs.put("installments_amount", ""+(orderAccountData!=null ? orderAccountData.installments_amount : 0f));

			name_value_pairs.put("payment_order_id", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_order_id : ""));
			name_value_pairs.put("payment_order_id_big", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_order_id_big : ""));
			name_value_pairs.put("payment_info", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_info : ""));
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
		}
	}
	
	/**
	 * Builds the full order form from the default remote pairs, the basket rows and
	 * orderAccountData. As a side effect it resets and recomputes sum, sumItems and basketList. On
	 * an exception it logs the error and returns whatever pairs were filled so far.
	 */
	private final Map<String, String> CreateOrderFields() {
		DBHelper db = null;
		Cursor cursor = null;
		Map<String, String> name_value_pairs = nvkRemote.GetDefaultNameValuePairs();
		
		try {
			db = new DBHelper(getActivity());
			cursor = db.getBasketItems();
			cursor.moveToFirst();

			String products = "";
			String promoProducts = "";
			
			sum = 0f;
			sumItems = 0;
			basketList = new ArrayList<ItemX>();
			
			if (cursor != null) {
				while (!cursor.isAfterLast()) {
					
					String productID = cursor.getString(cursor.getColumnIndex("itemID"));
					Integer productQty = cursor.getInt(cursor.getColumnIndex("itemQuantity"));
					// The price is scaled by 100 and divided back in the total. For example,
					// "12.50" with quantity 2 gives 1250 × 2 / 100 = 25.0 added to sum.
					Float productPrice = Float.parseFloat(cursor.getString(cursor.getColumnIndex("itemPrice")))*100;
					boolean isPromo = cursor.getInt(cursor.getColumnIndex("isItemPromo"))==0 ? false : true;
			
					Float finalPrice = productQty*productPrice / 100;
					sum += finalPrice;
							
					sumItems+=productQty;
					ItemX basketItem = new ItemX();
					basketItem.Price = String.valueOf(productPrice/100);
					// The quantity is carried as text in the item's Description field.
					basketItem.Description = String.valueOf(productQty);
					basketItem.Title = cursor.getString(cursor.getColumnIndex("itemTitle"));
					basketItem.Id = cursor.getString(cursor.getColumnIndex("itemID"));
					basketItem.Availability = cursor.getString(cursor.getColumnIndex("itemAvailability"));
					basketItem.imageUrls.add(cursor.getString(cursor.getColumnIndex("itemImage")));
					basketList.add(basketItem);
					if(isPromo) promoProducts += ""+(promoProducts.length()>0 ? "," : "")+""+productID;
					// Products are joined as quantity "x" id with ";", for example "2xA;1xB".
					// Promo ids are joined with ",".
					products += ""+(products.length()==0 ? "" : ";")+""+productQty+"x"+productID;
					
					cursor.moveToNext();
				}
			}
			
			cursor.close(); cursor = null;
			db.close();	db = null;
	
			
			// The server receives "1" for a quick order and "0" otherwise.
			name_value_pairs.put("quickorder", orderAccountData.isQuickOrder ? "1" : "0");
			
			name_value_pairs.put("txtBasketStore", nvkStrings.NullToEmpty(products));
			name_value_pairs.put("products", nvkStrings.NullToEmpty(products));
			name_value_pairs.put("promoproducts", nvkStrings.NullToEmpty(promoProducts));
			
			name_value_pairs.put("EMail", nvkStrings.NullToEmpty(orderAccountData.email));
			name_value_pairs.put("LastName", nvkStrings.NullToEmpty(orderAccountData.lastName));
			name_value_pairs.put("FirstName", nvkStrings.NullToEmpty(orderAccountData.firstName));
			name_value_pairs.put("Phone", nvkStrings.NullToEmpty(orderAccountData.phone));
			name_value_pairs.put("Mobile", nvkStrings.NullToEmpty(orderAccountData.mobile));
			
			name_value_pairs.put("cboShiping", orderAccountData.deliveryOption.value);
			// "2" is sent only when a selected address is marked as not in Greece. With no
			// selected address, "1" is sent.
			name_value_pairs.put("cbShipCountry", (orderAccountData.selectedAddress != null && !orderAccountData.selectedAddress.countryGreece) ? "2" : "1");
			name_value_pairs.put("txtShipTk", Strings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.tk : "")));
			
			name_value_pairs.put("cboPay", orderAccountData.paymentOption.value);
			name_value_pairs.put("optBank", (orderAccountData.paymentBank != null ? orderAccountData.paymentBank.value : ""));
			// The offer code, and below it the wrap, gift message and accept fields, are always
			// sent as fixed blanks or "0".
			name_value_pairs.put("txtOfferCode", "");
			name_value_pairs.put("cboCC", (orderAccountData.creditType != null ? orderAccountData.creditType.value : ""));

			name_value_pairs.put("txtAddrTitle", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.title : "")));
			name_value_pairs.put("txtAddress", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.address : "")));
			name_value_pairs.put("txtAddressNo", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.addressno : "")));
			name_value_pairs.put("txtAddrTK", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.tk : "")));
			name_value_pairs.put("txtAddrCity", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.city : "")));
			name_value_pairs.put("cboAddrNomos", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.area : "")));
			name_value_pairs.put("cboAddrCountry", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? (orderAccountData.selectedAddress.countryGreece ? "Ελλάδα" : "Κύπρος") : "Ελλάδα")));
			name_value_pairs.put("txtAddrPhone", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone : "")));
			name_value_pairs.put("txtAddrPhone2", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.phone2 : "")));
			name_value_pairs.put("txtAddrComments", nvkStrings.NullToEmpty((orderAccountData.selectedAddress != null ? orderAccountData.selectedAddress.comment : "")));

			name_value_pairs.put("txtInvoiceTitle", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.title : "")));
			name_value_pairs.put("txtInvoiceCompany", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.company : "")));
			name_value_pairs.put("txtInvoiceProfession", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.profession : "")));
			name_value_pairs.put("txtInvoiceAddress", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.address : "")));
			name_value_pairs.put("txtInvoiceAFM", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.afm : "")));
			name_value_pairs.put("txtInvoiceDOY", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.doy : "")));
			name_value_pairs.put("txtInvoicePhone", nvkStrings.NullToEmpty((orderAccountData.selectedInvoice != null ? orderAccountData.selectedInvoice.phone : "")));

			name_value_pairs.put("optWrap", "0");
			name_value_pairs.put("txtGiftMsg", "");
			name_value_pairs.put("accept", "");

			
			name_value_pairs.put("cboDoseis", ""+(orderAccountData!=null ? orderAccountData.installments : 0));
			name_value_pairs.put("installments", ""+(orderAccountData!=null ? orderAccountData.installments : 0));
			// Falls back to the basket total when no positive amount is stored; an amount of 0
			// with a sum of 25.0 sends "25.0".
			name_value_pairs.put("installments_amount", ""+(orderAccountData!=null && orderAccountData.installments_amount>0 ? orderAccountData.installments_amount : sum.floatValue()));

			name_value_pairs.put("payment_order_id", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_order_id : ""));
			name_value_pairs.put("payment_order_id_big", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_order_id_big : ""));
			name_value_pairs.put("payment_info", Strings.NullToEmpty(orderAccountData!=null ? orderAccountData.payment_info : ""));

			
		} catch (Exception e) {
			nvkErrorHandler.PostError(e);
		}

		try { if(cursor!=null) cursor.close(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }
		try { if(db!=null) db.close(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }
		
		return name_value_pairs;
	}
	
	/**
	 * Starts card payment. The stored payment ids are cleared first so that values from an earlier
	 * attempt are not sent with the new form, which carries action=pay0. The payment dialog is
	 * created on the UI thread. Its callback continues with the order when arg1 is 1; otherwise it
	 * shows the message text in a message box when arg2 is 1, or in a toast.
	 */
	private void OpenCardPayment() {
		
		if(orderAccountData!=null) {
			orderAccountData.payment_order_id = "";
			orderAccountData.payment_order_id_big = "";
			orderAccountData.payment_info = "";
		}
		
		final Map<String,String> name_value_pairs = CreateOrderFields();		
		name_value_pairs.put("action", "pay0");
		
		Threads.RunOnUI(new Runnable() {
			
			@Override
			public void run() {
				try {
					new DialogWebPay(getActivity(),name_value_pairs,new Handler.Callback() {

						@Override
						public boolean handleMessage(Message message) {
							
							if(message!=null) {
								if(message.arg1==1) {
									Toast.makeText(nvkActivities.currentActivity, R.string.webpay_success, Toast.LENGTH_SHORT).show();
									continueWithOrder();
									
								} else {
									if(message.arg2==1) {
										nvkDialogs.MessageBox(getActivity(), null, (String)message.obj);										
									} else {
										Toast.makeText(nvkActivities.currentActivity, (String)message.obj, Toast.LENGTH_SHORT).show();
									}
								}
							}
							
							return true;
						}
					});
				} catch (Exception e) {
					nvkErrorHandler.PrintError(e);
				}
			}
		});
	}

	/**
	 * Handles the order reply. When the second parsed field is "successful", the order is stored
	 * locally with the first field as its id, the basket is emptied, the wizard's statics are
	 * reset, this fragment is removed and the thank-you screen receives the id and buyer details.
	 * Any other reply or exception shows the order-error dialog. The progress dialog is dismissed
	 * on every path.
	 */
	public void sendOrder(String response) {
		DBHelper db = null;
		try {
			
			ResponseParser rp = new ResponseParser();
			String[] parsedR = rp.parse(response);
			
			if (parsedR[1].equals("successful")) {
				db = new DBHelper(getActivity());
				db.addOrder(parsedR[0], sum, sumItems,"0");
				db.emptyBasket();
				db.UpdateNewMainBasketBadge();
				db.close();
				
				// These resets make the next checkout start with resetCheckout on the first page.
				firstRun = true;
				currentStep = 0;
				checkoutPager.setCurrentItem(PROMO_PAGE);
				ExtendedFragmentManager.RemoveFragment(this);
				ExtendedFragmentManager.PopBackStack();
				
				// The thank-you screen reads the items and the buyer's name and email from its
				// static fields, so they are set before it is shown.
				ThankyouFragment.basketList = basketList;
				
				ThankyouFragment.MY_NAME = nvkStrings.NullToEmpty(orderAccountData.firstName)+" "+nvkStrings.NullToEmpty(orderAccountData.lastName);
				ThankyouFragment.MY_EMAIL = orderAccountData.email;
				
				Analytics analytics = new Analytics();
				analytics.SendEvent(getActivity(),"Αποστολή παραγγελίας", "Order done", "ID: "+parsedR[0]+" Price: "+sum+" Quantity: "+sumItems, System.currentTimeMillis());

				Bundle data = new Bundle();
				data.putString("orderID", parsedR[0]);
				
				ExtendedFragmentManager.ShowFragment(ExtendedFragmentManager.FRAGMENT.THANK_YOU, data, null);
				
			} else {
				showErrorDialog(getString(R.string.basket_order_sent_error));
			}

		} catch (Exception e) {
			showErrorDialog(getString(R.string.basket_order_sent_error));
			nvkErrorHandler.PostError(e);
		}

		if (db != null)
			try { db.close(); } catch (Exception e) { nvkErrorHandler.PrintError(e); }

		try {
			DownloaderProgressDialog.dismiss();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows a message in a dialog titled with the app name, with a single button that only closes
	 * it.
	 */
	private void showErrorDialog(String msg) {

		nvkTextView tv = new nvkTextView(getActivity());
		tv.setPadding(nvkMetrics.DIPS_10, nvkMetrics.DIPS_10, nvkMetrics.DIPS_10, nvkMetrics.DIPS_10);
		tv.setText(msg);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, nvkMetrics.TEXT_SIZE_MEDIUM);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(tv);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setNeutralButton(getString(R.string.basket_continue),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Starts a new order: step 0, fresh account data, and quick-order mode whenever the user is
	 * not logged in. It sets firstRun to true; onCreateView sets it back to false right after
	 * calling this.
	 */
	public static void resetCheckout() {
		try {
			currentStep = 0;
			orderAccountData = new AccountInfo();
			orderAccountData.isQuickOrder = !ApplicationClass.isLoggedIn;
			firstRun = true;
		} catch (Exception e) { }
		
	}


}
