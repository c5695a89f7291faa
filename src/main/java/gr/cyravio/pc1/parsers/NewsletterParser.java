/*
 * Builds a NewsletterObject from an XML stream using Android's SAX element tree. Each category and
 * item element starts a fresh object held in a field, the text handlers fill in the current one,
 * and its end tag appends it to its parent list. Because the Category and Item fields are shared
 * by all listeners, header and item handlers only work while a category is open. While items are
 * read, each category tracks the tallest image height and the tallest text height seen, plus their
 * sum. A SAX failure reports the cached newsletter file's text and returns null.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.NewsletterCategoryObject;
import gr.cyravio.pc1.structures.NewsletterItemObject;
import gr.cyravio.pc1.structures.NewsletterObject;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;
import gr.cyravio.statics.nvkStrings;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NewsletterParser {
	
	/**
	 * Holds the result of the latest parseStream call and is replaced at the start of each call,
	 * so one instance should not parse two streams at once.
	 */
	private NewsletterObject nlObject = null;  
	private NewsletterCategoryObject Category = null;
	/**
	 * Holds the current item, which is replaced at each item start tag and appended to the current
	 * Category at its end tag.
	 */
	private NewsletterItemObject Item = null;
   
	//  * Parses the response from server and fills in the NewsletterObject category list
	public NewsletterObject parseStream(final InputStream stream) { 
		
		nlObject = new NewsletterObject();
		
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement("newsletter");
		Element elmNewsletterId = root.getChild("newsletter_id");
		Element elmTitle = root.getChild("newsletter_title");
		Element elmOfferCode = root.getChild("offercode");
		Element elmExpireDate = root.getChild("expiredate");
		// This element has no listener, so its text is ignored; ExpireLong is derived from
		// expiredate below instead.
		root.getChild("expirelong");
		Element elmCategory = root.getChild("category");
		Element elmHeaderImage = elmCategory.getChild("headerimg");
		Element elmItem = elmCategory.getChild("item");
		Element elmItemId = elmItem.getChild("id");
		Element elmItemListParams = elmItem.getChild("list");
		Element elmItemImage = elmItem.getChild("itemimg");
		Element elmItemWidth = elmItem.getChild("width");
		Element elmItemHeight = elmItem.getChild("height");
		Element elmTextItemWidth = elmItem.getChild("text_width");
		Element elmTextItemHeight = elmItem.getChild("text_height");
		
		// Setup Event Handlers
		
		// category handlers
		elmCategory.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {				
				Category = new NewsletterCategoryObject();
			}
		});
		elmCategory.setEndElementListener(new EndElementListener(){
			public void end() {
				nlObject.Categories.add(Category);
			}
		});		
		
		elmNewsletterId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nlObject.Id = body;
			}
		});
		elmTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nlObject.Title = body;
			}
		});
		elmOfferCode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nlObject.OfferCode = body;
			}
		});
		elmExpireDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				nlObject.ExpireDate = body;
				// ExpireLong stores the millisecond value of the date text as a decimal string.
				nlObject.ExpireLong = String.valueOf(nvkStrings.ConvertDateToMilliseconds(body));
			}
		});
		elmHeaderImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Category.HeaderImage = body;
			}
		});
		
		// item handlers
		elmItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {				
				Item = new NewsletterItemObject();
			}
		});
		elmItem.setEndElementListener(new EndElementListener(){
			public void end() {
				Category.Items.add(Item);	
			}
		});		
		
		elmItemId.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Item.Id = body;
			}
		});
		elmItemListParams.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Item.ListParams = body;
			}
		});
		elmItemImage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Item.ImageUrl = body;
			}
		});
		elmItemWidth.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Non-numeric text is swallowed, leaving the field at whatever value a new item
				// object holds.
				try {
					Item.Width = Integer.parseInt(body);
				} catch (Exception ex) {}
			}
		});
		elmItemHeight.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					Item.Height = Integer.parseInt(body);
					
					// Example: item heights 120 then 80 with a text height of 30 keep
					// TallestImageHeight at 120 and give TallestHeight 150. The sum is recomputed
					// here and in the text handler, so it is right whichever tag arrives last.
					if (Category.TallestImageHeight < Item.Height) {
						Category.TallestImageHeight = Item.Height;
					}
					
					Category.TallestHeight = Category.TallestImageHeight + Category.TallestTextHeight;
					
				} catch (Exception ex) {}
			}
		});
		elmTextItemWidth.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					Item.TextWidth = Integer.parseInt(body);
				} catch (Exception ex) {}
			}
		});
		elmTextItemHeight.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					Item.TextHeight = Integer.parseInt(body);
					
					if (Category.TallestTextHeight < Item.TextHeight) {
						Category.TallestTextHeight = Item.TextHeight;
					}
					
					Category.TallestHeight = Category.TallestImageHeight + Category.TallestTextHeight;					
					
				} catch (Exception ex) {}
			}
		});	
		
		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
    	} catch (SAXException e) {
    		// Error parsing the xml
    		// Try to read the contents of the file locally
    		String xmldata = "";
    	    try {
    	    	// The cached copy is only read to attach to the error report, not parsed as a
    	    	// fallback. Any read failure leaves xmldata empty, which skips the report.
    	    	xmldata = nvkLocalFiles.ReadFileContents(new File(nvkLocalFiles.CacheDirectory + "pc1_newsletter.xml"));
    		} catch (Exception ex) {}
    		
    		// Post error and the contents of the file as an extra parameter
    		if (xmldata.length() > 0) {
	    		nvkErrorHandler.PostError(e, xmldata);
    		}
    		// Every failure path returns null, so callers must check the result before using it.
    		return(null);
    	} catch (Exception e) {
    		nvkErrorHandler.PrintError(e);
    		return(null);
    	}
		
		return(nlObject);
	}
}
