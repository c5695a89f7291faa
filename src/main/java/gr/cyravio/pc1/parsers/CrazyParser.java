/*
 * Turns an items XML stream into a CrazyStuff list of CrazyItem objects, one per item element.
 * Each item is filled from its id, title, prices, image, image date and availability children. The
 * constructor seeds the list, and returnCrazyStuff runs parse and hands back that list even if
 * parsing failed part way, while parse itself returns only the last item built. On malformed XML
 * the cache file pc1_crazy.xml is read and attached to the error report.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.structures.CrazyItem;
import gr.cyravio.pc1.structures.CrazyStuff;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkLocalFiles;

import java.io.File;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CrazyParser extends DefaultHandler {

    /**
     * The item currently being filled; it is replaced at each item start and appended at its end.
     */
    private CrazyItem crazyItem;
    private CrazyStuff crazyStuff;

    public CrazyParser(){
    	crazyStuff = new CrazyStuff();
    	
        // The list always starts with an empty CrazyItem.
    	CrazyItem blankItem = new CrazyItem();
    	crazyStuff.add(blankItem);
    }

    public CrazyStuff returnCrazyStuff(InputStream in){
    	// The listeners write into crazyStuff, so the returned list grows by one entry per
    	// complete item element, and repeated calls keep appending.
    	parse(in);
    	return crazyStuff;
    }
    
	public CrazyItem parse(InputStream in) {

        RootElement root = new RootElement("items");
        Element itemElement = root.getChild("item");
        Element idElement = itemElement.getChild("id");
        Element titleElement = itemElement.getChild("title");
        Element priceElement = itemElement.getChild("price");
        Element priceCrazyElement = itemElement.getChild("price_crazy");
        Element priceOldElement = itemElement.getChild("price_old");
        Element imageElement = itemElement.getChild("image");
        Element imageElementDate = itemElement.getChild("imageDate");
        Element elmAvailability = itemElement.getChild("avail");

        //SAVE A NEW CrazyITEM EVERY TIME A CrazyITEM TAG IS FOUND
        itemElement.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
				crazyItem = new CrazyItem();
            }
        });
        itemElement.setEndElementListener(new EndElementListener(){
            public void end() {
               // The item is appended only when its element closes, so a stream cut off inside an
               // item leaves that item out.
               crazyStuff.add(crazyItem);
            }
        });

        //CALL METHODS TO HANDLE THE VARIOUS XML ELEMENTS
		idElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { crazyItem.setId(body); } 
		});
		titleElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { crazyItem.setTitle(body); } 
		});
		priceElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { 
				// An empty or blank price element is skipped rather than parsed.
				if (body != null && body.trim().length() > 0)
					crazyItem.setPrice(Float.parseFloat(body)); 
			}
		});
		priceCrazyElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { 
				// Only an exactly empty body is skipped here; any other text, blank included, goes
				// to Float.parseFloat.
				if (!body.equals(""))
					crazyItem.setPriceCrazy(Float.parseFloat(body)); 
			}
		});
		priceOldElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { 
				if (body != null && body.trim().length() > 0)
					crazyItem.setPriceOld(Float.parseFloat(body)); 
			}
		});
		imageElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { crazyItem.setOfferImage((Strings.NullToEmpty(body).toLowerCase().startsWith("http") ? "" : "http://www.store.example/") + body); }
		});
		imageElementDate.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { crazyItem.setImageOfferDate(body); } 
		});
		elmAvailability.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { crazyItem.setAvailability(body); } 
		});

        //HANDLE THE PARSING PROCESS
		String xmldata = "";
		try {
	        Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
	        // Returns the last item created, not the list.
	        return crazyItem;
        } catch (SAXException e) {

        	// The cached pc1_crazy.xml is attached to the report. If it cannot be read or is
        	// empty, the SAX error is not reported at all.
        	try{
        		xmldata = nvkLocalFiles.ReadFileContents(new File(nvkLocalFiles.CacheDirectory + "pc1_crazy.xml"));
        	}catch(Exception ex){
        	}

        	if (xmldata.length()>0)
            	nvkErrorHandler.PostError(e,xmldata);
        } catch (Exception e) {
			nvkErrorHandler.PrintError(e);
	    }
		return null;
	}
}
