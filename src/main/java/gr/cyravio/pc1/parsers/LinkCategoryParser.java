/*
 * Reads a category-page XML document with a linkcategories root into public fields on the parser
 * itself: the page title, category links, slides and suggested products. parse builds an Android
 * SAX element tree. Start listeners create the current CategoryItem, SlideItem or SuggestedItem,
 * text listeners fill it, and end listeners append it to its list. After a successful parse the
 * first category is moved out of Categories into CurrentCategory, and the parser returns itself.
 * The lists are created once per instance and never cleared, so calling parse twice on the same
 * parser appends to the earlier results.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LinkCategoryParser extends DefaultHandler 
{
	/**
	 * The category currently open, valid only between a linkcategory start tag and its end tag.
	 */
	private CategoryItem curCategory;
	private SlideItem curSlideItem;
	public String pageTitle = "";
	/**
	 * Set from the first linkcategory after a successful parse. It stays null, or keeps an earlier
	 * value, when the document has none.
	 */
	public CategoryItem CurrentCategory = null;
	/**
	 * After parse this holds every category except the first, in document order.
	 */
	public ArrayList<CategoryItem> Categories= new ArrayList<LinkCategoryParser.CategoryItem>();
	public ArrayList<SlideItem> Slides = new ArrayList<LinkCategoryParser.SlideItem>();
	public ArrayList<SuggestedItem> SuggestedItems = new ArrayList<LinkCategoryParser.SuggestedItem>();
	private SuggestedItem curSuggestedItem;
	
	public LinkCategoryParser()
	{
	}

	/**
	 * Returns this parser with its public fields filled, or null after any exception. On failure
	 * the lists may still hold the entries parsed before the error.
	 */
	public LinkCategoryParser parse(InputStream input, File xmlFile) 
	{
		LinkCategoryParser retItems = this;
		
		RootElement root = new RootElement("linkcategories");
		Element elmPageTitle = root.getChild("pagetitle");
		
		Element elmLinkCategory = root.getChild("linkcategory");
		Element elmLinkId = elmLinkCategory.getChild("linkid");
		Element elmLinkName = elmLinkCategory.getChild("linkname");
		Element elmLinkImg = elmLinkCategory.getChild("linkimg");
		Element elmLinkImgDate = elmLinkCategory.getChild("linkimgdate");
		Element elmLinkType = elmLinkCategory.getChild("linktype");
		Element elmLinkGroup = elmLinkCategory.getChild("linkgroup");
		
		Element elmSlide = root.getChild("slide");
		Element elmSlideItem = elmSlide.getChild("slide_item");
		Element elmSlideImageUrl = elmSlideItem.getChild("slide_image_url");
		Element elmSlideTargetUrl = elmSlideItem.getChild("slide_target_url");		
		
		Element elmSuggestedProducts = root.getChild("vitrina_products");
		// Suggested products are item elements under vitrina_products; an item placed anywhere
		// else is not matched.
		Element elmSuggestedItem = elmSuggestedProducts.getChild("item");
		Element elmSuggestedItemId = elmSuggestedItem.getChild("id");
		Element elmSuggestedItemTitle = elmSuggestedItem.getChild("title");
		Element elmSuggestedItemDeveloper = elmSuggestedItem.getChild("developer");
		Element elmSuggestedItemCategory = elmSuggestedItem.getChild("category");
		Element elmSuggestedItemSubCat2 = elmSuggestedItem.getChild("subcat2");
		Element elmSuggestedItemPrice = elmSuggestedItem.getChild("price");
		Element elmSuggestedItemPriceOld = elmSuggestedItem.getChild("price_old");
		Element elmSuggestedItemImage = elmSuggestedItem.getChild("image");
		Element elmSuggestedItemImageDate = elmSuggestedItem.getChild("imagedate");
		
		// Page title
		elmPageTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				pageTitle = body;
			}
		});
		
		// LinkCategory		
		elmLinkCategory.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				curCategory = new CategoryItem();
			}
		});
		
		elmLinkCategory.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				Categories.add(curCategory);
			}
		});
		
		elmLinkId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curCategory.linkId = body;
			}
		});
		
		elmLinkName.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curCategory.linkName = body;
			}
		});

		elmLinkImg.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Relative image paths get the site prefix, using a case-insensitive http test.
				// "cat/1.png" becomes the prefix plus "cat/1.png", while a full http or https URL
				// is left as is.
				curCategory.linkImg = (!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "") + body;
			}
		});
		
		elmLinkImgDate.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curCategory.linkImgDate = body;
			}
		});

		elmLinkType.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curCategory.linkType = body;
			}
		});
		
		elmLinkGroup.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curCategory.linkGroup = body;
			}
		});
		
		// Slide
		elmSlideItem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				curSlideItem = new SlideItem();
			}
		});
		
		elmSlideItem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				Slides.add(curSlideItem);
			}
		});
		
		elmSlideImageUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Same prefix rule as for category images. The target URL in the next listener is
				// stored without it.
				curSlideItem.ImageUrl = (!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "")+ body;
			}
		});
		
		elmSlideTargetUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSlideItem.TargetUrl = body;
			}
		});
		
		// Suggested Products
		elmSuggestedItem.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				curSuggestedItem = new SuggestedItem();
			}
		});
		elmSuggestedItem.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				SuggestedItems.add(curSuggestedItem);
			}
		});
		
		elmSuggestedItemId.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Id = body;
			}
		});
		
		elmSuggestedItemTitle.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Title = body;
			}
		});
		
		elmSuggestedItemDeveloper.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Developer = body;
			}
		});

		elmSuggestedItemCategory.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Category = body;
			}
		});
		
		elmSuggestedItemSubCat2.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Subcat2 = body;
			}
		});
		
		elmSuggestedItemPrice.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.Price = body;
			}
		});
		
		elmSuggestedItemPriceOld.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.PriceOld = body;
			}
		});
		
		elmSuggestedItemImage.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Same prefix rule again; the image date is stored exactly as read.
				curSuggestedItem.Image = (!Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "http://www.store.example/" : "") + body;
			}
		});
		
		elmSuggestedItemImageDate.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				curSuggestedItem.ImageDate = body;
			}
		});		
		
		String XMLContent = "";
		
		try 
		{
			Xml.parse(input, Xml.Encoding.UTF_8, root.getContentHandler());			
			
			// the first category describes the current page
			if(Categories.size() > 0)
			{
				// Example: parsing categories A, B and C gives CurrentCategory A and leaves
				// Categories holding B and C.
				retItems.CurrentCategory = Categories.get(0);
				Categories.remove(0);
			}
			
			return retItems;
		} catch (SAXException e) {
			// The file is read even when xmlFile is null. Any read failure is swallowed and leaves
			// the content empty, and then the SAX error is not posted.
			try{XMLContent = nvkLocalFiles.ReadFileContents(xmlFile);}catch(Exception ex) {}
			
			if(XMLContent.length() > 0)
			{
				nvkErrorHandler.PostError(e, XMLContent);
			}
		} catch (Exception e) {
			// Non-SAX failures, such as an I/O error from the stream, are only printed.
			nvkErrorHandler.PrintError(e);
		} 
		
		return null;
	}
	
	/**
	 * A non-static inner class, so each instance holds a reference to the parser that created it;
	 * the same holds for SuggestedItem and SlideItem.
	 */
	public class CategoryItem
	{
		public String linkId;
		public String linkName;
		public String linkImg;
		public String linkImgDate;
		public String linkType;
		public String linkGroup;
	}

	public class SuggestedItem
	{
		public String Id;
		public String Title;
		public String Developer;
		public String Category;
		public String Subcat2;
		public String Price;
		public String PriceOld;
		public String Image;
		public String ImageDate;
	}

	public class SlideItem
	{
		public String ImageUrl;
		public String TargetUrl;
	}
}
