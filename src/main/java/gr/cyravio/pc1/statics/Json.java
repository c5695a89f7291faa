/*
 * Reads typed values out of minimal-json objects without throwing, turning missing keys, JSON
 * nulls and the string "null" into empty defaults according to two flags. Each getter first looks
 * the name up as a literal key. Only when that key is absent and the static delimiter is set does
 * CheckDelimiters split off the first path segment, and the getter then recurses into asObject of
 * that segment with the rest. The short overloads use the static flags, the primitive getters fall
 * back to 0 or false, and the Parse methods wrap the library reader with casts.
 */
package gr.cyravio.pc1.statics;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.Reader;

public class Json {

	/**
	 * Both constants are regular expressions for String.split; the dot is escaped so it matches a
	 * literal dot.
	 */
	public static final String DELIMITER_DOT = "\\.";
	public static final String DELIMITER_SLASH = "/";
	
	/**
	 * Static defaults shared by every short overload and by path recursion, which always descends
	 * through the two-argument asObject; changing them affects all callers.
	 */
	public static boolean null_to_empty = true;
	public static boolean missing_to_empty = true;
	/**
	 * null turns path lookup off so names are only literal keys; set it to a DELIMITER constant to
	 * enable it.
	 */
	public static String delimiter = null;		// DELIMITER_xxx
	
	// splits a path name into its first segment and the rest, or returns null if it has no delimiter
	private static String[] CheckDelimiters(String name) {
		
		// Backslashes are stripped so the regex form can serve for a literal contains check and
		// for rejoining the remaining segments.
		String delimiter_clean = delimiter == null ? null : delimiter.replace("\\", "");
		
		// Names of two characters or fewer are never split.
		if (name == null || name.length() <= 2 || delimiter == null || !name.contains(delimiter_clean)) {
			return null;
		}
		
		// Rejoins everything after the first segment, e.g. with DELIMITER_DOT "a.b.c" gives {"a",
		// "b.c"}, so deeper levels are resolved one recursion at a time.
		StringBuilder sb = new StringBuilder();
		String[] seqs = name.split(delimiter);
		for (int i = 1; i < seqs.length; i++) {
			
			sb.append(sb.length() > 0 ? delimiter_clean : "");
			sb.append(seqs[i]);
		}
		
		return new String[] {seqs[0], sb.toString()};
	}
	
	
	

