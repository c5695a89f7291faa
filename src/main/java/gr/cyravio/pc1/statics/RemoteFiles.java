/*
 * Holds the remote addresses the app calls as compile-time string constants. Each in-house page is
 * built by joining a protocol, the site root, an optional "/android" mobile path and a page name.
 * Because nearly every page derives from BASE_URL or SECURE_URL, changing those two roots moves
 * all dependent pages at once. The third-party links further down are absolute strings and do not
 * follow the roots.
 */
package gr.cyravio.pc1.statics;

public class RemoteFiles {
	public static final boolean TestServer					        = false;
	public static final String BASE_PROTOCOL						= "http://";
	public static final String SECURE_PROTOCOL						= "https://";	
	/**
	 * Root for every BASE_* constant below. It is built from SECURE_PROTOCOL, so pages under
	 * BASE_MOBILE are also requested over https.
	 */
	public static final String BASE_URL						        = SECURE_PROTOCOL+"www.shop.example";
	public static final String BASE_AND_URL_IMAGES					= BASE_URL + "/images";
	/**
	 * Builds on the images path and ends in a file name containing a literal ### token, so the
	 * value is a pattern rather than one fixed image address.
	 */
	public static final String BASE_AND_URL_NOTIFICATION_IMAGES		= BASE_AND_URL_IMAGES + "/push_message_###.png";
	/**
	 * Prefix for most page endpoints. Catalogue, search, list and content pages hang off this
	 * mobile path.
	 */
	public static final String BASE_MOBILE					        = BASE_URL + "/android";
	public static final String SECURE_URL					        = SECURE_PROTOCOL+"www.shop.example";
	/**
	 * Prefix for the account, wishlist, login and checkout pages. With the current values it
	 * resolves to the same host and protocol as BASE_MOBILE, so the split matters only if the two
	 * roots are made to differ.
	 */
	public static final String SECURE_MOBILE		 				= SECURE_URL + "/android";
	
