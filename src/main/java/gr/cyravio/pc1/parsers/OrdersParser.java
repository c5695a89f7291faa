package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.Order;
import gr.cyravio.pc1.structures.OrderItem;
import gr.cyravio.pc1.structures.Orders;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fills a caller-supplied Orders with order and item objects; current order and item live in
 * fields between callbacks.
 */
public class OrdersParser {	   
	private Orders orders;
	private Order order;
	private OrderItem orderItem;
	// Function to get in the main function the parsed class
	public Orders returnOrders(Orders PassedOrders, InputStream stream){
		// Items are appended to the passed object, so existing entries in ListOrders are kept.
		orders = PassedOrders;
		parse(stream);
		return orders;
	}
	// Parse the XML
	public Orders parse(InputStream stream) {
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement("orders");
		Element elmMessage = root.getChild("message");
		Element elmOrder = root.getChild("order");
		Element elmDate = elmOrder.getChild("date");
		Element elmCode = elmOrder.getChild("code");
		Element elmStatus = elmOrder.getChild("status");
		Element elmItems = elmOrder.getChild("items");
		Element elmItem = elmItems.getChild("item");
		Element elmItemCode = elmItem.getChild("kodikos");
		Element elmItemTitle = elmItem.getChild("title");
		Element elmItemQuantity = elmItem.getChild("quantity");
		Element elmItemPrice = elmItem.getChild("price");
		// Setup Event Handlers
		// We want to create a new order every time we meet an <order> element and 
		// we want to add the order object to the orders when we process it's closing tag.
		elmOrder.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				order = new Order();
			}
		});
		elmOrder.setEndElementListener(new EndElementListener(){
			public void end() {
				orders.ListOrders.add(order);
			}
		});
		// We want to create a new item every time we meet an <item> element and 
		// we want to add the item object to the order exactly the same as we did above 
		// with orders.
		elmItem.setStartElementListener(new StartElementListener() {			
			public void start(Attributes attributes) {				
				orderItem = new OrderItem();
			}
		});
		elmItem.setEndElementListener(new EndElementListener(){
			public void end() {
				order.Items.add(orderItem);		
				// Totals are rebuilt from all items after each item closes, so they are correct
				// once the last item ends.
				order.TotalPrice = 0;			
				order.TotalQuantity = 0;
				for (int i = 0; i<order.Items.size(); i++) {
					order.TotalPrice = order.TotalPrice + 
						((float)order.Items.get(i).Quantity * (order.Items.get(i).Price) * 100.0f) / 100.0f;
					order.TotalQuantity = order.TotalQuantity + order.Items.get(i).Quantity;
				}
			}
		});
		// We set the End of the array text elements to appropriate setter methods in the objects
		elmMessage.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orders.Message = body;
			}
		});
		elmDate.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				order.Date = body;
			}
		});
		elmCode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				order.Code = body;
			}
		});
		elmStatus.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				order.Status = body;
			}
		});
		elmItemCode.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderItem.Code = body;		
			}
		});
		elmItemTitle.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderItem.Title = body;
			}
		});
		elmItemQuantity.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A non-numeric quantity or price throws out of the callback, ending the parse and
				// returning null.
				orderItem.Quantity = Integer.parseInt(body);
			}
		});
		elmItemPrice.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderItem.Price = Float.parseFloat(body);
			}
		});	
		// Wrap in try and catch to know if an exception occurs
		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			nvkErrorHandler.PostError(e);
			return(null);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return(null);
		}

		return(orders);
	}
}
