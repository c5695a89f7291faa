/*
 * Turns an XML document with an items root into one ItemX product record, using Android's SAX
 * element tree. parse declares the expected tag tree, attaches start, end and text listeners to
 * it, then streams the input through it. The listeners share state only through the fields item,
 * comboItem and itemAlso: start listeners create these objects and text listeners fill them, so
 * each field refers to the object whose tags are currently open. returnItem stores the source file
 * first, so that a SAXException can be reported together with the file's contents. Image paths
 * without an http scheme get a fixed site prefix.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemXParser
{
	/**
	 * The record being built. It is replaced at each item start tag, so if the document has
	 * several item elements only the last one survives. parse never clears it, so a reused parser
	 * given a document without an item element still holds the previous result.
	 */
	private ItemX item;
	/**
	 * The combo entry currently open. It is created through item, so it depends on the item start
	 * listener having already run.
	 */
	private ItemX.ComboItem comboItem;
	/**
	 * The related product currently open inside also. It is appended to item.AlsoItems when its
	 * alsoitem tag closes.
	 */
	private ItemX itemAlso;
	/**
	 * Source file whose contents are posted with a SAXException. Only returnItem sets it, so a
	 * direct call to parse reuses whatever value an earlier returnItem left, or null.
	 */
	private File XMLFile;
	
	public ItemXParser()
	{
	}
	
	public ItemX returnItem(InputStream input, File xmlFile)
	{
		this.XMLFile = xmlFile;
		// The return value of parse is ignored and the field is returned instead. After a failed
		// parse this hands back whatever partial item the listeners had built, not null.
		this.parse(input);		
		return item;
	}
	
	/**
	 * Every element must be declared and its listeners registered before Xml.parse runs, because
	 * the handler from root dispatches only to elements already in its tree. Registration order
	 * among the listeners does not matter.
	 */
	public ItemX parse(InputStream input) 
	{
		// establish the tags that we want to track
		RootElement root = new RootElement("items");		
		Element itemRoot = root.getChild("item");		
		Element itemId = itemRoot.getChild("id");		
		Element itemSuperCode = itemRoot.getChild("supercode");
		Element itemTitle = itemRoot.getChild("title");
		Element itemDeveloper = itemRoot.getChild("developer");
		Element itemCategory = itemRoot.getChild("category");
		Element itemSubcat2 = itemRoot.getChild("subcat2");
		Element itemPrice = itemRoot.getChild("price");
		Element itemPriceOld = itemRoot.getChild("price_old");
		Element itemWarrantyBanner = itemRoot.getChild("warranty_banner");
		Element itemDiscount = itemRoot.getChild("discount");
		
		Element itemComboWrap = itemRoot.getChild("combo");
		Element itemComboTitle = itemComboWrap.getChild("combo_title");
		Element itemComboItemsWrap = itemComboWrap.getChild("combo_items");
		Element itemComboItem = itemComboItemsWrap.getChild("combo_item");
		Element itemComboItemId = itemComboItem.getChild("combo_id");
		Element itemComboItemValue = itemComboItem.getChild("combo_text");		
		Element itemComboItemAvail = itemComboItem.getChild("combo_avail");
		
		Element itemReviewsWrap = itemRoot.getChild("reviews");
		Element itemRatingImage = itemReviewsWrap.getChild("rating_image");
		Element itemRatingNumber = itemReviewsWrap.getChild("rating_number");
		Element itemRatingCount = itemReviewsWrap.getChild("rating_count");
		Element itemUsersRating = itemReviewsWrap.getChild("users_rating");
		Element itemUsersRatingHeader = itemUsersRating.getChild("users_rating_header");
		Element itemUsersRatingComment = itemUsersRating.getChild("comment");
		
		Element itemAvailability = itemRoot.getChild("avail");
		Element itemAvailabilityImage = itemRoot.getChild("avail_image");
		
		Element itemAlsoItemsWrap = itemRoot.getChild("also");
		Element itemAlsoItem = itemAlsoItemsWrap.getChild("alsoitem");
		Element itemAlsoId = itemAlsoItem.getChild("alsoid");
		Element itemAlsoTitle = itemAlsoItem.getChild("alsotitle");
		Element itemAlsoPrice = itemAlsoItem.getChild("alsoprice");
		Element itemAlsoImage = itemAlsoItem.getChild("alsoimage");
		Element itemAlsoCategory = itemAlsoItem.getChild("alsocategory");
		Element itemAlsoPriceOld = itemAlsoItem.getChild("alsopriceold");
		Element itemAlsoIsSupercode = itemAlsoItem.getChild("is_supercode");
		Element itemAlsoSubcode = itemAlsoItem.getChild("subcode");
		Element itemAlsoSuperCodeList = itemAlsoItem.getChild("supercode_list");
				
		Element itemDescription1 = itemRoot.getChild("descr1");		
		Element itemImages = itemRoot.getChild("images");		
		Element itemImage = itemImages.getChild("image");		
		Element itemImageDate = itemImages.getChild("imagedate");
		Element itemImageBig = itemImages.getChild("imagebig");
		Element itemImageBigDate = itemImages.getChild("imagebigdate");
		Element itemImageCount = itemRoot.getChild("imagecount");
		
		itemAlsoCategory.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.Category=body;
			}
		});
		itemAlsoPriceOld.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.PriceOld=body;
			}
		});
		
		itemUsersRating.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// Each users_rating block restarts the comment list, so comments from an earlier
				// block in the same item are dropped.
				item.userComments.clear();
			}
		});
		itemUsersRatingHeader.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.UserRatingHeader=body;
			}
		});
		itemUsersRatingComment.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Comments that are empty or only whitespace are skipped. A kept comment is stored
				// with its original spacing.
				if(body.trim().length()>0)
					item.userComments.add(body);
			}
		});
		
		itemRatingNumber.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.RatingNumber = body;
			}
		});
		
		itemRatingCount.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.RatingCount = body;
			}
		});
		
		itemRatingImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.RatingImage = body;
			}
		});
		// Warranty banner
		itemWarrantyBanner.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Only a body that parses to 1 sets the banner: "1" gives true, while "0" or "2"
				// give false. A non-numeric body throws, which ends the parse in one of the catch
				// branches below.
				item.WarrantyBanner = Integer.parseInt(body) == 1;
			}
		});
		// Discount
		itemDiscount.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Discount = body;
			}
		});

		// Combo
		itemComboTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.comboTitle = body;
			}
		});
		
		itemComboItemsWrap.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// A second combo_items block in the same item replaces the list built by the
				// first.
				item.comboList = new ArrayList<ItemX.ComboItem>();
			}
		});
		
		itemComboItem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// ComboItem is an inner class of ItemX, so it is created through the current item.
				comboItem = item.new ComboItem();
			}
		});
		
		itemComboItemId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				comboItem.id= body;
			}
		});
		
		itemComboItemValue.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				comboItem.text = body;
			}
		});
		
		itemComboItemAvail.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Exact match: only "1" marks the entry available, and "true" or "0" give false.
				comboItem.isAvailable = body.equals("1");
			}
		});
				
		itemComboItem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				item.comboList.add(comboItem);
			}
		});
		
		// initialize the new Item whenever start tag is found
		itemRoot.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Every other item-level listener writes through this field, so this fresh ItemX
				// is what they fill.
				item = new ItemX();
			}
		});
		
		itemId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Id = body;
			}
		});
		
		itemSuperCode.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.supercode = body;
			}
		});
		
		itemTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Title = body;
			}
		});
		
		itemDeveloper.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Developer = body;
			}
		});
		
		itemCategory.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Category = body;
			}
		});
		
		itemSubcat2.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Subcat2 = body;
			}
		});
		
		itemPrice.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Price = body;
			}
		});
		
		itemPriceOld.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.PriceOld = body;
			}
		});
		
		itemAvailability.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Availability = body;
			}
		});
		
		itemAvailabilityImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.AvailabilityImage = body;
			}
		});
		
		itemAlsoItemsWrap.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// A second also block in the same item replaces the list of related items built so
				// far.
				item.AlsoItems = new ArrayList<ItemX>();
			}
		});
		
		// initialize the new Item whenever start tag is found
		itemAlsoItem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				itemAlso = new ItemX();
			}
		});
		
		itemAlsoItem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Adds to the list created by the also start listener. alsoitem only matches
				// inside also, so that list exists by now.
				item.AlsoItems.add(itemAlso);
			}
		});
		
		itemAlsoId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.Id = body;
			}
		});
		
		itemAlsoTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.Title = body;
			}
		});
		
		itemAlsoPrice.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.Price = body;
			}
		});
		
		itemAlsoImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A new list is made for each alsoimage, so if one alsoitem has several alsoimage
				// tags only the last URL is kept.
				itemAlso.imageUrls = new ArrayList<String>();
				// The scheme test is case-insensitive. "img/a.jpg" becomes the site prefix plus
				// "img/a.jpg", while a body already starting with http or https in any letter case
				// is kept unchanged.
				itemAlso.imageUrls.add(
						(!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "") + 
						body);
			}
		});
		
		itemAlsoIsSupercode.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.isSupercode = body.equals("1");
			}
		});
		
		itemAlsoSubcode.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.subcode = body;
			}
		});
		
		itemAlsoSuperCodeList.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				itemAlso.supercodeList = body;
			}
		});
		
		itemDescription1.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.Description = body;
			}
		});

		itemImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Main images are appended, so entries accumulate in document order. Their dates
				// go to a separate list, so matching an image with its date depends on both lists
				// keeping the same order.
				item.imageUrls.add(
						(!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "") + 
						body);
			}
		});

		itemImageDate.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.imageUrlsDates.add(body);
			}
		});
		
		itemImageBig.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.imageBigUrls.add(
						(!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "")	+
						body);
			}
		});
		
		itemImageBigDate.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				item.imageBigUrlsDates.add(body);
			}
		});

		itemImageCount.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// A non-numeric count throws and ends the parse through the catch branches.
				item.imageCount = Integer.parseInt(body);
			}
		});
		
		try 
		{
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());			
			return item;

		} catch (SAXException e) {
			// The content stays empty when there is no file or it cannot be read. The read error
			// is swallowed, so the SAXException is the only error reported.
			String XMLContent = "";
			
			if(XMLFile != null)
			{
				try{XMLContent = nvkLocalFiles.ReadFileContents(XMLFile);}catch(Exception ex) {}
			}
			
			// Nothing is posted when the content is empty, so a SAX failure without a readable
			// file goes unreported.
			if(XMLContent.length() > 0)
			{
				nvkErrorHandler.PostError(e, XMLContent);
			}
		} catch (Exception e) {
			// Other failures, such as an I/O error from the stream or a number error from a
			// listener, are only printed.
			nvkErrorHandler.PrintError(e);
		} 
		
		// Reached only after an exception, so callers of parse must handle null.
		return null;
	}
}
