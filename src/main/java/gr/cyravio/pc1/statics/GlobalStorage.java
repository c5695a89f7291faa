/*
 * Holds shared millisecond durations, per-screen duration values built from them, and static lists
 * of checkout choices: delivery, payment, banks, credit types, card doses and areas. Each checkout
 * list has its own lookup that scans it in order and returns the first entry whose value equals
 * the argument. Every lookup returns null when the list is null, nothing matches, or the scan
 * throws.
 */
package gr.cyravio.pc1.statics;

import android.annotation.SuppressLint;

import gr.cyravio.pc1.structures.Area;
import gr.cyravio.pc1.structures.CardDose;
import gr.cyravio.pc1.structures.CreditType;
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.structures.PaymentBank;
import gr.cyravio.pc1.structures.PaymentOption;
import gr.cyravio.pc1.structures.PushCategoryObject;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class GlobalStorage {
	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	public static final long msec15mins = 15 * 60 * 1000;
	public static final long msec30mins = 30 * 60 * 1000;
	public static final long msecOneHour = 60 * 60 * 1000;
	public static final long msecTwoHours = 2 * msecOneHour;
	public static final long msecThreeHours = 3 * msecOneHour;
	public static final long msecFourHours = 4 * msecOneHour;
	public static final long msecFiveHours = 5 * msecOneHour;
	public static final long msecSixHours = 6 * msecOneHour;
	public static final long msecTwelveHours = 12 * msecOneHour;
	public static final long msecOneDay = 24 * msecOneHour;
	public static final long msecTwoDays = 2 * msecOneDay;
	/**
	 * A month is taken as 30 days: 30 * 86400000 = 2592000000 ms. This fits because msecOneDay is
	 * a long, so the product is computed in long.
	 */
	public static final long msecOneMonth = 30 * msecOneDay;

	/**
	 * Per-screen durations in milliseconds, e.g. the main screen uses 15 minutes and points use
	 * two days.
	 */
	public static final long lastModified_MainScreen = msec15mins;
	public static final long lastModified_Points = msecTwoDays;
	public static final long lastModified_CrazyScreen = msecOneHour;
	public static final long lastModified_ShowcaseScreen = msecOneHour;
	public static final long lastModified_WizardScreen = msecOneDay;
	public static final long lastModified_DetailedItemXScreen = msecOneHour;
	public static final long lastModified_SubcategoryScreen = msecOneDay;
	public static final long lastModified_ItemsListScreen = msecOneHour;
	public static final long lastModified_NewsLetterScreen = msecOneHour;


	//////////////////////////////////////////////
	public static ArrayList<DeliveryOption> DeliveryOptions = null;
	/**
	 * Stays null until assigned elsewhere. The lookups below return null for a null list instead
	 * of throwing.
	 */
	public static ArrayList<PaymentOption> PaymentOptions = null;
	public static ArrayList<PaymentBank> PaymentBanks = null;
	public static ArrayList<CreditType> CreditTypes = null;
	public static ArrayList<CardDose> CardDoses = null;
	public static ArrayList<Area> Areas = null;
	/**
	 * Unlike the lists above, this starts as an empty list, so callers can iterate it before
	 * anything is loaded.
	 */
	public static ArrayList<PushCategoryObject> pushCategories = new ArrayList<PushCategoryObject>();

	/**
	 * A null argument matches nothing and returns null. An entry whose value is null throws, which
	 * is caught and returns null, even if a later entry would match.
	 */
	public static DeliveryOption getDeliveryOptionByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.DeliveryOptions.size(); i++) {
				if (GlobalStorage.DeliveryOptions.get(i).value.equals(value))
					return GlobalStorage.DeliveryOptions.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static PaymentOption getPaymentOptionByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.PaymentOptions.size(); i++) {
				if (GlobalStorage.PaymentOptions.get(i).value.equals(value))
					return GlobalStorage.PaymentOptions.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static PaymentBank getPaymentBankByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.PaymentBanks.size(); i++) {
				if (GlobalStorage.PaymentBanks.get(i).value.equals(value))
					return GlobalStorage.PaymentBanks.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static CreditType getCreditTypeByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.CreditTypes.size(); i++) {
				if (GlobalStorage.CreditTypes.get(i).value.equals(value))
					return GlobalStorage.CreditTypes.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Returns a single CardDose, the first whose value matches, like the other lookups.
	 */
	public static CardDose getCardDosesByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.CardDoses.size(); i++) {
				if (GlobalStorage.CardDoses.get(i).value.equals(value))
					return GlobalStorage.CardDoses.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static Area getAreaByValue(String value) {
		try {
			for (int i = 0; i < GlobalStorage.Areas.size(); i++) {
				if (GlobalStorage.Areas.get(i).value.equals(value))
					return GlobalStorage.Areas.get(i);
			}
		} catch (Exception ex) {
		}
		return null;
	}
}
