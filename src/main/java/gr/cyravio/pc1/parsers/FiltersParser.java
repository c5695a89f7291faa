/*
 * Parses a filters XML stream into a Filters collection of FilterGroup objects, one per filter
 * element, each holding one Filter per value child. A group takes its title and key from the
 * filter element's attributes. Each Filter takes its key from the value element's key attribute
 * and its name from the value's text. The collection is a field created once per parser, so
 * returnFilters returns whatever was built even after a failed parse, and repeated parses append
 * to it.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.Filter;
import gr.cyravio.pc1.structures.FilterGroup;
import gr.cyravio.pc1.structures.Filters;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FiltersParser extends DefaultHandler {

    private Filter filter;
    private FilterGroup filterArray;
    private Filters filters;

    public FiltersParser() {
    	filters = new Filters();
    }

    public Filters returnFilters(InputStream in){
    	parse(in);
    	return filters;
    }
    
	public Filters parse(InputStream in) {

        RootElement root = new RootElement("filters");
        Element filterElement = root.getChild("filter");
        Element filterValueElement = filterElement.getChild("value");

        //SAVE A NEW FILTER GROUP EVERY TIME A FILTER TAG IS FOUND
        filterElement.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
				// An attribute missing from the tag comes through as null from getValue.
				filterArray = new FilterGroup();
				filterArray.setFilterTitle(attributes.getValue("title"));
				filterArray.setFilterKey(attributes.getValue("key"));
            }
        });
        filterElement.setEndElementListener(new EndElementListener(){
            public void end() {
            	// The group joins the collection only when the filter element closes, after all
            	// its values.
            	filters.add(filterArray);
            }
        });

        //CALL METHODS TO HANDLE THE VARIOUS XML ELEMENTS
        filterValueElement.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
            	filter = new Filter();
            	filter.setFilterKey(attributes.getValue("key"));
            }
        });
        filterValueElement.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { 
				filter.setFilterName(body); 
				// A value is added to its group once its text is complete; a value element outside
				// a filter element is not matched by these listeners.
				filterArray.addFilter(filter);
			}
		});

        
        //HANDLE THE PARSING PROCESS
		try {
	        Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
	        return filters;
        } catch (SAXException e) {
        	// Malformed XML is posted through PostError and other failures are printed; either way
        	// parse returns null.
        	nvkErrorHandler.PostError(e);
        } catch (Exception e) {
			nvkErrorHandler.PrintError(e);
	    }
		return null;
	}
}
