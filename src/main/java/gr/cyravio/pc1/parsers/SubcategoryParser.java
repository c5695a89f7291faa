/*
 * Turns a categories XML document into Category records, kept both as a flat list and grouped into
 * SubcategoryObject entries. parse wires android.sax listeners: the page title and each
 * <category>'s cat, title and icon go into public fields, and every <subcategory> becomes a
 * Category that copies the current cat when it starts. When a subcategory ends it is appended to
 * catItems and either joined to the last group or opened as a new group, depending on the flag its
 * <hn> tag set. returnCatItems also records the source file used in error reports.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.Category;
import gr.cyravio.pc1.structures.SubcategoryObject;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubcategoryParser extends DefaultHandler {
	/**
	 * The Category being filled; parse returns whatever it holds afterwards, which is the last
	 * subcategory's Category.
	 */
	private Category category;
	private SubcategoryObject subcategoryObject;
	/**
	 * Both lists are created once in the constructor and never cleared, so parsing again with the
	 * same instance appends to earlier results.
	 */
	public ArrayList<SubcategoryObject> subcats;
	private ArrayList<Category> catItems;
	/**
	 * Set only by returnCatItems; read after a SAX error so the raw XML can be posted.
	 */
	private File XMLFile;
	public String pageTitle, cat, title, icon;
	/**
	 * True when the latest <hn> was empty. It changes only when an <hn> tag is present, so a
	 * subcategory without one inherits the previous setting, starting from false.
	 */
	private boolean caseSameSubcat;
	
	public SubcategoryParser() {
		super();
		pageTitle = "";
		cat = "";
		title = "";
		icon = "";
		subcats = new ArrayList<SubcategoryObject>();
		catItems = new ArrayList<Category>();
	}
	
	public ArrayList<Category> returnCatItems(InputStream data, File file) {
		this.XMLFile = file;
		parse(data);
		return catItems;
	}
	
	
	
	public Category parse(InputStream data) {
        RootElement root = new RootElement("categories");
        Element emlPageTitle = root.getChild("pagetitle");
        
        /*
         * category
         */
        Element categoryElement = root.getChild("category");
        Element catElm = categoryElement.getChild("cat");
        Element titleElm = categoryElement.getChild("title");
        Element iconElm = categoryElement.getChild("icon");
        
        /*
         * group
         */
        Element categorySubCats = categoryElement.getChild("subcats");
        Element subcategory = categorySubCats.getChild("subcategory");
        Element subcategorySubcat = subcategory.getChild("subcat");
        Element subcategoryLinkId = subcategory.getChild("linkid");
        Element subcategorySubcatname = subcategory.getChild("subcatname");
        Element subcategoryGroupname = subcategory.getChild("groupname");
        Element subcategorySubcatimg = subcategory.getChild("subcatimg");
        Element subcategorySubcatimgdate = subcategory.getChild("subcatimgdate");
        Element subcategorySubcatHn = subcategory.getChild("hn");
        Element subcategorySubcatHp = subcategory.getChild("hp");
        Element subcategorySubcatHpDate = subcategory.getChild("hpdate");
        Element subcategorySubcatHs = subcategory.getChild("hs");
        
        catElm.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				cat = body;
			}
		});
        titleElm.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				title = body;
			}
		});
        iconElm.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				icon = body;
			}
		});
		
		subcategory.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				category = new Category();
				// cat is copied when the subcategory starts, so <cat> must come before <subcats>
				// within its <category>; otherwise the Category gets the previous category's value
				// or the initial empty string.
				category.cat = cat;
		    }
		});
		
		subcategory.setEndElementListener(new EndElementListener() {
			public void end() {
				catItems.add(category);
				// An empty <hn> continues the previous group. With hn values "A", "", "", "B", the
				// first three subcategories land in group A and the fourth opens group B. An empty
				// hn on the very first subcategory still opens a group, named by that empty
				// string.
				if (caseSameSubcat && subcats.size()>0) {
					int index = subcats.size() - 1;
					subcats.get(index).subcats.add(category);
				} else {
					subcategoryObject = new SubcategoryObject();
					// A group takes its name and image from the hn and hp of the subcategory that
					// opened it.
					subcategoryObject.subCatName = category.hn;
					subcategoryObject.subCatImage = category.hp;
					subcategoryObject.subcats.add(category);
					subcats.add(subcategoryObject);
				}
		    }
		});
		emlPageTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				pageTitle = body;
		    }
		});
		subcategorySubcat.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.subCat = body;
		    }
		});
		subcategoryLinkId.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.linkId = body;
		    }
		});
		subcategorySubcatname.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.subCatName = body;
		    }
		});
		subcategoryGroupname.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.groupName = body;
		    }
		});
		subcategorySubcatimg.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.subCatImg = body;
		    }
		});
		subcategorySubcatimgdate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.subCatImgDate = body;
		    }
		});
		subcategorySubcatHn.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				category.hn = body;
				// Set here and read when the enclosing <subcategory> ends, so hn decides the
				// grouping of the subcategory it belongs to.
				if (body.equals(""))
					caseSameSubcat = true;
				else 
					caseSameSubcat = false;
		    }
		});
		subcategorySubcatHp.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.hp = body;
		    }
		});
		subcategorySubcatHpDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.hpdate = body;
		    }
		});
		subcategorySubcatHs.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				category.hs = body;
		    }
		});
	
				
				
		String xmldata="";
		try {
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
			// Only the last Category comes back here; returnCatItems ignores it and returns the
			// full catItems list instead.
			return category;
		} catch (SAXException e){
			try{
				// Any failure reading XMLFile is swallowed, and an empty read posts nothing.
				xmldata=nvkLocalFiles.ReadFileContents(XMLFile);
			} catch (Exception exc){}
			if (xmldata.length()>0)
				nvkErrorHandler.PostError(e,xmldata);
		} catch (Exception e){
			nvkErrorHandler.PrintError(e);
		}
    	return null;
    }
}