	public static final String PAGE_VERSION_NEWS		 			= BASE_MOBILE + "/app_version_news.php";
	/**
	 * SlidingDrawerMain.onResume downloads this page into the local mainscreen.xml cache before
	 * parsing the category list.
	 */
	public static final String PAGE_CATEGORIES			            = BASE_MOBILE + "/catsx.php"; 
	public static final String PAGE_CONTACT			                = BASE_MOBILE + "/company"; 
	public static final String PAGE_ERRORS	 			            = BASE_MOBILE + "/errors.php";
	public static final String PAGE_LIST_FILTERS                    = BASE_MOBILE + "/filtersx.php";
	public static final String PAGE_SEARCH					        = BASE_MOBILE + "/search.php"; 
	public static final String PAGE_WISHLIST				        = SECURE_MOBILE + "/wishlist.php";
	/**
	 * Uses the bare site root, not the mobile path, unlike PAGE_ITEM_DETAILS below.
	 */
	public static final String PAGE_DESKTOP_ITEM_DETAILS 			= BASE_URL + "/showitem.php";
	public static final String PAGE_ITEM_DETAILS 	                = BASE_MOBILE + "/itemx.php";
	public static final String PAGE_COMMENTS 		                = BASE_MOBILE + "/comments.php";
	public static final String PAGE_SEND_RATING	 	                = BASE_MOBILE + "/comments_add.php";
	public static final String PAGE_NEWSLETTER 		                = BASE_MOBILE + "/newsletter.php";
	public static final String PAGE_CRAZY_SUNDAYS 	                = BASE_MOBILE + "/crazysundays.php";
	public static final String PAGE_WIZARDS 		                = BASE_MOBILE + "/wizard.php";
	public static final String PAGE_ITEMS_LIST 		                = BASE_MOBILE + "/listx.php";
	/**
	 * SlidingDrawerMain appends "?cat=" and the tapped category code to this page. For example,
	 * code 200 gives PAGE_SUBCATEGORIES + "?cat=200".
	 */
	public static final String PAGE_SUBCATEGORIES                   = BASE_MOBILE + "/subcatsx.php";
	/**
	 * Sits under the secure root rather than the mobile path.
	 */
	public static final String PAGE_QUICK_SEARCH                    = SECURE_URL + "/qs/qs.php";
	public static final String PAGE_SPECIALS 		                = BASE_MOBILE + "/eshopspecials.php";
	public static final String PAGE_PROMO_ITEMS 	                = BASE_MOBILE + "/promocheckout.php";
	public static final String PAGE_CHECKOUT_WEBPAY 	            = BASE_MOBILE + "/checkout_webpay.php";
	public static final String PAGE_CHECKOUT_WEBPAY_INIT            = BASE_MOBILE + "/checkout_webpay_init.php";
	public static final String PAGE_BASKET_VALIDATE 	            = BASE_MOBILE + "/productsx.php";	
	public static final String PAGE_BASKET_CHECKOUT 	            = SECURE_MOBILE + "/checkout.php";
	public static final String PAGE_LOGIN 	  				        = SECURE_MOBILE + "/login.php";
	public static final String PAGE_LOGOUT 	  				        = SECURE_MOBILE + "/logout.php";
	public static final String PAGE_REGISTER 		                = SECURE_MOBILE + "/register.php";
	public static final String PAGE_USER_ACCOUNT_CHANGE 	        = SECURE_MOBILE + "/user_change.php";
	public static final String PAGE_ORDERS 	  				        = SECURE_MOBILE + "/orders.php";
	public static final String PAGE_ORDER_STATUS 	  				= BASE_MOBILE + "/status.php";
	public static final String PAGE_SHOWCASE 		                = BASE_MOBILE + "/linksx.php";
	public static final String PAGE_BANNERLIST                      = BASE_MOBILE + "/bannerlist.php";
    /**
     * Spelled out from BASE_URL plus "/android", so it resolves under the same prefix as
     * BASE_MOBILE and moves with BASE_URL.
     */
    public static final String PAGE_GCM                             = BASE_URL + "/android/mobile_notifications/notification_controller.php";
    public static final String PATH_GCM_IMAGES                      = BASE_MOBILE + "/mobile_notifications/get_notification_image.php";
    // ### THIRD PARTY LINKS ########################################################
    public static final String PAGE_THIRD_CONTACT                   = BASE_MOBILE + "/contact/index.html";
    public static final String PAGE_THIRD_TERMS                     = BASE_MOBILE + "/company/terms.html";
    /**
     * Absolute address with fixed coordinates and query text, independent of the site roots.
     */
    public static final String PAGE_THIRD_MAP_LINK                  = "https://www.google.com/maps?ll=0.0,0.0&z=16&t=m&hl=el&gl=GR&mapclient=embed&q=Example+Street+1";
    public static final String PAGE_THIRD_FACEBOOK_LINK             = "https://www.facebook.com/exampleshop";
    public static final String PAGE_THIRD_TWITTER_LINK              = "https://twitter.com/exampleshop";
    public static final String PAGE_THIRD_PINTEREST_LINK            = "";    
    /**
     * SlidingDrawerMain opens this store page from the forced-update dialog before it exits the
     * app.
     */
    public static final String PAGE_THIRD_GOOGLE_PLAY_LINK          = "https://play.google.com/store/apps/details?id=gr.cyravio.pc1";
    public static final String PAGE_THIRD_YOUTUBE_LINK              = "http://www.youtube.com/user/exampleshop";
    public static final String PAGE_THIRD_WORDPRESS_LINK            = "http://blog.shop.example/";
    /**
     * Share endpoints take their content from query parameters added by the caller. These
     * constants hold only the bare endpoint.
     */
    public static final String PAGE_THIRD_TWITTER_SHARE             = "https://twitter.com/intent/tweet";
    public static final String PAGE_THIRD_FACEBOOK_SHARE            = "http://www.facebook.com/share.php";
    /**
     * Points at the site root rather than the mobile path, even though it sits among the
     * third-party links.
     */
    public static final String PAGE_THANKYOU_SHARE_EMAIL            = BASE_URL + "/suggest.phtml";
    public static final String PAGE_THIRD_WIDGET_DATA               = BASE_MOBILE + "/widget.php";
}
