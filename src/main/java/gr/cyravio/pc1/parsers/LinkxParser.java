/*
 * Parses an XML document rooted at "items" into a ListItems collection using Android SAX element
 * listeners, and also captures a page title and a filter flag. returnListItems records the source
 * file and then calls parse, which wires one listener per element before running Xml.parse. Each
 * "item" start creates a fresh ListItem, the end-text listeners of its child elements fill that
 * object's fields, and the item's end appends it to listItems. The stored file is read only when
 * parsing fails, so its raw XML can be posted with the error.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkxParser {

	/**
	 * Item currently being filled; replaced at every "item" start, so after parsing it holds the
	 * last item seen.
	 */
	private ListItem listItem;
	/**
	 * Created once per instance and never cleared by parse, so calling the parser twice on one
	 * instance appends to the same collection.
	 */
	private ListItems listItems = new ListItems();

	public String pageTitle = "";
	/**
	 * Stays false unless a "typeid" element whose text is "1" appears.
	 */
	public boolean hasFilters = false;
	/**
	 * Used only on a SAXException, to attach the raw XML content to the posted error.
	 */
	private File XMLFile;

	/**
	 * XMLFile is assigned before parsing so the error path can read it; the collection is returned
	 * even if parse failed, holding whatever items completed before the failure.
	 */
	public ListItems returnListItems(InputStream s, File f) {

		XMLFile = f;

		parse(s);
		return listItems;
	}

	/**
	 * Returns the last item started, or null when parsing throws; with no "item" elements and no
	 * prior call it returns null.
	 */
	public ListItem parse(InputStream s) {

		// This is the root element, you need to match the root of the xml
		RootElement root = new RootElement("items");

		// This grabs the first layer
		Element listTypeId = root.getChild("typeid");
		Element listPageTitle = root.getChild("pagetitle");

		// Item fields are matched only as direct children of "item", one level below the root.
		Element listItemElement = root.getChild("item");
		Element listItemId = listItemElement.getChild("id");
		Element listItemTitle = listItemElement.getChild("title");
		Element listItemDeveloper = listItemElement.getChild("developer");
		Element listItemSubCat2 = listItemElement.getChild("subcat2");
		Element listItemPrice = listItemElement.getChild("price");
		Element listItemPriceOld = listItemElement.getChild("price_old");
		Element listItemImage = listItemElement.getChild("image");
		Element listItemNormalImage = listItemElement.getChild("image_normal");
		Element listItemImageDate = listItemElement.getChild("imagedate");
		Element listItemCategory = listItemElement.getChild("category");
		Element itemRatingImage = listItemElement.getChild("rating_image");
		Element itemIsSupercode = listItemElement.getChild("is_supercode");
		Element itemSubcode = listItemElement.getChild("subcode");
		Element itemSuperCodeList = listItemElement.getChild("supercode_list");
		Element itemAvailability = listItemElement.getChild("avail");

		// Each "item" element starts a new ListItem, which is added to the
		// list when the element ends
		listItemElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				listItem = new ListItem();
			}
		});

		listItemElement.setEndElementListener(new EndElementListener() {
			public void end() {
				listItems.add(listItem);
			}
		});

		listItemId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.id = body;
			}
		});

		listPageTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				pageTitle = body;
			}
		});

		listTypeId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// NullToEmpty keeps a null body from throwing; for example "1" gives true, while
				// "0" or empty text gives false.
				hasFilters = nvkStrings.NullToEmpty(body).equals("1");
			}
		});

		listItemTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.title = body;
			}
		});

		listItemDeveloper.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.developer = body;
			}
		});

		listItemSubCat2.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.subCat2 = body;
			}
		});

		listItemPrice.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.price = body;
			}
		});

		listItemPriceOld.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.priceOld = body;
			}
		});

		listItemImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.image = (Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "" : "http://www.store.example/")
						+ body;
			}
		});

		listItemNormalImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.normalImage = body;
			}
		});

		listItemImageDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.imageDate = body;
			}
		});

		listItemCategory.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.category = body;
			}
		});

		itemRatingImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.RatingImage = body;
			}
		});

		itemIsSupercode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Only the exact text "1" marks the item as a supercode; any other text gives
				// false.
				listItem.isSupercode = body.equals("1");
			}
		});

		itemAvailability.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.availability = body;
			}
		});

		itemSubcode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.subcode = body;
			}
		});

		itemSuperCodeList.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				listItem.supercodeList = body;
			}
		});
		// Stays empty if reading the file fails, which suppresses the error post below.
		String xmldata = "";

		try {
			Xml.parse(s, Xml.Encoding.UTF_8, root.getContentHandler());

			return listItem;
		} catch (SAXException e) {
			// On malformed XML, reads the stored file's contents; any read failure is swallowed.
			try {
				xmldata = nvkLocalFiles.ReadFileContents(XMLFile);
			} catch (Exception ex) {
			}

			// The error is posted only when some file content was actually read.
			if (xmldata.length() > 0) {
				nvkErrorHandler.PostError(e, xmldata);
			}
		} catch (Exception e) {
			// Non-SAX failures, such as stream errors, are only printed, not posted.
			nvkErrorHandler.PrintError(e);
		}

		// Reached only after an exception; items added to listItems before the failure remain
		// there.
		return null;
	}
}
