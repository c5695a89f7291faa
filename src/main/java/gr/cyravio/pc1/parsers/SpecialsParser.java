/*
 * Reads a specials XML feed from a stream into a single Special using Android's SAX element
 * listeners. parse builds an element tree for items/item, gives each child tag a listener that
 * writes into the shared special field, then runs Xml.parse. Each <item> start replaces that
 * field, so with several items only the last is returned. A malformed feed makes parse read back
 * the cached copy and post it with the error; any failure returns null.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.structures.Special;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SpecialsParser {
	/**
	 * Filled by the listeners and returned after the parse; it is not reset between calls, so a
	 * later feed with no <item> returns the Special from an earlier call.
	 */
	private Special special;
	
	public SpecialsParser() {}
	
    public Special parse(InputStream data) {
                  
        RootElement root = new RootElement("items");
        // specials
        Element	specials			= root.getChild("item");
        Element specialId 			= specials.getChild("id");								
        Element specialTitle		= specials.getChild("title");
        Element specialDeveloper	= specials.getChild("developer");
        Element specialSubcat2		= specials.getChild("subcat2");
        Element specialPrice		= specials.getChild("price");
        Element specialPriceOld		= specials.getChild("price_old");
        Element specialTimeLeft		= specials.getChild("timeleft");
        Element specialDescription1	= specials.getChild("descr1");
        Element specialImages		= specials.getChild("images");
		// These four tags match only inside <images>; imagecount and the product and price image
		// tags below sit directly under <item>.
		Element specialImage		= specialImages.getChild("image");
		Element specialImageDate	= specialImages.getChild("imagedate");
		Element specialImageBig		= specialImages.getChild("imagebig");
		Element specialImageBigDate	= specialImages.getChild("imagebigdate");
		Element specialImageCount	= specials.getChild("imagecount");
		Element specialImageProduct	= specials.getChild("imageproduct");
		Element specialImageProductDate	= specials.getChild("imageproductdate");
		Element specialImagePrice	= specials.getChild("imageprice");
		Element specialImagePriceDate	= specials.getChild("imagepricedate");
		
		// specials
		specials.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				special = new Special();				
		    }
		});      		
		specialId.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setId(body);
		    }
		});
		specialTitle.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setTitle(body);
		    }
		});
		specialDeveloper.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setDeveloper(body);
		    }
		});
		specialSubcat2.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setSubcat2(body);
		    }
		});
		specialPrice.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setPrice(body);
		    }
		});
		specialPriceOld.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setPriceOld(body);
		    }
		});
		specialTimeLeft.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Integer.parseInt throws on an empty or non-numeric body, which aborts the whole
				// parse so that parse returns null.
				special.setTimeLeft(Integer.parseInt(body));
		    }
		});
		specialDescription1.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setDescr1(body);
		    }
		});				
		specialImage.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImage((Strings.NullToEmpty(body).toLowerCase().startsWith("http")?"":"http://www.shop.example/")+body);
		    }
		});
		specialImageDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImageDate(body);
		    }
		});
		specialImageBig.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImageBig(body);
		    }
		});
		specialImageBigDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImageBigDate(body);
		    }
		});
		specialImageCount.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Same rule as timeleft: a non-integer count aborts the parse with a null result.
				special.setImageCount(Integer.parseInt(body));
		    }
		});
		specialImageProduct.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setProductImage(body);
		    }
		});		
		specialImageProductDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setProductImageDate(body);
		    }
		});		
		specialImagePrice.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImagePrice(body);
		    }
		});
		specialImagePriceDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				special.setImagePriceDate(body);
		    }
		});

        
		
		
		
		String xmldata="";
		try {
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
			return special;
		} catch (SAXException e){
			try{
				// For a malformed feed, the copy cached as pc1_specials.xml in the cache directory
				// is read so the report can carry the raw XML; a read failure is ignored and
				// leaves xmldata empty, and then nothing is posted.
				xmldata=nvkLocalFiles.ReadFileContents(new File(new StringBuilder(String.valueOf(nvkLocalFiles.CacheDirectory)).append("pc1_specials.xml").toString()));
			} catch (Exception exc){}
			if (xmldata.length()>0)
				nvkErrorHandler.PostError(e,xmldata);
		} catch (Exception e){
			// Any other exception is only printed, with no XML attached.
			nvkErrorHandler.PrintError(e);
		}
    	return null;
    }
    
    
}
