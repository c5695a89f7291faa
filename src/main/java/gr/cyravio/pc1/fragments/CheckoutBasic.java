/*
 * Drives the basic checkout step: it inflates the layout, binds the spinners and text fields, and
 * keeps them in step with the shared order object Checkout.orderAccountData. Spinner contents come
 * from the GlobalStorage payment, bank and delivery lists. A spinner position is used directly as
 * an index back into the same list. Selection changes are written to the order at once, and typed
 * text is copied back only when the fragment pauses. ManageViews must run before FillViews,
 * because FillViews uses the field references that ManageViews looks up. Section visibility
 * depends on the quick-order flag, the delivery choice, the invoice flag and the payment choice.
 */
package gr.cyravio.pc1.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import gr.cyravio.pc1.R;
import gr.cyravio.pc1.objects.ExtendedSpinnerContent;
import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.views.ExtendedSpinner;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkMetrics;
import gr.cyravio.views.nvkTextView;

import java.util.ArrayList;

public class CheckoutBasic extends Fragment
{
    /**
     * Root of the inflated layout; every findViewById in ManageViews goes through it, so
     * ManageViews only works after onCreateView has set it.
     */
    private View view;

    private ExtendedSpinner spPayment;
    private ExtendedSpinner spPaymentBank;
    private ExtendedSpinner spParastatiko;
    private ExtendedSpinner spDelivery;

    private LinearLayout wrapperPersonal;
    private LinearLayout wrapperCreditCard;
    private LinearLayout wrapperBank;
    private LinearLayout wrapperInvoice;
    private LinearLayout wrapperDelivery;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPhone;

    private EditText etAddress;
    private EditText etAddressNo;
    private EditText etCity;
    private EditText etTK;
    private EditText etComment;

    private EditText etCompany;
    private EditText etProfession;
    private EditText etInvoiceAddress;
    private EditText etAFM;
    private EditText etDoy;
    private EditText etInvoicePhone;
        
    /**
     * Compared against paymentOption.value; only PAYMENT_OPTION_BANK decides anything in this
     * class, by showing the bank form.
     */
    public static String PAYMENT_OPTION_CARD = "0";
    public static String PAYMENT_OPTION_BANK = "2";
    
    /**
     * Compared against deliveryOption.value; any delivery value other than DELIVERY_OPTION_SHOP
     * counts as a delivery that needs an address.
     */
    public static String DELIVERY_OPTION_SHOP = "0";
    public static String DELIVERY_OPTION_IN_ATTICA = "1";
    public static String DELIVERY_OPTION_OUT_ATTICA = "2";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {

        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment returns the view and the container is not
        // attached here.
        view = inflater.inflate(R.layout.checkout_basic_layout, container, false);

        // Get reference to views
        ManageViews();
        // Fills from the shared order right after binding; onResume calls FillViews again, so on
        // first display the views are filled twice.
        FillViews();

        return view;
    }

    @Override public void onResume()
    {
        super.onResume();
        // Refilling on resume picks up any changes made to the shared order while this step was
        // not showing.
        FillViews();

        //* Garbage collect
        try
        {
            // System.gc is only a request to the runtime; the empty catch means nothing here can
            // stop the lifecycle call.
            System.gc();
        }
        catch (Exception nullEx)
        {
        }
    }

    @Override public void onPause()
    {
        //* Garbage collect
        try
        {
            System.gc();
        }
        catch (Exception nullEx)
        {
        }

        super.onPause();

        // Copies the current form state into the shared order when the step is left, so typed
        // values survive until FillViews restores them.
        getSelectedOptions();
    }

    @Override public void onDestroy()
    {
        //* Garbage collect
        try
        {
            System.gc();
        }
        catch (Exception nullEx)
        {
        }

        super.onDestroy();
    }

    /**
     * Rebuilds every spinner from the current GlobalStorage lists and refills the fields, for use
     * after those lists or the order change.
     */
    public void UpdatePage()
    {
        ManageViews();
        FillViews();
    }

