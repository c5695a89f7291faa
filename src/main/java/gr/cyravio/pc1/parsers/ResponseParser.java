package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import gr.cyravio.statics.nvkErrorHandler;

import org.xml.sax.SAXException;

/** Parses the response from server and fills in the objects*/
public class ResponseParser {
	/**
	 * Slot 0 holds the order id, slot 1 the order result.
	 */
	private String orderStatus[] = new String[2];
	
	public String[] returnStatus(String status) {
		parse(status);
		return orderStatus;
	}

	/**
	 * Parses XML given as a string; on error the array is still returned, with null for elements
	 * not yet read.
	 */
	public String[] parse(String status) {
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement("order");
		Element orderID = root.getChild("orderid");
		Element orderResult = root.getChild("orderresult");

		// Setup Event Handlers
		orderID.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderStatus[0] = body;
			}
		});
		orderResult.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				orderStatus[1] = body;
			}
		});
		try {
			Xml.parse(status, root.getContentHandler());
		} catch (SAXException e) {
			nvkErrorHandler.PostError(e);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
		}

		return (orderStatus);
	}
}
