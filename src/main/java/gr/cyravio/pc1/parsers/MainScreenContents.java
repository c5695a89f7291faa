/*
 * Parses a main-screen XML feed in one SAX pass. Categories, banners, scroll items, push
 * categories and a few scalar settings are kept on the instance. Option lists go into
 * GlobalStorage, and logo values go into the "settings" shared preferences. parse first blanks the
 * logo preferences and replaces the six GlobalStorage lists, then attaches android.sax listeners
 * to element paths under a "categories" root, and only then reads the stream. Each repeated
 * element uses the same pattern: a start listener creates a fresh object in a private cursor
 * field, child text listeners fill it, and an end listener appends it.
 */
package gr.cyravio.pc1.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.structures.Area;
import gr.cyravio.pc1.structures.CardDose;
import gr.cyravio.pc1.structures.Category;
import gr.cyravio.pc1.structures.CreditType;
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.structures.MainScreenBanner;
import gr.cyravio.pc1.structures.MainScreenScrollItem;
import gr.cyravio.pc1.structures.PaymentBank;
import gr.cyravio.pc1.structures.PaymentOption;
import gr.cyravio.pc1.structures.PushCategoryObject;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MainScreenContents extends DefaultHandler {
	/**
	 * One entry per <category>. Only construction creates this list, so calling parse twice on the
	 * same instance appends to what the first call collected.
	 */
	public ArrayList<Category> categories = new ArrayList<Category>();
	public ArrayList<MainScreenBanner> banners = new ArrayList<MainScreenBanner>();
	public ArrayList<MainScreenScrollItem> horizontalScrollItems = new ArrayList<MainScreenScrollItem>();

	public ArrayList<PushCategoryObject> pushCategories = new ArrayList<PushCategoryObject>();

	/**
	 * Stays "" when the feed has no <servermessage>. If the element repeats, the last one wins,
	 * like the other scalar fields below.
	 */
	public String serverMessage = "";
	/**
	 * True only when the element text is exactly "1". Values such as "true" or " 1" leave it
	 * false.
	 */
	public boolean requireUpdate = false;

	public String splashUrl = "";

	public String splashId = "";
	public String newsletterId = "";

	public String webOverlayUrl = "";

	/**
	 * The cursor fields below hold the object being built between its start and end callbacks.
	 * Sibling elements of one kind are built one after another, so a single field per kind is
	 * enough.
	 */
	private Category category;

	private PushCategoryObject pushCategory;
	private MainScreenBanner bannerItem;
	private MainScreenScrollItem newItem;
	private DeliveryOption deliveryOption;
	private PaymentOption paymentOption;
	private PaymentBank paymentBank;
	private CreditType creditType;
	private Area area;
	private CardDose cardDose;

	public MainScreenContents() {
	}

	/**
	 * Wires all listeners, then parses. Returns this when the whole document was read, or null on
	 * any exception. Lists already filled before a failure keep their partial contents.
	 */
	public MainScreenContents parse(InputStream stream) {
		// Blanking the three logo keys first means a feed without logo elements leaves "" rather
		// than values from an earlier parse. commit writes synchronously before parsing starts.
		nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_url", "").commit();
		nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_url_vertical", "").commit();
		nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_color", "").commit();
		// Fresh GlobalStorage lists make option indexes start at 0. Because they are replaced
		// before parsing, a failed parse leaves them holding only the options read up to the
		// failure.
		GlobalStorage.DeliveryOptions = new ArrayList<DeliveryOption>();
		GlobalStorage.PaymentOptions = new ArrayList<PaymentOption>();
		GlobalStorage.PaymentBanks = new ArrayList<PaymentBank>();
		GlobalStorage.CreditTypes = new ArrayList<CreditType>();
		GlobalStorage.Areas = new ArrayList<Area>();
		GlobalStorage.CardDoses = new ArrayList<CardDose>();

		/** Handling XML */
		RootElement root = new RootElement("categories");
		// android.sax paths are exact parent-child chains. For example, <cat> is matched only
		// directly inside <category>, which must be directly inside the <categories> root; deeper
		// or misplaced elements are ignored.
		Element categoryElement = root.getChild("category");
		Element categorySubCats = categoryElement.getChild("subcats");
		Element categoryCat = categoryElement.getChild("cat");
		Element categoryIcon = categoryElement.getChild("icon");
		Element categoryCatName = categoryElement.getChild("catname");
		Element categorySubtitle = categoryElement.getChild("subtitle");
		Element categoryImage = categoryElement.getChild("image");
		Element categoryImageDate = categoryElement.getChild("imagedate");

		Element logoUrlElement = root.getChild("logo_url");
		Element logoUrlVerticalElement = root.getChild("logo_url_vertical");
		Element logoBgColorElement = root.getChild("logo_color");

		// Each option container is required only as the parent path: a <delivery_option> outside
		// <delivery_options> gets no listener.
		Element optionDeliveryOptions = root.getChild("delivery_options");
		Element optionDeliveryOption = optionDeliveryOptions.getChild("delivery_option");

		Element optionPaymentOptions = root.getChild("payment_options");
		Element optionPaymentOption = optionPaymentOptions.getChild("payment_option");

		Element optionPaymentBanks = root.getChild("payment_banks");
		Element optionPaymentBank = optionPaymentBanks.getChild("payment_bank");

		Element optionCreditTypes = root.getChild("credit_types");
		Element optionCreditType = optionCreditTypes.getChild("credit_type");

		Element optionAreas = root.getChild("areas");
		Element optionArea = optionAreas.getChild("area");

		Element optionCardDoses = root.getChild("card_doses");
		Element optionCardDose = optionCardDoses.getChild("card_dose");

		// Items under <menubars> feed horizontalScrollItems, not a separate menu list.
		Element elmMenuBars = root.getChild("menubars");
		Element elmItem = elmMenuBars.getChild("item");
		Element elmTitle = elmItem.getChild("title");
		Element elmImageUrl = elmItem.getChild("simgurl");
		Element elmLanscapeImageUrl = elmItem.getChild("bimgurl");
		Element elmLinkUrl = elmItem.getChild("item_link");
		Element elmExternalBrowser = elmItem.getChild("browser");
		Element elmBar = elmItem.getChild("bar");

		Element elmBanners = root.getChild("banners");
		Element elmBannersItem = elmBanners.getChild("banner_item");
		Element elmBannersItemLink = elmBannersItem.getChild("banner_link");
		Element elmBannersItemImage = elmBannersItem.getChild("banner_image");
		Element elmBannersItemTitle = elmBannersItem.getChild("banner_title");

		Element elmPushCategories = root.getChild("push_categories");
		Element elmPushCategory = elmPushCategories.getChild("push_category");
		Element elmPushCategoryId = elmPushCategory.getChild("push_id");
		Element elmPushCategoryTitle = elmPushCategory.getChild("push_title");

		Element elmServerMessage = root.getChild("servermessage");
		Element elmRequireUpdate = root.getChild("requireupdate");

		Element elmSplashUrl = root.getChild("splash_url");

		Element elmSplashUpdate = root.getChild("splash_id");

		Element elmNewsletterId = root.getChild("newsletter_id");

		Element elmWebOver = root.getChild("webover");

		// Child text listeners dereference category. This relies on the <category> start listener
		// having fired first, which holds because these elements are its children.
		categoryImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.subCatImg = body;
			}
		});
		categoryImageDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.subCatImgDate = body;
			}
		});
		// A new Category per element keeps fields from a previous category from carrying over when
		// a child element is absent.
		categoryElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				category = new Category();
			}
		});
		// Added at the end tag, after every child text listener has filled it.
		categoryElement.setEndElementListener(new EndElementListener() {
			public void end() {
				categories.add(category);
			}
		});

		categorySubCats.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.subcats = body;
			}
		});
		categoryCat.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.cat = body;
			}
		});
		categoryIcon.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.icon = body;
			}
		});
		categoryCatName.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.catName = body;
			}
		});
		categorySubtitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.subtitle = body;
			}
		});

		// Logo
		logoUrlElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_url", body).commit();
			}
		});

		logoUrlVerticalElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_url_vertical", body).commit();
			}
		});

		logoBgColorElement.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nvkActivities.currentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("logo_color", body).commit();
			}
		});

		// Horizontal scroller
		elmItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				newItem = new MainScreenScrollItem();
			}
		});
		elmItem.setEndElementListener(new EndElementListener() {
			public void end() {
				horizontalScrollItems.add(newItem);
			}
		});

		elmTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newItem.Title = body;
			}
		});
		elmImageUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newItem.ImageUrl = body;
			}
		});
		elmLanscapeImageUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newItem.LandscapeImageURL = body;
			}
		});
		elmLinkUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newItem.LinkUrl = body;
			}
		});
		elmExternalBrowser.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Only the exact text "1" opens in an external browser; anything else, including
				// "", gives false.
				newItem.ExternalBrowser = body.equals("1");
			}
		});
		elmBar.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Empty or non-numeric <bar> text makes parseInt throw. That stops the whole
				// parse, and parse then returns null.
				newItem.Bar = Integer.parseInt(body);
			}
		});

		// Banners follow the same cycle, with bannerItem as the cursor.
		elmBannersItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				bannerItem = new MainScreenBanner();
			}
		});

		elmBannersItem.setEndElementListener(new EndElementListener() {
			public void end() {
				banners.add(bannerItem);
			}
		});

		elmBannersItemTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bannerItem.title = body;
			}
		});

		elmBannersItemLink.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bannerItem.link = body;
			}
		});

		elmBannersItemImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				bannerItem.image = body;
			}
		});

		optionDeliveryOption.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				deliveryOption = new DeliveryOption();
				// A missing "delivery" attribute makes getValue return null, which leaves
				// isDelivery false.
				deliveryOption.isDelivery = "1".equals(attributes.getValue("delivery"));
				// A missing value attribute becomes "", which the end listener treats as "skip
				// this option".
				deliveryOption.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
				// A missing or malformed cost is swallowed, so cost keeps whatever DeliveryOption
				// initialises it to. The option is still kept if it has a value.
				try {
					deliveryOption.cost = Float.parseFloat(nvkStrings.NullToEmpty(attributes.getValue("cost")));
				} catch (Exception e) {
				}
			}
		});

		// The option is kept only when value is non-empty. Its index is its position in the list:
		// the third accepted option gets 2, and skipped options use up no index.
		optionDeliveryOption.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (deliveryOption != null && !deliveryOption.value.equals("")) {
					deliveryOption.text = body;
					deliveryOption.index = GlobalStorage.DeliveryOptions.size();
					GlobalStorage.DeliveryOptions.add(deliveryOption);
				}
			}
		});

		// Payment options, banks, credit types, areas and card doses follow the same
		// value-then-text pattern as delivery options, each with its own GlobalStorage list.
		optionPaymentOption.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				paymentOption = new PaymentOption();
				paymentOption.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
			}
		});

		optionPaymentOption.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (paymentOption != null && !paymentOption.value.equals("")) {
					paymentOption.text = body;
					paymentOption.index = GlobalStorage.PaymentOptions.size();
					GlobalStorage.PaymentOptions.add(paymentOption);
				}
			}
		});

		optionPaymentBank.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				paymentBank = new PaymentBank();
				paymentBank.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
			}
		});

		optionPaymentBank.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (paymentBank != null && !paymentBank.value.equals("")) {
					paymentBank.text = body;
					paymentBank.index = GlobalStorage.PaymentBanks.size();
					GlobalStorage.PaymentBanks.add(paymentBank);
				}
			}
		});

		optionCreditType.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				creditType = new CreditType();
				creditType.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
			}
		});

		optionCreditType.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (creditType != null && !creditType.value.equals("")) {
					creditType.text = body;
					creditType.index = GlobalStorage.CreditTypes.size();
					GlobalStorage.CreditTypes.add(creditType);
				}
			}
		});

		optionArea.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				area = new Area();
				area.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
				// Mapping "-1" to "" makes the end listener drop this area, so such an entry never
				// reaches GlobalStorage.Areas.
				if (area.value.equals("-1")) {
					area.value = "";
				}
			}
		});

		// Same acceptance rule as the other options: areas with value "" or "-1" are not added and
		// take no index.
		optionArea.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (area != null && !area.value.equals("")) {
					area.text = body;
					area.index = GlobalStorage.Areas.size();
					GlobalStorage.Areas.add(area);
				}
			}
		});

		optionCardDose.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				cardDose = new CardDose();
				cardDose.value = nvkStrings.NullToEmpty(attributes.getValue("value"));
			}
		});

		optionCardDose.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				if (cardDose != null && !cardDose.value.equals("")) {
					cardDose.text = body;
					cardDose.index = GlobalStorage.CardDoses.size();
					GlobalStorage.CardDoses.add(cardDose);
				}
			}
		});

		/** Push Categories */
		elmPushCategory.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				pushCategory = new PushCategoryObject();
			}
		});
		elmPushCategory.setEndElementListener(new EndElementListener() {
			public void end() {
				pushCategories.add(pushCategory);
			}
		});
		elmPushCategoryId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				pushCategory.Id = body;
			}
		});
		elmPushCategoryTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				pushCategory.Title = body;
			}
		});
		/** End Push Categories */

		elmServerMessage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				serverMessage = body;
			}
		});

		elmRequireUpdate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				requireUpdate = body.equals("1");
			}
		});

		// The splash, newsletter and web overlay strings are stored as given; "" is kept when an
		// element is absent.
		elmSplashUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				splashUrl = body;
			}
		});

		elmSplashUpdate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				splashId = body;
			}
		});

		elmNewsletterId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newsletterId = body;
			}
		});

		elmWebOver.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				webOverlayUrl = body;
			}
		});
		/** End Handle XML */

		String xmldata = "";
		try {
			// The stream is decoded as UTF-8. The listeners above run during this call, so every
			// field and list is filled by the time it returns.
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
			return this;
		} catch (SAXException ex) {
			try {
				xmldata = nvkLocalFiles.ReadFileContents(new File(nvkLocalFiles.FilesDirectory + "mainscreen.xml"));
			} catch (Exception e) {
			}

			// Posts only when the file had content. An empty or unreadable file means the parse
			// error goes unreported.
			if (xmldata.length() > 0) {
				nvkErrorHandler.PostError(ex, xmldata);
			}
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}
		// Reached only after an exception. Callers must check for null before reading the lists or
		// fields.
		return null;
	}
}
