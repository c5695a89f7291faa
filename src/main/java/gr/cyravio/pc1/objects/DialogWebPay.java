/*
 * Runs a card payment inside a full-screen translucent dialog and reports the outcome to a
 * Handler.Callback as a Message whose arg1 is 1 on success and 0 otherwise. The constructor builds
 * and shows the dialog, then GetData posts the order fields to the server on a background thread
 * and reads tag-delimited fields from the reply. On the UI thread it either loads the payment page
 * at once or first shows an installment row whose picker (DropDownList) records the choice in
 * Checkout.orderAccountData before loading the page. A WebViewClient watches redirects for either
 * of two result formats, updates the order data, calls back and dismisses the dialog. Failures at
 * any stage go through SendErrorMessage, which also dismisses the dialog when given one.
 */
package gr.cyravio.pc1.objects;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gr.cyravio.objects.nvkRemote;
import gr.cyravio.pc1.R;
import gr.cyravio.pc1.fragments.Checkout;
import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.statics.Threads;
import gr.cyravio.pc1.structures.PaymentInstallment;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.views.nvkWebView;

import java.util.ArrayList;
import java.util.Map;

public class DialogWebPay
{
	/**
	 * Set by the first redirect that matches a result format, so later matching redirects neither
	 * call the callback again nor dismiss the dialog a second time.
	 */
	private boolean url_handled = false;
	private boolean first_load = true;

