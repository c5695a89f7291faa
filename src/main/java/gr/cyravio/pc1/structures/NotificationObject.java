/*
 * Holds the fields of one notification and fills them by parsing an XML document whose root
 * element is notification. parse builds an android.sax element tree, registers one end-of-text
 * listener per child tag, then streams the input once through Xml.parse. Each listener writes its
 * trimmed text straight into a field of this same object. Sizes go through Integer.parseInt,
 * colours through Color.parseColor, gravities through GetGravity and icon names through
 * GetIconResourceId. Fields whose tags never appear keep their initial values, so parsing into a
 * used instance keeps values from the earlier document for every tag the new one lacks.
 */
package gr.cyravio.pc1.structures;

import android.graphics.Color;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.util.Xml.Encoding;
import android.view.Gravity;

import gr.cyravio.pc1.R;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkStrings;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Every field is a String, an int, an Integer or an enum, all of which Java serialization can
 * write, so an instance can be serialized whole.
 */
public class NotificationObject implements Serializable {
	/**
	 * Fixed so that instances serialized by one build still deserialize in another; changing it
	 * makes those stored forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 7521941952247379030L;
	
	/**
	 * Set from the type tag by a case-insensitive match; an unknown word sets SIMPLE, and a
	 * missing tag leaves the SIMPLE default below.
	 */
	public static enum NOTIFICATION_TYPE {SIMPLE, IMAGE, INBOX, SHOWCASE};
	
	public String id;
	public String category;
	public String action;
	public String title;
	public String message;
	public String ticker;
	
	public String large_icon;
	/**
	 * Changes only through the large_icon listener, which sets both fields together; assigning
	 * large_icon directly leaves this resource id as it was.
	 */
	public int large_icon_resource = R.drawable.notification_eshop;
	
	public String small_icon;
	public int small_icon_resource = R.drawable.notification_eshop;
	
	/**
	 * Stays SIMPLE when the document has no type tag, because only the type listener ever assigns
	 * it.
	 */
	public NOTIFICATION_TYPE type = NOTIFICATION_TYPE.SIMPLE;
	
	public String image_url;
	public String image_header;
	public String summary_text;
	public String image_text;
	/**
	 * Integer rather than int, so null means the tag was absent or its text was not a valid
	 * integer; unboxing it without a null check throws NullPointerException.
	 */
	public Integer image_text_size;
	public int image_text_background = 0; // Transparent
	public String image_price_text;
	/**
	 * Unlike the showcase gravities it starts at 0, with no gravity bits set, and becomes a
	 * Gravity mask only once an image_price_gravity tag is parsed.
	 */
	public int image_price_gravity;
	public Integer image_price_size;
	public int image_price_background = 0; // Transparent
	
	public String inbox_button_left_text;
	public String inbox_button_center_text;
	public String inbox_button_right_text;
	public String inbox_line1;
	public String inbox_line2;
	public String inbox_line3;
	public String inbox_line4;
	public String inbox_line5;
	
	public String showcase_title;
	public Integer showcase_title_size;
	
	public String showcase1_image;
	public String showcase1_text;
	public Integer showcase1_text_size;
	public String showcase1_price;
	public Integer showcase1_price_size;
	/**
	 * Starts at CENTER, but a present tag with an unrecognised value is replaced by GetGravity's
	 * TOP|LEFT fallback rather than kept at CENTER.
	 */
	public int showcase1_price_gravity = Gravity.CENTER;
	public String showcase1_action;
	
	public String showcase2_image;
	public String showcase2_text;
	public Integer showcase2_text_size;
	public String showcase2_price;
	public Integer showcase2_price_size;
	public int showcase2_price_gravity = Gravity.CENTER;
	public String showcase2_action;
	
	public String showcase3_image;
	public String showcase3_text;
	public Integer showcase3_text_size;
	public String showcase3_price;
	public Integer showcase3_price_size;
	public int showcase3_price_gravity = Gravity.CENTER;
	public String showcase3_action;
	