	/**
	 * True when name is a direct key or a path whose parent objects lead to that key; any null
	 * input or exception yields false.
	 */
	public static boolean hasKey(JsonObject json, String name) {
		boolean b = false;
		try {
			if (json == null || Strings.isEmptyOrNull(name) || json.names() == null) {
				// do nothing
			} else if (json.names().contains(name)) {
				b = true;
			} else {
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					// With the default flags a missing parent becomes an empty object, whose names
					// never contain the key, so the result is false rather than an exception.
					b = hasKey(asObject(json, segments[0]), segments[1]);
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return b;
	}
	
	
	
	public static String asString(JsonObject json, String name) {
		return asString(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * A missing literal key yields "" only when null_to_empty. A null json, or a value that is not
	 * a JSON string (numbers, booleans, JSON null), makes the lookup or asString throw, and the
	 * catch yields "" only when missing_to_empty; otherwise the result is null.
	 */
	public static String asString(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		String s = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						s = "";
					}
				} else {
					s = asString(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				// Strings spelled null in any case, e.g. "NULL", are treated like a JSON null.
				if (value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						s = "";
					}
				} else {
					s = value.asString();
				}
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				s = "";
			}
		}
		return s;
	}
	
	
	
	public static String asForceString(JsonObject json, String name) {
		return asForceString(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * Unlike asString, non-string values are returned as their JSON text, e.g. the number 12
	 * becomes "12" and an object becomes its serialized form.
	 */
	public static String asForceString(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		String s = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						s = "";
					}
				} else {
					s = asForceString(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}

			} else {
				// A real JSON null is checked before the non-string branch so it is not returned
				// as the text null.
				if (value.isNull()) {
					if (null_to_empty) {
						s = "";
					}
				} else if (!value.isString()) {
					s = value.toString();
				} else if (value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						s = "";
					}
				} else {
					s = value.asString();
				}
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				s = "";
			}
		}
		return s;
	}
	
	
	
	public static JsonArray asArray(JsonObject json, String name) {
		return asArray(json, name, null_to_empty, missing_to_empty);
	}
	
	public static JsonArray asArray(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		JsonArray array = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					// A missing array becomes a new empty array when null_to_empty; a value of
					// another type makes asArray throw and falls to the catch.
					array = null_to_empty ? new JsonArray() : null;
				} else {
					array = asArray(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				array = value.asArray();
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				array = new JsonArray();
			}
		}
		return array;
	}
	
	
	
	public static JsonObject asObject(JsonObject json, String name) {
		return asObject(json, name, null_to_empty, missing_to_empty);
	}
	
	public static JsonObject asObject(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		JsonObject object = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					// asObject is also the path-walking step for every other getter: an empty
					// object here makes a missing parent end in the caller's missing-key branch
					// instead of its catch.
					object = null_to_empty ? new JsonObject() : null;
				} else {
					object = asObject(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				object = value.asObject();
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				object = new JsonObject();
			}
		}
		return object;
	}

	
	
	/**
	 * Returns 0 for anything missing or unreadable: numeric strings such as "3.5" are parsed, JSON
	 * numbers are read directly, and other types make asFloat throw into the outer catch.
	 */
	public static float asFloat(JsonObject json, String name) {
		float f = 0;
		try {
						
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					f = asFloat(asObject(json, segments[0]), segments[1]);
				}
				
			} else {
				if (value.isString()) {
					try {
						f = Float.parseFloat(value.asString()); 
					} catch (Exception e) {
						// do nothing
					}
				} else {
					f = value.asFloat();
				}
			}
			
		} catch (Exception e) {
			// do nothing
		}
		return f;
	}

	
	public static Float asForceFloat(JsonObject json, String name) {
		return asForceFloat(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * Unlike asFloat the result can be null, since each failure maps to 0 only when the matching
	 * flag is set. Quotes inside a string are stripped before parsing, so "\"7\"" gives 7.
	 */
	public static Float asForceFloat(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		Float f = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						f = 0f;
					}
				} else {
					f = asForceFloat(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				if (value.isString() && value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						f = 0f;
					}
				} else if (value.isString()) {
					try {
						f = Float.parseFloat(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							f = 0f;
						}
					}
				} else if (!value.isNumber()) {
					try {
						f = Float.parseFloat(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							f = 0f;
						}
					}
				} else {
					f = value.asFloat();
				}
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				f = 0f;
			}
		}
		return f;
	}
	
	
	
	/**
	 * Integer.parseInt rejects decimal strings, so "3.5" gives 0.
	 */
	public static int asInt(JsonObject json, String name) {
		int i = 0;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					i = asInt(asObject(json, segments[0]), segments[1]);
				}
				
			} else {
				if (value.isString()) {
					try {
						i = Integer.parseInt(value.asString()); 
					} catch (Exception e) {
						// do nothing
					}
				} else {
					i = value.asInt();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return i;
	}
	
	
	public static Integer asForceInt(JsonObject json, String name) {
		return asForceInt(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * Same rules as asForceFloat, producing an Integer.
	 */
	public static Integer asForceInt(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		Integer i = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						i = 0;
					}
				} else {
					i = asForceInt(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				if (value.isString() && value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						i = 0;
					}
				} else if (value.isString()) {
					try {
						i = Integer.parseInt(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							i = 0;
						}
					}
				} else if (!value.isNumber()) {
					try {
						i = Integer.parseInt(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							i = 0;
						}
					}
				} else {
					i = value.asInt();
				}
			}
			
		} catch (Exception e) {
			if (missing_to_empty) {
				i = 0;
			}
		}
		return i;
	}
	
	
	
	public static long asLong(JsonObject json, String name) {
		long l = 0;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					l = asLong(asObject(json, segments[0]), segments[1]);
				}
				
			} else {
				if (value.isString()) {
					try {
						l = Long.parseLong(value.asString()); 
					} catch (Exception e) {
						// do nothing
					}
				} else {
					l = value.asLong();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return l;
	}
	
	
	public static Long asForceLong(JsonObject json, String name) {
		return asForceLong(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * Same rules as asForceFloat, producing a Long.
	 */
	public static Long asForceLong(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		Long l = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						l = 0L;
					}
				} else {
					l = asForceLong(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				if (value.isString() && value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						l = 0L;
					}
				} else if (value.isString()) {
					try {
						l = Long.parseLong(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							l = 0L;
						}
					}
				} else if (!value.isNumber()) {
					try {
						l = Long.parseLong(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							l = 0L;
						}
					}
				} else {
					l = value.asLong();
				}
			}
		} catch (Exception e) {
			if (missing_to_empty) {
				l = 0L;
			}
		}
		return l;
	}

	
	
	public static double asDouble(JsonObject json, String name) {
		double d = 0;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					d = asDouble(asObject(json, segments[0]), segments[1]);
				}
				
			} else {
				if (value.isString()) {
					try {
						d = Double.parseDouble(value.asString()); 
					} catch (Exception e) {
						// do nothing
					}
				} else {
					d = value.asDouble();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return d;
	}
	
	
	public static Double asForceDouble(JsonObject json, String name) {
		return asForceDouble(json, name, null_to_empty, missing_to_empty);
	}
	
	/**
	 * Same rules as asForceFloat, producing a Double.
	 */
	public static Double asForceDouble(JsonObject json, String name, boolean null_to_empty, boolean missing_to_empty) {
		Double d = null;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments == null) {
					if (null_to_empty) {
						d = 0d;
					}
				} else {
					d = asForceDouble(asObject(json, segments[0]), segments[1], null_to_empty, missing_to_empty);
				}
				
			} else {
				if (value.isString() && value.asString().toLowerCase().equals("null")) {
					if (null_to_empty) {
						d = 0d;
					}
				} else if (value.isString()) {
					try {
						d = Double.parseDouble(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							d = 0d;
						}
					}
				} else if (!value.isNumber()) {
					try {
						d = Double.parseDouble(value.asString().replace("\"", ""));
					} catch (Exception e) {
						if (null_to_empty) {
							d = 0d;
						}
					}
				} else {
					d = value.asDouble();
				}
			}
		} catch (Exception e) {
			if (missing_to_empty) {
				d = 0d;
			}
		}
		return d;
	}
	
	
	/**
	 * Boolean.parseBoolean never throws and returns true only for "true" in any letter case, so
	 * "yes" or "1" give false.
	 */
	public static boolean asBoolean(JsonObject json, String name) {
		boolean b = false;
		try {
			
			JsonValue value = json.get(name);
			if (value == null) {
				
				String[] segments = CheckDelimiters(name);
				if (segments != null) {
					b = asBoolean(asObject(json, segments[0]), segments[1]);
				}
				
			} else {
				if (value.isString()) {
					try {
						b = Boolean.parseBoolean(value.asString()); 
					} catch (Exception e) {
						// do nothing
					}
				} else {
					b = value.asBoolean();
				}
			}
		} catch (Exception e) {
			// do nothing
		}
		return b;
	}
	

	// ------------------------------------------------------------------------------------------
	
	
	
	public static JsonObject ParseAsObject(String string) {
		// The cast throws ClassCastException when the text holds another top-level type, e.g. an
		// array.
		return (JsonObject) Parse(string);
	}
	public static JsonArray ParseAsArray(String string) {
		return (JsonArray) Parse(string);
	}
	
	/**
	 * Malformed text makes the library throw; nothing here catches it.
	 */
	public static JsonValue Parse(String string) {
		return JsonValue.readFrom(string);
	}
	
	// ------------------------------------------------------------------------------------------
	
	
	
	public static JsonObject ParseAsObject(Reader reader) throws IOException {
		return (JsonObject) Parse(reader);
	}
	public static JsonArray ParseAsArray(Reader reader) throws IOException {
		return (JsonArray) Parse(reader);
	}

	/**
	 * Reads one whole JSON value from the reader; an IOException from the reader propagates to the
	 * caller.
	 */
	public static JsonValue Parse(Reader reader) throws IOException {
		return JsonValue.readFrom(reader);
	}
	
}