	/**
	 * All three arguments are required: if any is null, no dialog is built and an error Message
	 * goes to the callback when it exists. name_value_pairs is the caller's own map; GetData later
	 * puts installment fields into it and sends it to the server, so the caller sees those
	 * changes.
	 */
	public DialogWebPay(Activity ActivityContext, Map<String, String> name_value_pairs, final Handler.Callback callback)
	{
		try
		{
			// Init
			if (ActivityContext != null && name_value_pairs != null && callback != null)
			{
				// The translucent no-title theme lets the dialog cover the activity; the inflated
				// layout holds the close button, progress overlay, installment row and web view
				// that the later steps look up by id.
				final Dialog this_dialog = new Dialog(ActivityContext, android.R.style.Theme_Translucent_NoTitleBar);
				View dialog_view = ((LayoutInflater)ActivityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_app_webpay, null, false);

				View viewClose = dialog_view.findViewById(R.id.dialog_close);
				final View viewProgress = dialog_view.findViewById(R.id.dialog_progress);
				final nvkWebView viewWeb = (nvkWebView)dialog_view.findViewById(R.id.dialog_web);
				// An empty click listener makes the overlay clickable, so it consumes taps and the
				// web view beneath cannot be used while it is shown.
				viewProgress.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{

					}
				});
				// Closing with this button only dismisses the dialog; no Message reaches the
				// callback on this path.
				viewClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							this_dialog.dismiss();
						}
						catch (Exception e)
						{

						}
					}
				});
				viewWeb.getSettings().setJavaScriptEnabled(true);
				viewWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				viewWeb.getSettings().setSupportZoom(true);
				viewWeb.getSettings().setUseWideViewPort(false);
				viewWeb.getSettings().setBuiltInZoomControls(true);
				viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				// An initial scale of 0 leaves the starting zoom to the WebView's default
				// behaviour.
				viewWeb.setInitialScale(0);

				this_dialog.setContentView(dialog_view);
				// Back presses cannot dismiss the dialog, which leaves the close button, result
				// redirects and error paths to close it.
				this_dialog.setCancelable(false);
				this_dialog.show();

				// Get data
				GetData(name_value_pairs, 0, 0, callback, this_dialog);
			}
			else SendErrorMessage(callback, Strings.getString(R.string.webpay_error_missing_parameter), false, null);
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
			SendErrorMessage(callback, "DialogWebPay ERROR", false, null);
		}
	}

	/**
	 * Delivers a failure Message on the UI thread: arg1 is always 0, arg2 is 1 when in_dialog is
	 * true and 0 otherwise, and obj is the text. An exception from the callback is logged and does
	 * not stop dismiss_dialog from being dismissed afterwards.
	 */
	private void SendErrorMessage(final Handler.Callback callback, final String message, final boolean in_dialog, final Dialog dismiss_dialog)
	{
		Threads.RunOnUI(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					Message msg = new Message();
					msg.arg1 = 0;
					msg.arg2 = in_dialog ? 1 : 0;
					msg.obj = message;
					if (callback != null) callback.handleMessage(msg);
				}
				catch (Exception e)
				{
					nvkErrorHandler.PrintError(e);
				}
				if (dismiss_dialog != null)
				{
					try
					{
						dismiss_dialog.dismiss();
					}
					catch (Exception e)
					{

					}
				}
			}
		});
	}

	/**
	 * Fades the progress overlay over 500 ms on the UI thread; a null dialog is ignored. Showing
	 * sets VISIBLE before fading to alpha 1, while hiding fades to 0 and sets GONE only in
	 * onAnimationEnd, so the overlay keeps blocking taps until the fade is done.
	 */
	private void ShowHideLoading(final boolean show, final Dialog this_dialog)
	{
		if (this_dialog != null)
		{
			Threads.RunOnUI(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						final View view_progress = this_dialog.findViewById(R.id.dialog_progress);
						if (show) view_progress.setVisibility(View.VISIBLE);
						view_progress.animate().alpha(show ? 1 : 0).setDuration(500).setListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animator)
							{

							}

							@Override
							public void onAnimationEnd(Animator animator)
							{
								try
								{
									if (!show) view_progress.setVisibility(View.GONE);
								}
								catch (Exception e)
								{

								}
							}

							@Override
							public void onAnimationCancel(Animator animator)
							{

							}

							@Override
							public void onAnimationRepeat(Animator animator)
							{

							}
						}).start();
					}
					catch (Exception e)
					{

					}
				}
			});
		}
	}

	/**
	 * Posts the init request off the UI thread; the constructor passes 0 installments and 0
	 * amount. The reply must have status "1" and a non-empty result_url before the web view is set
	 * up; otherwise the callback gets the server message (or the unknown-error text when it is
	 * empty), the no-result-url text or the connection text, each with in_dialog true so the
	 * dialog is dismissed.
	 */
	private void GetData(final Map<String, String> name_value_pairs, final int installments,
							final float installments_amount, final Handler.Callback callback, final Dialog this_dialog)
	{
		// Loading
		ShowHideLoading(true, this_dialog);

		// Get Data
		Threads.RunOnBackground(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					try
					{
						// Looper.prepare throws when this thread already has a Looper, which is
						// swallowed here; after it succeeds, code on this thread that needs a
						// Looper can run.
						Looper.prepare();
					}
					catch (Exception e) { }

					// Get result
					if (Checkout.orderAccountData != null) Checkout.orderAccountData.installments = installments;
					// Overwrites any earlier installment fields in the shared map, so the request
					// always carries the values passed to this call.
					name_value_pairs.put("installments", "" + installments);
					name_value_pairs.put("installments_amount", "" + installments_amount);
					String response = new nvkRemote().GetServerResponse_Sync("https://shop.example/android/checkout_webpay_init.php", "POST", name_value_pairs);
					// An empty reply or the downloader error marker is reported as a connection
					// problem.
					if (!Strings.isEmptyOrNull(response) && !Strings.NullToEmpty(response).equals("#!DOWNLOADER_ERROR!#"))
					{
						boolean response_status = Strings.NullToEmpty(Strings.GetTagData(response, "status")).equals("1");
						String response_message = Strings.NullToEmpty(Strings.GetTagData(response, "message"));
						final String response_result_url = Strings.NullToEmpty(Strings.GetTagData(response, "result_url"));
						final String response_selected_info = Strings.NullToEmpty(Strings.GetTagData(response, "selected_installment_info"));
						float response_selected_amount = Strings.StringToFloat(Strings.NullToEmpty(Strings.GetTagData(response, "amount_to_charge")));
						// payment_order_id is stored from the init reply even when status is not
						// 1; a later ___result___ redirect overwrites it.
						if (Checkout.orderAccountData != null)
							Checkout.orderAccountData.payment_order_id = Strings.NullToEmpty(Strings.GetTagData(response, "order_id"));

						// Installments
						ArrayList<PaymentInstallment> installments_tmp = new ArrayList<>();
						String installments_str = Strings.NullToEmpty(Strings.GetTagData(response, "installments"));
						// The text before the first tag becomes a chunk of its own, so
						// "<installment>A<installment>B" gives ["", "A", "B"]; the id check below
						// keeps only chunks from which PaymentInstallment parsed an id.
						String[] installments_arr = installments_str.split("<installment>");
						for (String installment_str: installments_arr)
						{
							PaymentInstallment installment = new PaymentInstallment(installment_str);
							if (!Strings.isEmptyOrNull(installment.id)) installments_tmp.add(installment);
						}
						final ArrayList<PaymentInstallment> installments = installments_tmp;

						// Check errors
						if (response_status)
						{
							if (!Strings.isEmptyOrNull(response_result_url))
							{
								// Set selected installment and open WebView
								Threads.RunOnUI(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											// Links
											final View viewInstallmentsRow = this_dialog.findViewById(R.id.dialog_installments);
											final TextView viewInstallments = (TextView)this_dialog.findViewById(R.id.webpay_installments);
											final nvkWebView viewWeb = (nvkWebView)this_dialog.findViewById(R.id.dialog_web);

											// Fix view field values
											viewInstallments.setText(Html.fromHtml(Strings.NullToEmpty(response_selected_info)));

											// Installments option
											if (installments.size() > 0)
											{
												// Picking an installment stores its value and amount
												// in Checkout.orderAccountData, passes the map to
												// Checkout.FixInstallmentsData, swaps the
												// installment row for the web view and loads the
												// payment page with the map as its query string. The
												// picker uses nvkActivities.currentActivity as
												// context.
												viewInstallmentsRow.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View view)
													{
														try
														{
															String[] installment_info = new String[installments.size()];
															for(int i=0; i<installments.size(); i++) installment_info[i] = installments.get(i).info;
															DropDownList(nvkActivities.currentActivity, installment_info, new Handler.Callback() {
																@Override
																public boolean handleMessage(Message message)
																{
																	// arg1 is the index of the tapped row, and rows were
																	// built in installments order, so it selects the
																	// matching PaymentInstallment.
																	if (message != null && message.arg1 >=0)
																	{
																		if (Checkout.orderAccountData != null) Checkout.orderAccountData.installments = installments.get(message.arg1).value;
																		if (Checkout.orderAccountData != null) Checkout.orderAccountData.installments_amount = installments.get(message.arg1).amount;
																		Checkout.FixInstallmentsData(name_value_pairs);
																		viewWeb.setVisibility(View.VISIBLE);
																		viewInstallmentsRow.setVisibility(View.GONE);
																		ShowHideLoading(true, this_dialog);
																		viewWeb.loadUrl("https://shop.example/android/checkout_webpay.php?" + nvkRemote.BuildUrlFromNameValuePair(name_value_pairs));
																	}
																	return true;
																}
															}, Strings.getString(R.string.webpay_installments));
														}
														catch (Exception e)
														{
															nvkErrorHandler.PrintError(e);
														}
													}
												});
											}
											// With at least one installment the row is shown and
											// the page waits for a pick; with none the page loads
											// straight away further down.
											viewInstallmentsRow.setVisibility(installments.size() > 0 ? View.VISIBLE : View.GONE);

											// Load web
											viewWeb.setWebViewClient(new WebViewClient()
											{
												@Override
												public boolean shouldOverrideUrlLoading(WebView view, final String url)
												{
													try
													{
														Log.e("WEBPAY", Strings.NullToEmpty(url));

														// An empty redirect target is reported as the user
														// closing the payment, and the dialog is dismissed.
														if (Strings.isEmptyOrNull(url))
														{
															SendErrorMessage(callback, Strings.getString(R.string.webpay_error_user_closed), false, this_dialog);
															return true;
														}
														else if (url.toLowerCase().contains(response_result_url) && (url.contains("&status=") || url.contains("&amp;status=")))
														{
															// First result format: a redirect whose lower-cased
															// form contains result_url and that carries a status
															// parameter, either plain or escaped as &amp;. The
															// redirect still loads. arg1 and arg2 are both 1
															// when status=1 appears and obj is SUCCESS;
															// otherwise both are 0 and obj is the user-closed
															// text.
															if (url_handled) return false;
															url_handled = true;

															ShowHideLoading(true, this_dialog);
															Threads.RunOnUI(new Runnable() {
																@Override
																public void run()
																{
																	try
																	{
																		Message msg = new Message();
																		msg.arg1 = url.contains("&status=1") || url.contains("&amp;status=1") ? 1 : 0;
																		msg.arg2 = msg.arg1;
																		msg.obj = msg.arg1 == 1 ? "SUCCESS" : Strings.getString(R.string.webpay_error_user_closed);
																		callback.handleMessage(msg);
																	}
																	catch (Exception e)
																	{
																		nvkErrorHandler.PrintError(e);
																	}
																	try
																	{
																		this_dialog.dismiss();
																	}
																	catch (Exception e2)
																	{

																	}
																}
															}, 2000);
														}
														else if (url.toLowerCase().contains("___result___"))
														{
															// Second result format: any URL containing
															// ___result___, whose query holds status, message,
															// order_id, order_id_big and payment_info. Other
															// keys are ignored and values are used as they
															// stand, without URL decoding.
															if (url_handled) return false;
															url_handled = true;

															// Extract data
															Bundle response_params = new Bundle();
															// Everything after the first ? is split on &, then
															// each pair on =; a key with no value gives an empty
															// string, or false for status. For
															// ?status=1&message=AUTHORIZED&order_id=77 the
															// result is status true, message AUTHORIZED,
															// order_id 77.
															String[] params_arr = url.split("\\?")[1].split("&");
															for (String param_str : params_arr)
															{
																String[] key_value = param_str.split("=");
																if (key_value[0].equals("status"))
																	response_params.putBoolean("status", key_value.length > 1 && key_value[1].equals("1"));
																else if (key_value[0].equals("message"))
																	response_params.putString("message", key_value.length > 1 ? key_value[1] : "");
																else if (key_value[0].equals("order_id"))
																	response_params.putString("order_id", key_value.length > 1 ? key_value[1] : "");
																else if (key_value[0].equals("order_id_big"))
																	response_params.putString("order_id_big", key_value.length > 1 ? key_value[1] : "");
																else if (key_value[0].equals("payment_info"))
																	response_params.putString("payment_info", key_value.length > 1 ? key_value[1] : "");
															}

															// Return result
															final boolean response_status = response_params.getBoolean("status", false);
															String response_message = response_params.getString("message", "");
															final String response_order_id = response_params.getString("order_id", "");
															final String response_order_id_big = response_params.getString("order_id_big", "");
															final String response_payment_info = response_params.getString("payment_info", "");
															// Maps the gateway word to user text: CANCELED to
															// user-closed, AUTHORIZED to success, REFUSED to
															// refused, and anything else to the unknown-error
															// text followed by the raw word, as in the unknown
															// text plus " [EXPIRED]".
															final String fixed_message = response_message.equals("CANCELED") ? Strings.getString(R.string.webpay_error_user_closed) : response_message.equals("AUTHORIZED") ? Strings.getString(R.string.webpay_success) : response_message.equals("REFUSED") ? Strings.getString(R.string.webpay_error_refused) : Strings.getString(R.string.webpay_error_unknown) + " [" + response_message + "]";
															// Only a CANCELED message sends arg2 as 0 below;
															// every other outcome sends 1.
															final boolean show_toast = response_message.equals("CANCELED");
															ShowHideLoading(true, this_dialog);
															Threads.RunOnUI(new Runnable() {
																@Override
																public void run()
																{
																	try
																	{
																		// Order fields are kept only when status is 1 and
																		// cleared otherwise. Each write has its own try, so
																		// a null orderAccountData skips them without
																		// stopping the callback and dismiss below.
																		Checkout.orderAccountData.payment_order_id = response_status ? response_order_id : "";
																	}
																	catch (Exception e3) { }
																	try
																	{
																		Checkout.orderAccountData.payment_order_id_big = response_status ? response_order_id_big : "";
																	}
																	catch (Exception e3) { }
																	try
																	{
																		Checkout.orderAccountData.payment_info = response_status ? response_payment_info : "";
																	}
																	catch (Exception e3) { }
																	try
																	{
																		Message msg = new Message();
																		msg.arg1 = response_status ? 1 : 0;
																		msg.arg2 = !show_toast ? 1 : 0;
																		msg.obj = fixed_message;
																		callback.handleMessage(msg);
																	}
																	catch (Exception e3)
																	{
																		nvkErrorHandler.PrintError(e3);
																	}
																	try
																	{
																		this_dialog.dismiss();
																	}
																	catch (Exception e3) { }
																}
															});
														}
													}
													catch (Exception e2)
													{
														nvkErrorHandler.PrintError(e2);
													}

													// Returning false lets the WebView load every URL
													// itself, result redirects included.
													return false;
												}

												@Override
												public void onPageFinished(WebView view, String url)
												{
													// Every finished page hides the overlay, including
													// pages the user moves to inside the payment flow.
													ShowHideLoading(false, this_dialog);
													super.onPageFinished(view, url);
												}

												@Override
												public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
												{
													// A load error also hides the overlay, so it does
													// not stay over a failed page.
													ShowHideLoading(false, this_dialog);
													super.onReceivedError(viewWeb, errorCode, description, failingUrl);
												}
											});
											// The web view is hidden exactly while the installment
											// row is shown.
											viewWeb.setVisibility(viewInstallmentsRow.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
											if (viewInstallmentsRow.getVisibility() != View.VISIBLE)
											{
												ShowHideLoading(true, this_dialog);
												viewWeb.loadUrl("https://shop.example/android/checkout_webpay.php?" + nvkRemote.BuildUrlFromNameValuePair(name_value_pairs));
											}
											ShowHideLoading(false, this_dialog);
										}
										catch (Exception e)
										{
											nvkErrorHandler.PrintError(e);
											// Any failure while setting up the views is reported
											// as a generic ERROR and the dialog is dismissed.
											SendErrorMessage(callback, "ERROR", true, this_dialog);
										}
									}
								});
							}
							else SendErrorMessage(callback, Strings.getString(R.string.webpay_error_no_result_url), true, this_dialog);
						}
						else SendErrorMessage(callback, Strings.isEmptyOrNull(response_message) ? Strings.getString(R.string.webpay_error_unknown) : response_message, true, this_dialog);
					}
					else SendErrorMessage(callback, Strings.getString(R.string.network_check_connection), true, this_dialog);
				}
				catch (Exception e)
				{
					nvkErrorHandler.PrintError(e);
					SendErrorMessage(callback, "ERROR", true, this_dialog);
				}
			}
		});
	}

	/**
	 * Shows a list dialog, titled only when title is non-empty, and reports the tapped row with
	 * arg1 as its index in entries and obj as its text. Dismissing without a tap sends nothing.
	 * Returns the shown dialog, or null if building or showing it threw.
	 */
	private AlertDialog DropDownList (Context context, final String[] entries, final Handler.Callback callback, String title)
	{
		AlertDialog pDialog = null;
		try
		{
			AlertDialog.Builder scrollview = new AlertDialog.Builder(context);
			if (!Strings.isEmptyOrNull(title)) scrollview.setTitle(title);
			scrollview.setItems(entries, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int pos)
				{
					dialog.dismiss();
					if (callback != null)
					{
						Message msg = new Message();
						msg.arg1 = pos;
						msg.obj = entries[pos];
						callback.handleMessage(msg);
					}
				}
			});
			pDialog = scrollview.create();
			pDialog.show();
		}
		catch (Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return pDialog;
	}
}