	/**
	 * Fills this instance from the XML in input and returns it, or returns null if the parser
	 * throws. Listeners are only registered here; none run until Xml.parse at the end drives the
	 * SAX events through them.
	 */
	public NotificationObject parse(InputStream input) {
		// getChild with a bare local name matches only direct children in no namespace, so nested
		// copies of these tags and any unlisted tags are ignored.
		RootElement root = new RootElement("notification");
	    Element elmId = root.getChild("id");
	    Element elmCategory = root.getChild("category");
	    Element elmAction = root.getChild("action");
	    Element elmTitle = root.getChild("title");
	    Element elmMessage = root.getChild("message");
	    Element elmTicker = root.getChild("ticker");
	    Element elmLargeIcon = root.getChild("large_icon");
	    Element elmSmallIcon = root.getChild("small_icon");
	    Element elmType = root.getChild("type");
	    
	    Element elmImageUrl = root.getChild("image_url");
	    Element elmImageHeader = root.getChild("image_header");
	    Element elmSummaryText = root.getChild("summary_text");
	    Element elmImageText = root.getChild("image_text");
	    Element elmImageTextSize = root.getChild("image_text_size");
	    Element elmImageTextBackground = root.getChild("image_text_background");
	    Element elmImagePriceText = root.getChild("image_price_text");
	    Element elmImagePriceGravity = root.getChild("image_price_gravity");
	    Element elmImagePriceSize = root.getChild("image_price_size");
	    Element elmImagePriceBackground = root.getChild("image_price_background");
	    
	    Element elmInboxButtonLeftText = root.getChild("inbox_button_left_text");
	    Element elmInboxButtonCenterText = root.getChild("inbox_button_center_text");
	    Element elmInboxButtonRightText = root.getChild("inbox_button_right_text");
	    Element elmInboxLine1 = root.getChild("inbox_line1");
	    Element elmInboxLine2 = root.getChild("inbox_line2");
	    Element elmInboxLine3 = root.getChild("inbox_line3");
	    Element elmInboxLine4 = root.getChild("inbox_line4");
	    Element elmInboxLine5 = root.getChild("inbox_line5");
	    
	    Element elmShowcaseTitle = root.getChild("showcase_title");
	    Element elmShowcaseTitleSize = root.getChild("showcase_title_size");
	    
	    Element elmShowcase1Image = root.getChild("showcase1_image");
	    Element elmShowcase1Text = root.getChild("showcase1_text");
	    Element elmShowcase1TextSize = root.getChild("showcase1_text_size");
	    Element elmShowcase1Price = root.getChild("showcase1_price");
	    Element elmShowcase1PriceSize = root.getChild("showcase1_price_size");
	    Element elmShowcase1PriceGravity = root.getChild("showcase1_price_gravity");
	    Element elmShowcase1Action = root.getChild("showcase1_action");
	    
	    Element elmShowcase2Image = root.getChild("showcase2_image");
	    Element elmShowcase2Text = root.getChild("showcase2_text");
	    Element elmShowcase2TextSize = root.getChild("showcase2_text_size");
	    Element elmShowcase2Price = root.getChild("showcase2_price");
	    Element elmShowcase2PriceSize = root.getChild("showcase2_price_size");
	    Element elmShowcase2PriceGravity = root.getChild("showcase2_price_gravity");
	    Element elmShowcase2Action = root.getChild("showcase2_action");
	    
	    Element elmShowcase3Image = root.getChild("showcase3_image");
	    Element elmShowcase3Text = root.getChild("showcase3_text");
	    Element elmShowcase3TextSize = root.getChild("showcase3_text_size");
	    Element elmShowcase3Price = root.getChild("showcase3_price");
	    Element elmShowcase3PriceSize = root.getChild("showcase3_price_size");
	    Element elmShowcase3PriceGravity = root.getChild("showcase3_price_gravity");
	    Element elmShowcase3Action = root.getChild("showcase3_action");
	    
	    // A listener runs when its closing tag is reached and receives that element's text. If a
	    // tag occurs twice, the later text overwrites the earlier one.
	    elmId.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          id = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmCategory.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          category = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmAction.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          action = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmTitle.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          title = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmMessage.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          message = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmTicker.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          ticker = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmImageUrl.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          image_url = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmImageHeader.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          image_header = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmSummaryText.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		summary_text = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmImageText.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          image_text = nvkStrings.Trim(body);
	        }
	    });
	    
	    // Color.parseColor accepts #RRGGBB, #AARRGGBB and a small set of colour names, so
	    // "#80FF0000" gives 0x80FF0000, half-transparent red. Text it rejects throws, and the
	    // catch leaves the previous value, 0 by default.
	    elmImageTextBackground.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	try {
	        		image_text_background = Color.parseColor(nvkStrings.Trim(body));
	        	} catch(Exception e) {
	        		// In case "#aabbff" is not supported...
	        	}
	        }
	    });
	    
	    elmImagePriceText.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          image_price_text = nvkStrings.Trim(body);
	        }
	    });
	    
	    // The trimmed text is mapped through GetGravity, so an unknown keyword here still
	    // overwrites the field with TOP|LEFT.
	    elmImagePriceGravity.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	image_price_gravity = GetGravity(nvkStrings.Trim(body));
	        }
	    });
	    
	    elmImagePriceBackground.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	try {
	        		image_price_background = Color.parseColor(nvkStrings.Trim(body));
	        	} catch(Exception e) {
	        		// In case "#aabbff" is not supported...
	        	}
	        }
	    });
	    
	    elmInboxButtonLeftText.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	          inbox_button_left_text = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmInboxButtonCenterText.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	inbox_button_center_text = nvkStrings.Trim(body);
	        }
	    });
	    
	    elmInboxButtonRightText.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	inbox_button_right_text = nvkStrings.Trim(body);
	        }
	    });
	    
	    // For example "14" becomes 14, while "14sp" or an empty body throws NumberFormatException,
	    // which is swallowed, so the field stays null.
	    elmImagePriceSize.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	try {
	        		image_price_size = Integer.parseInt(nvkStrings.Trim(body));
	        	} catch(Exception e) {
	        		// In case provided value is not an integer...
	        	}
	        }
	    });
	    
	    elmImageTextSize.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	try {
	        		image_text_size = Integer.parseInt(nvkStrings.Trim(body));
	        	} catch(Exception e) {
	        		// In case provided value is not an integer...
	        	}
	        }
	    });
	    
	    elmInboxLine1.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		inbox_line1 = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmInboxLine2.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		inbox_line2 = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmInboxLine3.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		inbox_line3 = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmInboxLine4.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		inbox_line4 = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmInboxLine5.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		inbox_line5 = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcaseTitle.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase_title = nvkStrings.Trim(body);
	    	}
	    });
	    
	    // Uses the same integer pattern as the other sizes: invalid text leaves
	    // showcase_title_size null rather than raising an error out of parse.
	    elmShowcaseTitleSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase_title_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    // The three showcase slots repeat one identical set of seven listeners, so a change to how
	    // one slot is parsed needs the same change in the other two.
	    elmShowcase1Image.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase1_image = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase1Text.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase1_text = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase1TextSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase1_text_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase1Price.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase1_price = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase1PriceSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase1_price_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase1Action.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase1_action = nvkStrings.Trim(body);
	    	}
	    });
	    
	    // Registration order has no effect; listeners fire in the order the tags appear in the
	    // document.
	    elmShowcase1PriceGravity.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase1_price_gravity = GetGravity(nvkStrings.Trim(body));
	    	}
	    });
	    
	    elmShowcase2Image.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase2_image = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase2Text.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase2_text = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase2TextSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase2_text_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase2Price.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase2_price = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase2PriceSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase2_price_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase2Action.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase2_action = nvkStrings.Trim(body);
	    	}
	    });
	    
	    // Slot 2 gravity follows the same rule as slot 1: CENTER until the tag appears, then
	    // whatever GetGravity returns.
	    elmShowcase2PriceGravity.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase2_price_gravity = GetGravity(nvkStrings.Trim(body));
	    	}
	    });
	    
	    elmShowcase3Image.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase3_image = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase3Text.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase3_text = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase3TextSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase3_text_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase3Price.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase3_price = nvkStrings.Trim(body);
	    	}
	    });
	    
	    elmShowcase3PriceSize.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		try {
	    			showcase3_price_size = Integer.parseInt(nvkStrings.Trim(body));
	    		} catch(Exception e) {
	    			// In case provided value is not an integer...
	    		}
	    	}
	    });
	    
	    elmShowcase3Action.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase3_action = nvkStrings.Trim(body);
	    	}
	    });
	    
	    // Slot 3 gravity is likewise left at CENTER only while its tag is absent.
	    elmShowcase3PriceGravity.setEndTextElementListener(new EndTextElementListener() {
	    	public void end(String body) {
	    		showcase3_price_gravity = GetGravity(nvkStrings.Trim(body));
	    	}
	    });
	    
	    // Sets the name and its drawable together, so they stay consistent. A name
	    // GetIconResourceId does not know resets the resource to notification_eshop, even if an
	    // earlier tag had chosen another.
	    elmLargeIcon.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	large_icon = nvkStrings.Trim(body);
	        	large_icon_resource = GetIconResourceId(large_icon);
	        }
	    });
	    
	    // Same pairing for the small icon; both icon defaults equal GetIconResourceId's fallback,
	    // so a missing tag and an unknown name give the same drawable.
	    elmSmallIcon.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	small_icon = nvkStrings.Trim(body);
	        	small_icon_resource = GetIconResourceId(small_icon);
	        }
	    });
	    
	    elmType.setEndTextElementListener(new EndTextElementListener() {
	        public void end(String body) {
	        	// The null check guards the string calls below; a null result from the trim sets
	        	// SIMPLE instead of throwing inside the parser.
	        	String strType = nvkStrings.Trim(body);
	        	if(strType == null) {
	        		type = NOTIFICATION_TYPE.SIMPLE;
	        	} else {
	        		strType = strType.replaceAll("[^\\p{Print}]", ""); // Remove non printable characters...
	        		// Matching ignores case, so "IMAGE", "Image" and "image" all give IMAGE.
	        		if(strType.equalsIgnoreCase("simple")) {
	        			type = NOTIFICATION_TYPE.SIMPLE;
	        		} else if(strType.equalsIgnoreCase("image")) {
	        			type = NOTIFICATION_TYPE.IMAGE;
	        		} else if(strType.equalsIgnoreCase("inbox")) {
	        			type = NOTIFICATION_TYPE.INBOX;
	        		} else if(strType.equalsIgnoreCase("showcase")) {
	        			type = NOTIFICATION_TYPE.SHOWCASE;
	        		} else {
	        			type = NOTIFICATION_TYPE.SIMPLE; // Default type is SIMPLE if it is not explicitly defined...
	        		}
	        	}
	        }
	    });
	    
	    // Parsing is synchronous: every listener above runs inside this call, on this thread,
	    // before it returns.
	    try {
			Xml.parse(input, Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			nvkErrorHandler.PrintError(e);
			return null;
		}
	    
	    // Returning this lets a caller write new NotificationObject().parse(stream) and test the
	    // result for null.
	    return this;
	}
	
	/**
	 * Maps a placement keyword, compared after lowercasing, to a Gravity bit mask. Null or any
	 * unmatched word gives TOP|LEFT; for example "Bottom_Right" lowercases to "bottom_right" and
	 * yields BOTTOM|RIGHT.
	 */
	private int GetGravity(String gravityString) {
		int returnValue = Gravity.TOP | Gravity.LEFT;
		
		if(gravityString == null) {
			return returnValue;
		}
		
		// Listed explicitly even though it equals the default, so "top_left" and an unknown word
		// give the same result.
		if(gravityString.toLowerCase().equals("top_left")) {
			returnValue = Gravity.TOP | Gravity.LEFT;
		} else if(gravityString.toLowerCase().equals("left")) {
			// Plain "left" and "right" centre vertically, while plain "top" and "bottom" centre
			// horizontally, so each single-side keyword centres along the other axis.
			returnValue = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		} else if(gravityString.toLowerCase().equals("bottom_left")) {
			returnValue = Gravity.BOTTOM | Gravity.LEFT;
		} else if(gravityString.toLowerCase().equals("top_right")) {
			returnValue = Gravity.TOP | Gravity.RIGHT;
		} else if(gravityString.toLowerCase().equals("right")) {
			returnValue = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		} else if(gravityString.toLowerCase().equals("bottom_right")) {
			returnValue = Gravity.BOTTOM | Gravity.RIGHT;
		} else if(gravityString.toLowerCase().equals("top")) {
			returnValue = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else if(gravityString.toLowerCase().equals("bottom")) {
			returnValue = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		} else if(gravityString.toLowerCase().equals("center")) {
			// Gravity.CENTER already combines both centring flags, so no other bit is OR-ed in.
			returnValue = Gravity.CENTER;
		}
		
		return returnValue;
	}
	
	/**
	 * Maps an icon name, compared after lowercasing, to a drawable resource id. Null or any other
	 * name falls back to notification_eshop; for example "Deals" gives notification_deals, while
	 * "sale" gives notification_eshop.
	 */
	private int GetIconResourceId(String iconString) {
		int returnValue = R.drawable.notification_eshop;
		
		if(iconString == null) {
			return returnValue;
		}
		
		// Only these three names select another drawable; adding an icon means adding a branch
		// here and the matching drawable resource.
		if(iconString.toLowerCase().equals("crazy")) {
			returnValue = R.drawable.notification_crazy;
		} else if(iconString.toLowerCase().equals("specials")) {
			returnValue = R.drawable.notification_specials;
		} else if(iconString.toLowerCase().equals("deals")) {
			returnValue = R.drawable.notification_deals;
		}
		
		return returnValue;
	}
}
