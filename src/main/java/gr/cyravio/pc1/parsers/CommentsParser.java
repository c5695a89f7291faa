/*
 * Parses a reviews XML stream with Android's SAX element listeners into one ItemX: the rating
 * image and number, the users_rating header, and the list of non-blank comment texts. The item is
 * a field kept across calls, so parsing again overwrites the scalar fields and resets the comment
 * list.
 */
package gr.cyravio.pc1.parsers;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import gr.cyravio.pc1.structures.ItemX;
import gr.cyravio.statics.nvkErrorHandler;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommentsParser {
	private ItemX item = new ItemX();
	public ItemX returnItem(InputStream in) {
		// The result of parse is ignored, so this returns the field even after a failed parse,
		// possibly half filled.
		parse(in);
		return item;
	}
	public ItemX parse(InputStream in) {

        RootElement root = new RootElement("reviews");
        Element itemRatingImageRoot = root.getChild("rating_image");
        Element itemRatingNumberRoot = root.getChild("rating_number");
        Element itemUsersRatingRoot = root.getChild("users_rating");
        Element itemUsersRatingHeaderRoot = itemUsersRatingRoot.getChild("users_rating_header");
        Element itemUsersRatingCommentRoot = itemUsersRatingRoot.getChild("comment");

        itemUsersRatingRoot.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Each users_rating element restarts the comment list, so only the comments of the
				// last block remain.
				item.userComments.clear();
			}
        });
        
		itemUsersRatingHeaderRoot.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { item.UserRatingHeader = body; } 
		});

		itemUsersRatingCommentRoot.setEndTextElementListener(new EndTextElementListener(){ 
			// Whitespace-only comments are dropped, but the comments that are kept are stored
			// untrimmed.
			public void end(String body) { if (body.trim().length()>0) item.userComments.add(body); } 
		});
		
		itemRatingNumberRoot.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { item.RatingNumber = body; } 
		});

		itemRatingImageRoot.setEndTextElementListener(new EndTextElementListener(){ 
			public void end(String body) { item.RatingImage = body; } 
		});

        //HANDLE THE PARSING PROCESS
		try {
	        Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
	        return item;
        } catch (SAXException e) {
			// Malformed XML is posted through PostError, while other failures are only printed;
			// both give null.
			nvkErrorHandler.PostError(e);
        } catch (Exception e) {
			nvkErrorHandler.PrintError(e);
	    }
		return null;
	}
}
