/*
 * Names the files the app writes and reads. XML_ and IMAGE_ entries are cache file names; most
 * carry the "pc1_" prefix, and "###" marks where an id or key is filled in. SP_ entries name
 * SharedPreferences files.
 */
package gr.cyravio.pc1.statics;

public class Files {
	public static final String FILES_PREFIX ="pc1_";
	public static final String NOTIFICATION_IMAGE =Files.FILES_PREFIX+"notification_image";
	public static final String XML_MAINSCREEN_CONTENTS ="mainscreen.xml";
	
	public static final String XML_LINKS_LIST =Files.FILES_PREFIX+"linksx###.xml"; // ### = CategoryId
	public static final String XML_LIST_FILTERS =Files.FILES_PREFIX+"filtersx###.xml"; // ### = CategoryId
	public static final String XML_ITEMS_LIST =Files.FILES_PREFIX+"listx###.xml"; // ### = SubCategoryId
	public static final String XML_ITEMS_LIST_FILTER =Files.FILES_PREFIX+"filter-listx###.xml"; // ### = Filter values Key
	public static final String XML_ITEM_DETAILS =Files.FILES_PREFIX+"item_details###.xml"; // ### = ItemId
	public static final String XML_SPECIFIC_ORDER =Files.FILES_PREFIX+"order###.xml";
	
	public static final String XML_SUBCATEGORY =Files.FILES_PREFIX+"subcat###.xml"; // ### = MainCategoryId
	public static final String XML_CRAZY_SUNDAYS =Files.FILES_PREFIX+"crazy.xml";
	public static final String XML_SPECIALS =Files.FILES_PREFIX+"specials.xml";
	public static final String XML_WIZARDS =Files.FILES_PREFIX+"wizards.xml";
	public static final String XML_WIZARD_DATA =Files.FILES_PREFIX+"wizarddata.xml";
	/**
	 * Despite the XML_ prefix, this file has a .kml extension.
	 */
	public static final String XML_POINTS =Files.FILES_PREFIX+"points.kml";
	public static final String XML_WISHLIST =Files.FILES_PREFIX+"wishlist.xml";
	
	public static final String XML_NEWSLETTER =Files.FILES_PREFIX+"newsletter.xml";
	
	/**
	 * SharedPreferences file names: GCMIntentService reads "extra_post_params" from SP_SETTINGS
	 * and the notification_<category> flags from SP_PREFERENCES.
	 */
	public static final String SP_ACCOUNT_DATA ="accountdata";
	public static final String SP_PREFERENCES ="preferences_data";
	public static final String SP_RATING ="rating";
	public static final String SP_SETTINGS ="settings";
	public static final String SP_QRECENT_SEARCHES ="qrecent_searches_data";
	public static final String SP_HISTORY ="history";
	
	public static final String IMAGE_SPLASH="splash_image.png";
}
