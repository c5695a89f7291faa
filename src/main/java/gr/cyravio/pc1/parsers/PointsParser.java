/*
 * Turns a KML stream into a list of Katastima shops. Each Placemark start tag creates a shop held
 * in the shop field, its child text handlers fill in the fields, and its end tag appends it to
 * shops. Every element is matched in the namespace ns, so tags in any other namespace are skipped.
 * The coordinates text also yields a distance through MyLocation.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.statics.MyLocation;
import gr.cyravio.pc1.structures.Katastima;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*
 * Parser for the points
 * */

public class PointsParser {
	private Katastima shop;
	/**
	 * The list is created once per instance and never cleared, so a second parse on the same
	 * instance appends to the earlier shops.
	 */
	private ArrayList<Katastima> shops = new ArrayList<Katastima>();

	/**
	 * Returns the list even when parse fails, in which case it holds every placemark that closed
	 * before the error.
	 */
	public ArrayList<Katastima> returnKatastimata(InputStream stream) {
		parse(stream);
		return shops;
	}

	public ArrayList<Katastima> parse(final InputStream stream) {
		// This must match the namespace the KML document declares, since every element lookup
		// below uses it.
		final String ns = "http://earth.google.com/kml/2.2";
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement(ns, "kml");
		Element elmDocument = root.getChild(ns, "Document");
		Element elmPlaceMark = elmDocument.getChild(ns, "Placemark");
		Element elmName = elmPlaceMark.getChild(ns, "name");
		Element elmDescription = elmPlaceMark.getChild(ns, "description");
		Element elmAddress = elmPlaceMark.getChild(ns, "address");
		Element elmTK = elmPlaceMark.getChild(ns, "tk");
		Element elmPhone = elmPlaceMark.getChild(ns, "phone");
		Element elmFax = elmPlaceMark.getChild(ns, "fax");
		Element elmEmail = elmPlaceMark.getChild(ns, "email");
		Element elmContact = elmPlaceMark.getChild(ns, "contact");
		Element elmHours = elmPlaceMark.getChild(ns, "hours");
		Element elmServiceHours = elmPlaceMark.getChild(ns, "servicehours");
		Element elmPoint = elmPlaceMark.getChild(ns, "Point");
		// This element is reached only through Point within a Placemark, so the shop in use is the
		// one that Placemark created.
		Element elmCoordinates = elmPoint.getChild(ns, "coordinates");

		// Setup Event Handlers

		elmPlaceMark.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				shop = new Katastima();
			}
		});

		elmPlaceMark.setEndElementListener(new EndElementListener() {
			public void end() {
				shops.add(shop);
			}
		});

		elmName.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Name = body;
			}
		});
		elmDescription.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Description = body;
			}
		});
		elmAddress.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Address = body;
			}
		});
		elmTK.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.TK = body;
			}
		});
		elmPhone.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Phone = body;
			}
		});
		elmFax.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Fax = body;
			}
		});
		elmEmail.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Email = body;
			}
		});
		elmContact.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Contact = body;
			}
		});
		elmHours.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.Hours = body;
			}
		});
		elmServiceHours.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				shop.ServiceHours = body;
			}
		});
		elmCoordinates.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The distance is computed from the raw coordinates text before that text is
				// stored; both fields come from the same body.
				shop.Distance = MyLocation.calcDistande(body);
				shop.Coordinates = body;
			}
		});		
		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			// Both failure paths return null, unlike returnKatastimata, which still hands back the
			// field.
			nvkErrorHandler.PostError(e);
			return null;
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return null;
		}

		return shops;
	}
}
