/*
 * Parses a wishlist response into one WishlistDataObject holding the status message, total,
 * success flag and the product list. The top-level message, total and result tags write straight
 * into the data object. Each <product> under <products> starts a fresh WishlistItemObject that its
 * child tags fill and that is added to the data object when the product closes. The object is
 * returned after a successful parse, and null after any failure.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.WishlistDataObject;
import gr.cyravio.pc1.structures.WishlistItemObject;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WishlistParser extends DefaultHandler {
    /**
     * Created once in the constructor and returned by each parse, so a second parse on the same
     * instance adds its products to the earlier items and overwrites only the status fields whose
     * tags appear.
     */
    private WishlistDataObject wishlistDataObject;
    /**
     * Shared by the product start, field and end listeners; it is the product currently open.
     */
    private WishlistItemObject wishlistItemObject;
	    
    public WishlistParser() {
        wishlistDataObject = new WishlistDataObject();
    }
    
    public WishlistDataObject parse(InputStream data) {
        RootElement root = new RootElement("data");
        Element	message =root.getChild("message");							// Status message
        Element total = root.getChild("total");								// Total products in user's wishlist
        Element result = root.getChild("result");							// 1 on success
		Element products = root.getChild("products");						// all products -> item
        Element product = products.getChild("product");						// 	product
        Element id = product.getChild("id");								// 		id
        Element ptitle = product.getChild("ptitle");						//		title
        Element developer = product.getChild("developer");					//		developer
        Element category = product.getChild("category");					// 		category
        Element subcat2 = product.getChild("subcat2");						// 		subcategory
        Element price = product.getChild("price");							// 		price
        Element quantity = product.getChild("quantity");					// 		quantity
        Element avail = product.getChild("avail");							// 		availability
		
		avail.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {                  
				// Fires only for <avail> inside a <product>, so it always writes to the item that
				// product's start listener created.
				wishlistItemObject.availability = body;
		    }
		});					
        
        message.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	wishlistDataObject.status = body;
            }
        });
        
        total.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	// Integer.valueOf throws on an empty or non-numeric total, which aborts the parse
            	// and makes parse return null.
            	wishlistDataObject.totalItems = Integer.valueOf(body);
            }
        });
        
        result.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	// A null body counts as empty, so only an exact "1" marks success; "true" or " 1"
            	// set it false.
            	wishlistDataObject.isResultOK=(nvkStrings.NullToEmpty(body).equals("1"));
            }
        });

                           
        product.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                wishlistItemObject = new WishlistItemObject();
            }
        });

        product.setEndElementListener(new EndElementListener(){
            public void end() {
            	// Items are added when the product closes, so each is stored with all its fields
            	// set, in document order.
            	wishlistDataObject.addItem(wishlistItemObject);
            }
        });
                
        id.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                wishlistItemObject.setId(body);
            }
        });
        
        ptitle.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {                                                               
                wishlistItemObject.title = body;
            }
        });
        
        developer.setEndTextElementListener(new EndTextElementListener(){

            public void end(String body) {                  
                wishlistItemObject.developer = body;
            }

        });
        
        category.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {                  
                wishlistItemObject.category = body;
            }

        });
        
        subcat2.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {                  
                wishlistItemObject.subCat2 = body;
            }
        });
        
        price.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {                  
                wishlistItemObject.price = body;
            }
        });
        
        quantity.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {                  
                wishlistItemObject.quantity = body;
            }
        });        
        try {
            Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
            return wishlistDataObject;
        } catch (SAXException e){
			// SAX errors are posted without the raw XML; other exceptions, such as a bad total,
			// are only printed.
			nvkErrorHandler.PostError(e);
		} catch (Exception e){
			nvkErrorHandler.PrintError(e);
		}
        return null;
    }
}
