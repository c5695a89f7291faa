/*
 * Reads a products search reply into a SearchItems collection. Each p element creates a
 * SearchResult held in a field, its single-letter child tags feed that result's setters, and the
 * end tag adds it to searchItems. parse returns only the last result created, while returnResults
 * hands back the whole collection.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.SearchItems;
import gr.cyravio.pc1.structures.SearchResult;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SRParser extends DefaultHandler{
	private SearchResult searchResult;
	/**
	 * The collection is created once per instance, so repeated parses keep adding to it.
	 */
	private SearchItems searchItems = new SearchItems();

	/**
	 * Returns the collection even when parse fails, in which case it holds the results that closed
	 * before the error.
	 */
	public SearchItems returnResults(InputStream stream){
		parse(stream);
		return searchItems;
	}

	/**
	 * Returns the most recently created result, or null when no p element appears or parsing
	 * fails; use returnResults for the full list.
	 */
	public SearchResult parse(final InputStream stream){
		// These tags will be the root elements of our parser.
		RootElement root = new RootElement("products");
		Element resultElement = root.getChild("p");
		Element resultPer = resultElement.getChild("k");
		Element resultTitle = resultElement.getChild("t");
		Element resultPrice = resultElement.getChild("e");
		Element resultPriceOld = resultElement.getChild("o");
		Element resultCategory = resultElement.getChild("c");
		Element resultSubCategory = resultElement.getChild("s");
		Element resultIcon = resultElement.getChild("i");
		Element resultIconDate = resultElement.getChild("idate");
		// Setup Event Handlers
		// Here we are creating new searchResult in the start of the p element
		// and then add that to the searchItems and open it to write it
		resultElement.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {				
				searchResult =  new SearchResult();
			}
		});
		resultElement.setEndElementListener(new EndElementListener(){
			public void end() {
				// A result is added only at its end tag, so a p element cut off by a parse error
				// is not in the collection.
				searchItems.add(searchResult);
			}
		});
		// We get the data from all the element of a searchResult 
		resultPer.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setPerNumber(body);
			}
		});
		resultTitle.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setTitle(body);
			}
		});
		resultPrice.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setPrice(body);				
			}
		});
		resultPriceOld.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setPriceOld(body);
			}
		});
		resultCategory.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setCategory(body);
			}
		});
		resultSubCategory.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setSubCategory(body);
			}
		});
		resultIcon.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setIconURL(body);
			}
		});
		resultIconDate.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				searchResult.setIconURLDate(body);
			}
		});
		// Parsing goes through the RootElement content handler, not through the DefaultHandler
		// methods this class inherits.
		try {
			Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (SAXException e) {
			nvkErrorHandler.PostError(e);
			return(null);
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return(null);
		}
		return(searchResult);
	}
}
