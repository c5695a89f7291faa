/*
 * Parses a product list XML into ListItems and, from the same document, refreshes the shared
 * delivery options. Each <item> under <items> becomes a ListItem filled by per-tag listeners and
 * appended to vItems when it ends. Each <delivery_option> is built from its attributes at start
 * and kept at end only if its value attribute is non-empty. After a successful parse the kept
 * options replace GlobalStorage.DeliveryOptions; on failure parse returns null and the global list
 * is left as it was.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.GlobalStorage;
import gr.cyravio.pc1.statics.Strings;
import gr.cyravio.pc1.structures.DeliveryOption;
import gr.cyravio.pc1.structures.ListItem;
import gr.cyravio.pc1.structures.ListItems;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VProductsParser  extends DefaultHandler {
	private ListItem item;
	/**
	 * Created once in the constructor and returned by every parse, so repeated calls on one
	 * instance keep adding to the same ListItems; delivery_options accumulates the same way.
	 */
	private ListItems vItems;
	private DeliveryOption deliveryOption;
	private ArrayList<DeliveryOption> delivery_options;

	public VProductsParser() {
		super();
		delivery_options = new ArrayList<DeliveryOption>();
		vItems = new ListItems();
	}
	
	public ListItems parse(InputStream data) {
        RootElement root = new RootElement("items");
        Element rootItem = root.getChild("item");
        Element id = rootItem.getChild("id");								// id 
        Element title = rootItem.getChild("title");	        				// title
        Element developer = rootItem.getChild("developer");							// developer
        Element category = rootItem.getChild("cat");								// category
        Element price = rootItem.getChild("price");									// price
        Element priceOld = rootItem.getChild("price_old");							// old price
        Element image = rootItem.getChild("image");									// image
        Element availability = rootItem.getChild("avail");							// availability
        
        Element deliveryOptionsElement = root.getChild("delivery_options");			// delivery options
        Element Element_DeliverOption = deliveryOptionsElement.getChild("delivery_option");// delivery option
        
		rootItem.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				item = new ListItem();
		    }			
		});
		rootItem.setEndElementListener(new EndElementListener(){
			public void end() {
				vItems.add(item);
		    }
		});		
		id.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.id=body;
		    }
		});
		title.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.title=body;
		    }
		});
		developer.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.developer=body;
		    }
		});
		category.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.category=body;
		    }
		});
		price.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.price=body;
		    }
		});
		priceOld.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.priceOld=body;
		    }
		});
		image.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				// Anything not starting with "http", ignoring case, gets the shop's fixed base
				// prefix; "p/1.png" becomes prefix + "p/1.png".
				item.image=(Strings.NullToEmpty(body).toLowerCase().startsWith("http")?"":"http://www.shop.example/")+body;
		    }
		});      
		availability.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				item.availability=body;
		    }
		});
		 
		
		Element_DeliverOption.setStartElementListener(new StartElementListener(){
			public void start(Attributes atts) {
							deliveryOption=new DeliveryOption();
							// When the delivery attribute is absent, the option is treated as
							// not being a delivery.
							deliveryOption.isDelivery=("1".equals(atts.getValue("delivery")));
							// A missing value attribute becomes an empty string, which makes the
							// end listener discard the option.
							deliveryOption.value=nvkStrings.NullToEmpty(atts.getValue("value"));
							try{
								// A missing or non-numeric cost makes parseFloat throw; the
								// exception is swallowed and cost keeps whatever DeliveryOption
								// sets it to.
								deliveryOption.cost=Float.parseFloat(nvkStrings.NullToEmpty(atts.getValue("cost")));
							} catch (Exception e){}
						}
		});

		Element_DeliverOption.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
							// index equals the option's position in delivery_options, so skipped
							// options leave no gap: values "a", "", "b" give indexes 0 and 1.
							if ((deliveryOption!=null)&&!deliveryOption.value.equals("")){
								deliveryOption.text=body;
								deliveryOption.index=delivery_options.size();
								delivery_options.add(deliveryOption);									
							}
						}
		});
		
		
		try {
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
			// The global list is replaced only when at least one option was kept, so a feed
			// without delivery options leaves the stored ones in place.
			if (delivery_options.size()>0){
				GlobalStorage.DeliveryOptions.clear();
			    GlobalStorage.DeliveryOptions.addAll(delivery_options);			    
			}
			return vItems;
		} catch (SAXException e){
			// No raw XML is attached to this error report.
			nvkErrorHandler.PostError(e);
		} catch (Exception e){
			nvkErrorHandler.PrintError(e);
		}
    	return null;
    }
}