    private void ManageViews()
    {
        try
        {
            spDelivery = (ExtendedSpinner) view.findViewById(R.id.spDelivery);
            spParastatiko = (ExtendedSpinner) view.findViewById(R.id.spParastatiko);
            spPayment = (ExtendedSpinner) view.findViewById(R.id.spPayment);
            spPaymentBank = (ExtendedSpinner) view.findViewById(R.id.accountscreen_bank_spinner);
            wrapperBank = (LinearLayout) view.findViewById(R.id.checkoutbasic_bank_form);
            wrapperDelivery = (LinearLayout) view.findViewById(R.id.checkoutbasic_delivery_container);
            wrapperInvoice = (LinearLayout) view.findViewById(R.id.checkoutbasic_invoice_container);
            wrapperPersonal = (LinearLayout) view.findViewById(R.id.checkout_basic_personal_container);

            etFirstName = (EditText) view.findViewById(R.id.accountscreen_firstname);
            etLastName = (EditText) view.findViewById(R.id.accountscreen_lastname);
            etEmail = (EditText) view.findViewById(R.id.accountscreen_email);
            etPhone = (EditText) view.findViewById(R.id.accountscreen_phone);

            etAddress = (EditText) view.findViewById(R.id.accountaddress_address);
            etAddressNo = (EditText) view.findViewById(R.id.accountaddress_addressno);
            etCity = (EditText) view.findViewById(R.id.accountaddress_city);
            etTK = (EditText) view.findViewById(R.id.accountaddress_tk);
            etComment = (EditText) view.findViewById(R.id.accountaddress_comment);

            etCompany = (EditText) view.findViewById(R.id.accountinvoice_company);
            etProfession = (EditText) view.findViewById(R.id.accountinvoice_profession);
            etInvoiceAddress = (EditText) view.findViewById(R.id.accountinvoice_address);
            etAFM = (EditText) view.findViewById(R.id.accountinvoice_afm);
            etDoy = (EditText) view.findViewById(R.id.accountinvoice_doy);
            etInvoicePhone = (EditText) view.findViewById(R.id.accountinvoice_phone);

            // Precondition: Checkout.orderAccountData must be non-null here, otherwise control
            // jumps to the outer catch and none of the spinners below get initialized.
            wrapperPersonal.setVisibility(Checkout.orderAccountData.isQuickOrder ? LinearLayout.VISIBLE : LinearLayout.GONE);
            // The inner try absorbs a null deliveryOption, which just leaves the delivery
            // container at its layout default.
            try {wrapperDelivery.setVisibility(Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.deliveryOption.isDelivery ? LinearLayout.VISIBLE : LinearLayout.GONE);} catch (Exception ex) {}
            try {wrapperInvoice.setVisibility(Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice ? LinearLayout.VISIBLE : LinearLayout.GONE);} catch (Exception ex) {}

            //* Set up payment options
            {
                int i;
                ExtendedSpinnerContent contentItem;

                // Create ExtendedSpinner data
                ArrayList<ExtendedSpinnerContent> spinnerOptions = new ArrayList<ExtendedSpinnerContent>();
                // Spinner entry i is built from list entry i, which is why SelectedPosition can
                // later be passed straight to PaymentOptions.get.
                for (i = 0; i < GlobalStorage.PaymentOptions.size(); i++)
                {
                    contentItem = new ExtendedSpinnerContent();

                    contentItem.Text = GlobalStorage.PaymentOptions.get(i).text;
                    contentItem.Tag = GlobalStorage.PaymentOptions.get(i).value;

                    spinnerOptions.add(contentItem);
                }
    
                // Init ExtendedSpinner
                spPayment.Initialize(getActivity(), this, "", spinnerOptions, false);
                
                // Create ExtendedSpinner data
                spinnerOptions = new ArrayList<ExtendedSpinnerContent>();
                for (i = 0; i < GlobalStorage.PaymentBanks.size(); i++)
                {
                    contentItem = new ExtendedSpinnerContent();

                    contentItem.Text = GlobalStorage.PaymentBanks.get(i).text;
                    contentItem.Tag = GlobalStorage.PaymentBanks.get(i).value;

                    spinnerOptions.add(contentItem);
                }
    
                // Init ExtendedSpinner
                spPaymentBank.Initialize(getActivity(), this, "", spinnerOptions, false);
                
                // The invoice-type spinner is filled from a string array resource; position 1
                // means invoice and position 0 means no invoice, throughout this class.
                spParastatiko.Initialize(getActivity(), this, getString(R.string.checkout_step_basic_paras_label), R.array.parastatiko_type, false);
            }

            //* Set up delivery options
            {
                int i;
                ExtendedSpinnerContent contentItem;

                // Create ExtendedSpinner data
                ArrayList<ExtendedSpinnerContent> spinnerOptions = new ArrayList<ExtendedSpinnerContent>();
                for (i = 0; i < GlobalStorage.DeliveryOptions.size(); i++)
                {
                    contentItem = new ExtendedSpinnerContent();
                    
                    // Delivery entries also carry isDelivery, the option index and the numeric
                    // value in the generic slots of ExtendedSpinnerContent.
                    DeliveryOption currentOption = GlobalStorage.DeliveryOptions.get(i);

                    contentItem.Text = currentOption.text;
                    contentItem.booleanValue1 = currentOption.isDelivery;
                    contentItem.intValue1 = currentOption.index;
                    // Integer.valueOf throws on a non-numeric value; for example "1" becomes 1,
                    // but a value like "x" would jump to the outer catch and skip the text sizing
                    // below.
                    contentItem.intValue2 = Integer.valueOf(currentOption.value);

                    spinnerOptions.add(contentItem);
                }

                // Init ExtendedSpinner
                spDelivery.Initialize(getActivity(), this, "", spinnerOptions, false);
            }

            //* Set the text size
            nvkTextView tvBasicTitle = (nvkTextView) view.findViewById(R.id.tvBasicTitle);
            // Size is in raw pixels, scaled 1.4 times on tablets and truncated by the int cast;
            // for example TEXT_SIZE_SMALL 13 gives 18 on a tablet (18.2) and 13 on a phone.
            tvBasicTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            
            nvkTextView tvSelectPaymTitle = (nvkTextView) view.findViewById(R.id.tvSelectPaymTitle);
            tvSelectPaymTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            
            nvkTextView tvSelectDelivTitle = (nvkTextView) view.findViewById(R.id.tvSelectDelivTitle);
            tvSelectDelivTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            
            nvkTextView tvSelectParasTitle = (nvkTextView) view.findViewById(R.id.tvSelectParasTitle);
            tvSelectParasTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            
            // The spinners' own text views get the same scaled size so their labels match the
            // titles.
            spParastatiko.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            spPayment.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            spDelivery.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
            spPaymentBank.viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((nvkMetrics.isTablet ? 1.4 : 1.0) * nvkMetrics.TEXT_SIZE_SMALL));
        }
        catch (Exception ex)
        {
            nvkErrorHandler.PostError(ex);
        }
    }

    /**
     * Dispatches on view id, so the four spinners need distinct ids in the layout; each branch
     * writes the new choice into the shared order and updates the matching section.
     */
    public void ExtendedSpinner_SelectionChanged(ExtendedSpinner spinner)
    {
        if (spinner.getId() == spDelivery.getId())
        {
            if (Checkout.orderAccountData == null) {return;}

            // The delivery choice is taken from GlobalStorage by position, relying on the spinner
            // having been built in that list's order.
            Checkout.orderAccountData.deliveryOption = GlobalStorage.DeliveryOptions.get(spinner.SelectedPosition);
            
            // Here the address section is shown for any non-shop value, while ManageViews decides
            // the same visibility from the option's isDelivery flag.
            wrapperDelivery.setVisibility(Checkout.orderAccountData.isQuickOrder && !Checkout.orderAccountData.deliveryOption.value.equals(DELIVERY_OPTION_SHOP) ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        else if (spinner.getId() == spPayment.getId())
        {
            if (Checkout.orderAccountData == null) {return;}

            Checkout.orderAccountData.paymentOption = GlobalStorage.PaymentOptions.get(spinner.SelectedPosition);

            // Switching payment method clears the payment order ids and info, so details tied to
            // the previous method are not carried over.
            Checkout.orderAccountData.payment_order_id = "";
            Checkout.orderAccountData.payment_order_id_big = "";
            Checkout.orderAccountData.payment_info = "";
            
            // The bank form appears only when the chosen payment value equals PAYMENT_OPTION_BANK
            // ("2").
            wrapperBank.setVisibility(Checkout.orderAccountData.paymentOption.value.equals(PAYMENT_OPTION_BANK) ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
        else if (spinner.getId() == spParastatiko.getId())
        {
            if (Checkout.orderAccountData == null) {return;}

            // Position 1 of the invoice-type spinner sets the invoice flag; any other position
            // clears it.
            Checkout.orderAccountData.isInvoice = spinner.SelectedPosition == 1;
            
            wrapperInvoice.setVisibility(Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice ? LinearLayout.VISIBLE : LinearLayout.GONE);
        }
    }

    /**
     * Copies spinner selections and typed text into the shared order; it returns silently when
     * there is no order, and the outer catch drops any remaining steps on error.
     */
    public void getSelectedOptions()
    {
        try
        {
            if (Checkout.orderAccountData == null) {return;}

            // Personal is only available for quick order
            if (Checkout.orderAccountData.isQuickOrder)
            {
                // Personal fields are saved only on a quick order, matching the only case where
                // their section is visible.
                Checkout.orderAccountData.firstName = etFirstName.getText().toString();
                Checkout.orderAccountData.lastName = etLastName.getText().toString();
                Checkout.orderAccountData.email = etEmail.getText().toString();
                Checkout.orderAccountData.phone = etPhone.getText().toString();
            }
            
            Checkout.orderAccountData.isInvoice = spParastatiko.SelectedPosition == 1;

            // Cleared first so that a failed lookup below, such as an out-of-range position,
            // leaves the payment choice null instead of the old one.
            Checkout.orderAccountData.paymentOption = null;
            
            // Payment
            // Find selected payment option
            try {Checkout.orderAccountData.paymentOption = GlobalStorage.PaymentOptions.get(spPayment.SelectedPosition);} catch (Exception nullEx) {}
            // The bank is refreshed only when a payment option was found; otherwise paymentBank
            // keeps its previous value.
            if (Checkout.orderAccountData.paymentOption != null)
            {
                // Find selected bank option
                try {Checkout.orderAccountData.paymentBank = GlobalStorage.PaymentBanks.get(spPaymentBank.SelectedPosition);} catch (Exception nullEx) {Checkout.orderAccountData.paymentBank = null;}
            }

            // The address is saved only for a quick order with a delivery choice that is not shop
            // pickup; the deliveryOption null check must come before the value comparison.
            if (
                Checkout.orderAccountData.isQuickOrder && 
                Checkout.orderAccountData.deliveryOption != null && 
                !Checkout.orderAccountData.deliveryOption.value.equals(DELIVERY_OPTION_SHOP)
            )
            {
                //* Address
                Checkout.orderAccountData.addresses.get(0).address = etAddress.getText().toString();
                // All address fields go into the first entry of addresses; an empty list throws
                // here, and the outer catch then also skips the invoice block.
                Checkout.orderAccountData.addresses.get(0).addressno = etAddressNo.getText().toString();
                Checkout.orderAccountData.addresses.get(0).city = etCity.getText().toString();
                Checkout.orderAccountData.addresses.get(0).tk = etTK.getText().toString();
                Checkout.orderAccountData.addresses.get(0).comment = etComment.getText().toString();
            }

            if (Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice)
            {
                // Invoice details are written to the first entry of invoices, under the same
                // quick-order and invoice conditions that show the invoice section.
                Checkout.orderAccountData.invoices.get(0).company = etCompany.getText().toString();
                Checkout.orderAccountData.invoices.get(0).address = etInvoiceAddress.getText().toString();
                Checkout.orderAccountData.invoices.get(0).profession = etProfession.getText().toString();
                Checkout.orderAccountData.invoices.get(0).afm = etAFM.getText().toString();
                Checkout.orderAccountData.invoices.get(0).doy = etDoy.getText().toString();
                Checkout.orderAccountData.invoices.get(0).phone = etInvoicePhone.getText().toString();
            }

            
        }
        catch (Exception ex)
        {
            //* Something went wrong
        }
    }

    /**
     * Pushes the shared order into the views, or shows the selection prompts when no order exists
     * yet; it needs ManageViews to have bound the fields first.
     */
    public void FillViews()
    {
        try
        {
            if (Checkout.orderAccountData == null)
            {
                // Show the selection prompts
                spDelivery.setText(R.string.accountscreen_select_delivery_option);
                spPayment.setText(R.string.accountscreen_select_payment_option);
                spPaymentBank.setText(R.string.accountscreen_select_payment_bank);

                return;
            }

            //* Fill the Delivery Option
            if (Checkout.orderAccountData.deliveryOption != null)
            {
                // Selects by the option's own index field, so that index must match the option's
                // position in the GlobalStorage list used to build the spinner.
                spDelivery.SetSelectedPosition(Checkout.orderAccountData.deliveryOption.index);
            }
            else
            {
                spDelivery.setText(R.string.accountscreen_select_delivery_option);
            }

            //* Fill the Payment Option
            if (Checkout.orderAccountData.paymentOption != null)
            {
                spPayment.SetSelectedPosition(Checkout.orderAccountData.paymentOption.index);
            }
            else
            {
                spPayment.setText(R.string.accountscreen_select_payment_option);
            }

            //* Fill the Payment Bank
            if (Checkout.orderAccountData.paymentBank != null)
            {
                spPaymentBank.SetSelectedPosition(Checkout.orderAccountData.paymentBank.index);
            }
            else
            {
                spPaymentBank.setText(R.string.accountscreen_select_payment_bank);
            }

            // Maps the invoice flag back to the resource spinner: true selects position 1 and
            // false selects position 0.
            spParastatiko.SetSelectedPosition(Checkout.orderAccountData.isInvoice ? 1 : 0);
            
            //* Personal Info
            if (Checkout.orderAccountData.isQuickOrder)
            {
                // Each field has its own try, so one missing value does not stop the remaining
                // fields from being filled.
                try {etFirstName.setText(Checkout.orderAccountData.firstName);} catch (Exception nullex) {}
                try {etLastName.setText(Checkout.orderAccountData.lastName);} catch (Exception nullex) {}
                try {etEmail.setText(Checkout.orderAccountData.email);} catch (Exception nullex) {}
                try {etPhone.setText(Checkout.orderAccountData.phone);} catch (Exception nullex) {}
            }

            //* Address
            if (Checkout.orderAccountData.deliveryOption != null && Checkout.orderAccountData.isQuickOrder && !Checkout.orderAccountData.deliveryOption.value.equals(DELIVERY_OPTION_SHOP))
            {
                try {etAddress.setText(Checkout.orderAccountData.addresses.get(0).address);} catch (Exception nullex) {}
                try {etAddressNo.setText(Checkout.orderAccountData.addresses.get(0).addressno);} catch (Exception nullex) {}
                try {etCity.setText(Checkout.orderAccountData.addresses.get(0).city);} catch (Exception nullex) {}
                try {etTK.setText(Checkout.orderAccountData.addresses.get(0).tk);} catch (Exception nullex) {}
                try {etComment.setText(Checkout.orderAccountData.addresses.get(0).comment);} catch (Exception nullex) {}
            }

            //* Invoice
            if (Checkout.orderAccountData.isQuickOrder && Checkout.orderAccountData.isInvoice)
            {
                try {etCompany.setText(Checkout.orderAccountData.invoices.get(0).company);} catch (Exception nullex) {}
                try {etProfession.setText(Checkout.orderAccountData.invoices.get(0).profession);} catch (Exception nullex) {}
                try {etInvoiceAddress.setText(Checkout.orderAccountData.invoices.get(0).address);} catch (Exception nullex) {}
                try {etAFM.setText(Checkout.orderAccountData.invoices.get(0).afm);} catch (Exception nullex) {}
                try {etDoy.setText(Checkout.orderAccountData.invoices.get(0).doy);} catch (Exception nullex) {}
                try {etInvoicePhone.setText(Checkout.orderAccountData.invoices.get(0).phone);} catch (Exception nullex) {}
            }
            
        }
        catch (Exception ex)
        {
            // Failures are passed to the shared error handler rather than thrown, so a partly
            // filled form is left as it is.
            nvkErrorHandler.PostError(ex);
        }
    }
}
