/*
 * Reads an order reply into a fixed six-slot string array held as a field. Slots 0 to 3 hold the
 * status text, report, time and raw products text, and slots 4 and 5 hold the computed total price
 * and total quantity.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.SAXException;

/** Parses the order's xml content and fills in the appropriate fields*/
public class OrderParser {

	private String orderInfo[]= new String[6]; 

	/**
	 * Returns the field even when parse fails, so its slots may be null or left over from an
	 * earlier call.
	 */
	public String[] returnOrder(InputStream stream){
		parse(stream);
		return orderInfo;		
	}

	public String[] parse(InputStream stream) {
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement("order");
		Element katastasi = root.getChild("katastasi");
		Element report = root.getChild("report");
		Element time = root.getChild("time");
		Element products = root.getChild("products");


		// Setup Event Handlers

		katastasi.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderInfo[0] = body;
			}
		});		
		report.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderInfo[1] =body;
			}
		});
		time.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				orderInfo[2] = body;
			}
		});
		products.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body){
				orderInfo[3] = body;
				try{

					if (!orderInfo[3].trim().equals("")){//check if products is empty

						// Example: "[a|b|2|c|3.5][x|y|1|z|4]" splits into two chunks. Dropping
						// each chunk's first character and splitting on | puts the quantity at
						// index 2 and the unit price at index 4, so the total is 11.0 and the
						// quantity is 3.
						String[] productsArray = orderInfo[3].split("]");
						float total=0;
						int totalQuantity = 0;
						for (int i=0;i<productsArray.length;i++){
							productsArray[i] = productsArray[i].substring(1,productsArray[i].length());
							String[] tmpProduct = productsArray[i].split("\\|");
							try{
								total = total + Integer.parseInt(tmpProduct[2])*Float.parseFloat(tmpProduct[4]);
								totalQuantity = totalQuantity + Integer.parseInt(tmpProduct[2]);
							}
							catch (Exception ex){
								orderInfo[4]="0";
								orderInfo[5]="0";
								totalQuantity++;
							}
						}
						try{
							orderInfo[4]=String.valueOf(total);
							orderInfo[5]=String.valueOf(totalQuantity);
						}
						catch (Exception ex1){
							orderInfo[4]="0";
							orderInfo[5]="0";
							orderInfo[5]= String.valueOf(productsArray.length);
						}
					}else{//no products (empty products)
						orderInfo[4]="0";
						orderInfo[5]="0";
					}
				} catch (Exception ex){
					nvkErrorHandler.PostError(ex);
				}
			}
		});



		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			nvkErrorHandler.PostError(e);
			return(null);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return(null);
		}

		return(orderInfo);  	
	}
}
