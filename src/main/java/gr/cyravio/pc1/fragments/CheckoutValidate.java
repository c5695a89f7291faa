/*
 * Shows the checkout confirmation page: the buyer's contact details, the delivery address and
 * invoice blocks, each basket row with its line price, the shipping cost and a total. All data
 * comes from the static Checkout.orderAccountData and from the basket rows that
 * DBHelper.getBasketItems returns. UpdatePage runs ManageViews, which looks up views and sets text
 * sizes, before FillViews and FillProducts, which read those fields. The page is filled when the
 * view is created, on every resume, and after the account dialog reports a save through
 * accountSaved.
 */
package gr.cyravio.pc1.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.DBHelper;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.statics.nvkStrings;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class CheckoutValidate extends Fragment
{
	/**
	 * Root of the inflated layout. Every view lookup in this class goes through it, so it must be
	 * set before UpdatePage runs.
	 */
	private View view;
	private LinearLayout wrapperInvoice;
	private Button btnEditAccount;
	private nvkTextView tvOnoma;
	private nvkTextView tvKinito;
	private nvkTextView tvTilefono;
	private nvkTextView tvEmail;
	private nvkTextView tvDieuthinsi;
	private nvkTextView tvPoli;
	private nvkTextView tvTk;
	private nvkTextView tvEponimia;
	private nvkTextView tvEpaggelma;
	private nvkTextView tvDieuthinsiEtairias;
	private nvkTextView tvAfm;
	private nvkTextView tvDoi;
	private nvkTextView tvTilefonoEtairias;
	private LinearLayout wrapperItems;
	private nvkTextView tvTotalCost;
	private nvkTextView tvShippingCost;
	
	
	/**
	 * Rebuilt on every FillProducts call. It is public and static, so all instances share it, and
	 * it holds the rows of the most recent fill. Each row has its line total as Price and its
	 * quantity as Description.
	 */
	public static ArrayList<ItemX> basketList;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.checkout_validate_layout, container, false);
		
		// Fills the page at once, so it is ready before the first onResume, which fills it again.
		UpdatePage();
		
		return view;
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refills on each return to the screen, so changes made elsewhere to the order data or the
		// basket show up.
		UpdatePage();
		
		try
		{
			System.gc();
		} catch (Exception e){}
	}
	
	@Override
	public void onPause() {
		try
		{
			System.gc();
		} catch (Exception e){}
		
		super.onPause();
	}
	
	public void UpdatePage()
	{
		// ManageViews must run first, because the other two read the fields it assigns.
		ManageViews();
		
		FillViews();
		
		FillProducts();
	}
	
	private void ManageViews()
	{
		try
		{
			wrapperInvoice = (LinearLayout)view.findViewById(R.id.wrapperInvoice);
			btnEditAccount = (Button)view.findViewById(R.id.btnEditAccount);
			
			wrapperItems = (LinearLayout)view.findViewById(R.id.wrapperItems);
			tvTotalCost = (nvkTextView)view.findViewById(R.id.tvTotalCost);
			tvShippingCost = (nvkTextView)view.findViewById(R.id.tvShippingCost);
			
			tvOnoma = (nvkTextView)view.findViewById(R.id.tvOnoma);
			tvKinito = (nvkTextView)view.findViewById(R.id.tvKinito);
			tvTilefono = (nvkTextView)view.findViewById(R.id.tvTilefono);
			tvEmail = (nvkTextView)view.findViewById(R.id.tvEmail);
			tvDieuthinsi = (nvkTextView)view.findViewById(R.id.tvDieuthinsi);
			tvPoli = (nvkTextView)view.findViewById(R.id.tvPoli);
			tvTk = (nvkTextView)view.findViewById(R.id.tvTk);
			tvEponimia = (nvkTextView)view.findViewById(R.id.tvEponimia);
			tvEpaggelma = (nvkTextView)view.findViewById(R.id.tvEpaggelma);
			tvDieuthinsiEtairias = (nvkTextView)view.findViewById(R.id.tvDieuthinsiEtairias);
			tvAfm = (nvkTextView)view.findViewById(R.id.tvAfm);
			tvDoi = (nvkTextView)view.findViewById(R.id.tvDoi);
			tvTilefonoEtairias = (nvkTextView)view.findViewById(R.id.tvTilefonoEtairias);
			
			
			
			
			
			nvkTextView tvValidateTitle = (nvkTextView)view.findViewById(R.id.tvValidateTitle);
			// Text sizes are set in raw pixels from nvkMetrics, scaled by 1.4 on tablets and then
			// truncated to int; e.g. a size of 15 px becomes 21 px on a tablet and stays 15
			// elsewhere. The same pattern repeats below, with SMALL for headings and the button
			// and DEFAULT for values.
			tvValidateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_SMALL
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			nvkTextView tvValidateDeliveryTitle = (nvkTextView)view.findViewById(R.id.tvValidateDeliveryTitle);
			tvValidateDeliveryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_SMALL
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			nvkTextView tvValidateTimologioTitle = (nvkTextView)view.findViewById(R.id.tvValidateTimologioTitle);
			tvValidateTimologioTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_SMALL
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvOnoma.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvKinito.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvTilefono.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvDieuthinsi.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvPoli.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvTk.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvEponimia.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvEpaggelma.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvDieuthinsiEtairias.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvAfm.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvDoi.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvTilefonoEtairias.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			btnEditAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_SMALL
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			
			
			
			
			nvkTextView tvValidatePrTitle = (nvkTextView)view.findViewById(R.id.tvValidatePrTitle);
			tvValidatePrTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_SMALL
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			
			
			
			
			
			nvkTextView tvValidateSumTitle = (nvkTextView)view.findViewById(R.id.tvValidateSumTitle);
			tvValidateSumTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			nvkTextView tvShippingCostTitle = (nvkTextView)view.findViewById(R.id.tvShippingCostTitle);
			tvShippingCostTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			
			tvShippingCost.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			tvTotalCost.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			
			// setOnClickListener replaces any earlier listener, so repeated UpdatePage calls do
			// not stack handlers.
			btnEditAccount.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					performEditAccount();
				}
				
			});
		}
		catch(Exception ex)
		{
			// A failure skips the remaining lookups and sizing for this call, and the error is
			// only printed.
			nvkErrorHandler.PrintError(ex);
		}
	}
	
	public void FillViews()
	{
		// Starts at 0 so that, with no delivery option, the shipping rows are hidden.
		float shipping_cost = 0;
		
		try
		{
			// The whole invoice block follows isInvoice; the fields inside it are toggled
			// separately below.
			wrapperInvoice.setVisibility(Checkout.orderAccountData.isInvoice ? View.VISIBLE : View.GONE);
			
			tvOnoma.setText(nvkStrings.NullToEmpty(Checkout.orderAccountData.firstName)
					+ " " + nvkStrings.NullToEmpty(Checkout.orderAccountData.lastName));
			
			tvKinito.setText(nvkStrings.NullToEmpty(Checkout.orderAccountData.mobile));
			
			tvTilefono.setText(nvkStrings.NullToEmpty(Checkout.orderAccountData.phone));
			
			tvEmail.setText(nvkStrings.NullToEmpty(Checkout.orderAccountData.email));
			
			
			// Address lines are shown only when an address is selected and the delivery option is
			// flagged isDelivery. Any other case, including no option chosen, hides all three.
			if(Checkout.orderAccountData.selectedAddress != null
					&& Checkout.orderAccountData.deliveryOption != null
					&& Checkout.orderAccountData.deliveryOption.isDelivery)
			{
				tvDieuthinsi.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedAddress.address)
						+ " " + nvkStrings.NullToEmpty(
								Checkout.orderAccountData.selectedAddress.addressno));
				
				tvPoli.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedAddress.city));
				
				tvTk.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedAddress.tk));
				
				
				tvDieuthinsi.setVisibility(View.VISIBLE);
				tvPoli.setVisibility(View.VISIBLE);
				tvTk.setVisibility(View.VISIBLE);
			}
			else
			{
				tvDieuthinsi.setVisibility(View.GONE);
				tvPoli.setVisibility(View.GONE);
				tvTk.setVisibility(View.GONE);
			}
			
			
			// Company fields need both the invoice flag and a selected invoice; otherwise all six
			// are hidden.
			if(Checkout.orderAccountData.isInvoice
					&& Checkout.orderAccountData.selectedInvoice != null)
			{
				tvEponimia.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.company));
				
				tvEpaggelma.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.profession));
				
				tvDieuthinsiEtairias.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.address));
				
				tvAfm.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.afm));
				
				tvDoi.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.doy));
				
				tvTilefonoEtairias.setText(nvkStrings.NullToEmpty(
						Checkout.orderAccountData.selectedInvoice.phone));
				
				
				tvEponimia.setVisibility(View.VISIBLE);
				tvEpaggelma.setVisibility(View.VISIBLE);
				tvDieuthinsiEtairias.setVisibility(View.VISIBLE);
				tvAfm.setVisibility(View.VISIBLE);
				tvDoi.setVisibility(View.VISIBLE);
				tvTilefonoEtairias.setVisibility(View.VISIBLE);
			}
			else
			{
				tvEponimia.setVisibility(View.GONE);
				tvEpaggelma.setVisibility(View.GONE);
				tvDieuthinsiEtairias.setVisibility(View.GONE);
				tvAfm.setVisibility(View.GONE);
				tvDoi.setVisibility(View.GONE);
				tvTilefonoEtairias.setVisibility(View.GONE);
			}
			
			
			if(Checkout.orderAccountData != null
					&& Checkout.orderAccountData.deliveryOption != null)
			{
				shipping_cost = Checkout.orderAccountData.deliveryOption.cost;
			}
			
			// String.format uses the default locale, so the decimal separator follows the device;
			// e.g. 3.5 becomes "3.50€" or "3,50€".
			tvShippingCost.setText(String.format("%.2f", shipping_cost) + "\u20ac");
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PostError(ex);
			// Returning here leaves the shipping rows below at their previous visibility.
			return;
		}
		
		try
		{
			// Each toggle has its own try, so a missing view does not block the other. A cost of
			// exactly 0 hides both the separator and the shipping row.
			view.findViewById(R.id.tvValidateShippingCost_delimiter).setVisibility(shipping_cost > 0 ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex){}
		
		try
		{
			view.findViewById(R.id.tvValidateShippingCost_container).setVisibility(shipping_cost > 0 ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex){}
	}
	
	private void FillProducts()
	{
		DBHelper sDB = null;
		Cursor basketC = null;
		
		try
		{
			// Clears earlier rows so that repeated fills do not duplicate the list.
			wrapperItems.removeAllViews();
			
			sDB = new DBHelper(getActivity());
			basketC = sDB.getBasketItems();
			
			// The total starts from the shipping cost, and each line price is added to it in the
			// loop.
			Float priceTotal = 0f;
			
			if(Checkout.orderAccountData != null
					&& Checkout.orderAccountData.deliveryOption != null)
			{
				priceTotal += Checkout.orderAccountData.deliveryOption.cost;
			}
			
			basketList = new ArrayList<ItemX>();
			
			// On an empty cursor isAfterLast is true at once and the loop does not run. The total
			// then equals the shipping cost.
			basketC.moveToFirst();
			while (!basketC.isAfterLast()) {
				
				// The price is read as text and scaled by 100 before it is multiplied by the
				// quantity and scaled back; e.g. "12.50" with quantity 3 gives 1250, then 3750,
				// then 37.5. A value that does not parse jumps to the catch: rows added so far
				// stay, but the total text keeps its earlier value.
				Float priceOne = Float.parseFloat(basketC.getString(basketC.getColumnIndex("itemPrice"))) * 100;
				Integer quantity = Integer.parseInt(basketC.getString(basketC.getColumnIndex("itemQuantity")));
				
				Float finalPrice = (((float)quantity * priceOne) / 100);
				
				priceTotal += finalPrice;
				
				
				ItemX basketItem = new ItemX();
				basketItem.Price = String.valueOf(finalPrice);
				basketItem.Description = String.valueOf(quantity);
				
				basketItem.Title = basketC.getString(basketC.getColumnIndex("itemTitle"));
				basketItem.Id = basketC.getString(basketC.getColumnIndex("itemID"));
				basketItem.Availability = basketC.getString(basketC.getColumnIndex("itemAvailability"));
				basketItem.imageUrls.add(basketC.getString(basketC.getColumnIndex("itemImage")));
				
				// Position parity selects the shading. Positions 0, 2 and 4 pass 0 and are shaded
				// by addProductToView.
				addProductToView(basketItem, basketC.getPosition() % 2);
				
				basketList.add(basketItem);
				
				basketC.moveToNext();
			}
			
			tvTotalCost.setText(String.format("%.2f", priceTotal) + "\u20ac");
		}
		catch(Exception ex)
		{
			nvkErrorHandler.PostError(ex);
		}
		
		// Cleanup sits after the catch, so it still runs when the loop throws an Exception.
		if(basketC != null)
		{
			try
			{
				basketC.close();
			}
			catch(Exception ex){}
		}
		
		if(sDB != null)
		{
			try
			{
				sDB.close();
			}
			catch(Exception ex){}
		}
	}
	
	private void addProductToView(ItemX item, int addeven)
	{
		try
		{
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With no parent given, the row's own layout_ attributes are dropped, and addView
			// gives it the container's default layout params.
			View retval = inflater.inflate(R.layout.checkout_validate_pr_item_layout, null);
			
			nvkTextView tvTitle = (nvkTextView)retval.findViewById(R.id.
			tvTitle);
			nvkTextView tvPrice = (nvkTextView)retval.findViewById(R.id.tvPrice);
			
			
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					(int)((double)nvkMetrics.TEXT_SIZE_DEFAULT
							* (nvkMetrics.isTablet ? 1.4 : 1.0)));
			
			// Description carries the quantity, so the title reads like "3 x name".
			tvTitle.setText(item.Description + " x " + item.Title);
			
			try
			{
				// If Price does not parse, the layout's default price text stays and the row is
				// still added.
				tvPrice.setText(String.format("%.2f", Float.parseFloat(item.Price)) + "\u20ac");
			}
			catch(Exception ex){}
			
			
			// Only rows with even parity get the checkout_border color; odd rows keep the layout's
			// background.
			if(addeven == 0)
			{
				retval.setBackgroundColor(getResources().getColor(R.color.checkout_border));
			}
			
			
			wrapperItems.addView(retval);
		}
		catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}
	
	
	private void performEditAccount()
	{
		try
		{
			AccountScreen MS = new AccountScreen();
			
			// Opens the account dialog on the current order data with this fragment and the text
			// "accountSaved", which matches the method below. Any exception here is swallowed.
			MS.ShowDialog(getActivity(), this, Checkout.orderAccountData,
					Checkout.orderAccountData.isQuickOrder,
							false, false, false,
									"accountSaved", true);
		}
		catch(Exception ex){}
	}
	
	// Called from AccountScreen
	public void accountSaved()
	{
		// Adopts the dialog's data only when save was pressed; otherwise the order data stays as
		// it was. The page is refilled only when that data is non-null.
		if(AccountScreen.thisAccountData.savePressed)
		{
			Checkout.orderAccountData = AccountScreen.thisAccountData;
			
			if(Checkout.orderAccountData != null)
			{
				UpdatePage();
			}
		}
	}
}
