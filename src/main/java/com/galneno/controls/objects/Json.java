/*
 * Reads typed values out of minimal-json objects without throwing, and wraps parsing and Gson
 * output. Every getter first looks the key up directly. Only when that misses and the static
 * delimiter is set does it split the key into a head and a remainder, fetch the head with asObject
 * and recurse on the remainder, so a path like "a.b.c" walks down through nested objects. The
 * three static fields are process-wide settings shared by all callers: delimiter turns path lookup
 * on, and null_to_empty and missing_to_empty choose whether absent, null or failed reads give
 * empty values or zeros instead of null. The primitive getters ignore those flags and return 0 or
 * false on any miss.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.Strings;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;

public class Json {
	/**
	 * Regex form of a dot, because CheckDelimiters passes delimiter to String.split; the backslash
	 * is stripped when testing for the delimiter or rejoining with it.
	 */
	public static final String DELIMITER_DOT = "\\.";
	public static final String DELIMITER_SLASH = "/";

	/**
	 * Null turns path lookup off entirely; set it to DELIMITER_DOT, DELIMITER_SLASH or another
	 * regex to turn it on. Being static, it changes lookups for every caller at once.
	 */
	public static String delimiter = null;
	/**
	 * Default for the short overloads: when true, a missing key or a string value equal to "null"
	 * in any case gives an empty string, an empty container or zero instead of null.
	 */
	public static boolean null_to_empty = false;
	/**
	 * Default for the short overloads: when true, a read that throws, such as one on a null object
	 * or on a value of the wrong JSON type, gives an empty value instead of null.
	 */
	public static boolean missing_to_empty = false;

	/**
	 * Splits a path into its first segment and the rest, and rejoins the rest with the unescaped
	 * delimiter. With delimiter "\\." and key "a.b.c", split gives [a, b, c] and the result is [a,
	 * "b.c"]. Returns null when paths are off, when the key is null or at most two characters
	 * long, or when it holds no delimiter; that null ends the recursion in the getters.
	 */
	private static String[] CheckDelimiters(String key) {
		String token = "";
		String delimiter_without_backslash = delimiter == null ? null : delimiter.replace("\\", "");

		if (key != null && key.length() > 2 && delimiter != null && key.contains(delimiter_without_backslash)) {
			StringBuilder token_builder= new StringBuilder();

			String[] split = key.split(delimiter);
			// Starting at 1 skips the head, and separators go only between segments, so the rest
			// never gets a leading delimiter.
			for (int i = 1; i < split.length; i++) {
				token_builder.append((token_builder.length() > 0 ? delimiter_without_backslash : "")).append(split[i]);
			}

			token = token_builder.toString();
			return new String[]{split[0], token};
		}

		return null;
	}

	/**
	 * True when the key exists directly or, failing that, as a delimited path through nested
	 * objects. Any exception during the walk counts as absent.
	 */
	public static boolean hasKey(JsonObject json_object, String key) {
		try {
			if (json_object != null && !Strings.isEmptyOrNull(key)) {
				if (json_object.names() == null) {
					return false;
				}

				// A literal key that contains the delimiter is matched here first, so a real key
				// named "a.b" wins over a nested path.
				if (json_object.names().contains(key)) {
					return true;
				}

				String[] keys = CheckDelimiters(key);
				if (keys != null) {
					// The intermediate lookup uses asObject with the static flags. A null head
					// object makes the recursive call return false at the null check.
					return hasKey(asObject(json_object, keys[0]), keys[1]);
				}
			}
		} catch (Exception ex) {
			return false;
		}

		return false;
	}

	public static String asString(JsonObject json_object, String key) {
		return asString(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * A null object, a value that is not a JSON string, or any other exception lands in the catch
	 * and uses missing_to_empty. The string "null" in any case is treated like an absent value and
	 * follows null_to_empty.
	 */
	public static String asString(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return null_to_empty ? "" : null;
				}

				// The head object is fetched with the static flags, while the flags passed in
				// apply only to the remaining path.
				return asString(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			return value.asString().toLowerCase().equals("null") ? (null_to_empty ? "" : null) : value.asString();
		}catch (Exception ex) {
			return missing_to_empty ? "" : null;
		}
	}
	public static String asForceString(JsonObject json_object, String key) {
		return asForceString(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Unlike asString, this returns non-string values as their JSON text through toString, so the
	 * number 5 gives "5" and an object gives its serialized form.
	 */
	public static String asForceString(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);
			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return null_to_empty ? "" : null;
				}

				return asForceString(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			if (value == null) {
				return null_to_empty ? "" : null;
			}
			if (value.isString()) {
				if (value.asString().toLowerCase().equals("null")) {
					return (null_to_empty ? "" : null);
				}

				return value.asString();
			}else {
				return value.toString();
			}
		}catch (Exception ex) {
			return missing_to_empty ? "" : null;
		}
	}

	public static JsonArray asArray(JsonObject json_object, String key) {
		return asArray(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * A value of another JSON type fails in value.asArray and goes to the catch, so
	 * missing_to_empty, not null_to_empty, decides between an empty JsonArray and null.
	 */
	public static JsonArray asArray(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? new JsonArray() : null);
				}
				return asArray(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			return value.asArray();
		}catch (Exception ex) {
			return missing_to_empty ? new JsonArray() : null;
		}
	}

	public static JsonObject asObject(JsonObject json_object, String key) {
		return asObject(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Every path walk also uses this method to descend one level, so the way it handles a missing
	 * head shapes all the other getters.
	 */
	public static JsonObject asObject(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);
			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? new JsonObject() : null);
				}
				return asObject(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			return value.asObject();
		}catch (Exception ex) {
			return missing_to_empty ? new JsonObject() : null;
		}
	}

	/**
	 * Primitive variant: it ignores the static flags and returns 0 for any absent, unparsable or
	 * wrongly typed value. A string such as "3.5" is parsed and gives 3.5f.
	 */
	public static float asFloat(JsonObject json_object, String key) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return 0;
				}
				return asFloat(asObject(json_object, keys[0]), keys[1]);
			}

			return value.isString() ? Float.parseFloat(value.asString()) : value.asFloat();
		}catch (Exception ex) {
			return 0;
		}
	}
	public static Float asForceFloat(JsonObject json_object, String key) {
		return asForceFloat(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Boxed variant that can return null. Numbers are read directly, and strings have double
	 * quotes stripped before parsing, so "\"4.5\"" gives 4.5f. A parse failure follows
	 * null_to_empty, while an exception outside the inner tries, such as one on a null object,
	 * follows missing_to_empty.
	 */
	public static Float asForceFloat(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? 0f : null);
				}
				return asForceFloat(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			if (value.isString() && value.asString().toLowerCase().equals("null")) {
				return (null_to_empty ? 0f : null);
			}

			if (!value.isString()) {
				if (value.isNumber()) {
					return value.asFloat();
				}else {
					// Booleans, objects and arrays reach this branch. Their asString call throws,
					// so they end in the inner catch and follow null_to_empty.
					try {
						return Float.parseFloat(value.asString().replace("\"", ""));
					}catch (Exception e2) {
						return (null_to_empty ? 0f : null);
					}
				}

			}else {
				try {
					return Float.parseFloat(value.asString().replace("\"", ""));
				}catch (Exception e2) {
					return (null_to_empty ? 0f : null);
				}
			}
		}catch (Exception ex) {
			return missing_to_empty ? 0f : null;
		}
	}

	/**
	 * Same rules as asFloat: strings go through Integer.parseInt, so "12" gives 12 while "12.5"
	 * fails and gives 0.
	 */
	public static int asInt(JsonObject json_object, String key) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return 0;
				}
				return asInt(asObject(json_object, keys[0]), keys[1]);
			}

			return value.isString() ? Integer.parseInt(value.asString()) : value.asInt();
		}catch (Exception ex) {
			return 0;
		}
	}
	public static Integer asForceInt(JsonObject json_object, String key) {
		return asForceInt(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Same flow as asForceFloat but with Integer.parseInt. A quoted string such as "\"7\"" gives
	 * 7, and "null" in any case follows null_to_empty.
	 */
	public static Integer asForceInt(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? 0 : null);
				}
				return asForceInt(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			if (value.isString() && value.asString().toLowerCase().equals("null")) {
				return (null_to_empty ? 0 : null);
			}

			if (!value.isString()) {
				if (value.isNumber()) {
					return value.asInt();
				}else {
					try {
						return Integer.parseInt(value.asString().replace("\"", ""));
					}catch (Exception e2) {
						return (null_to_empty ? 0 : null);
					}
				}

			}else {
				try {
					return Integer.parseInt(value.asString().replace("\"", ""));
				}catch (Exception e2) {
					return (null_to_empty ? 0 : null);
				}
			}
		}catch (Exception ex) {
			return (missing_to_empty ? 0 : null);
		}
	}

	/**
	 * Same rules as asInt, using Long.parseLong for string values.
	 */
	public static long asLong(JsonObject json_object, String key) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return 0;
				}
				return asLong(asObject(json_object, keys[0]), keys[1]);
			}

			return value.isString() ? Long.parseLong(value.asString()) : value.asLong();
		}catch (Exception ex) {
			return 0;
		}
	}
	public static Long asForceLong(JsonObject json_object, String key) {
		return asForceLong(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Mirrors asForceInt with Long values and 0L as the empty value.
	 */
	public static Long asForceLong(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? 0L : null);
				}
				return asForceLong(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			if (value.isString() && value.asString().toLowerCase().equals("null")) {
				return (null_to_empty ? 0L : null);
			}

			if (!value.isString()) {
				if (value.isNumber()) {
					return value.asLong();
				}else {
					try {
						return Long.parseLong(value.asString().replace("\"", ""));
					}catch (Exception e2) {
						return (null_to_empty ? 0L : null);
					}
				}

			}else {
				try {
					return Long.parseLong(value.asString().replace("\"", ""));
				}catch (Exception e2) {
					return (null_to_empty ? 0L : null);
				}
			}
		}catch (Exception ex) {
			return (missing_to_empty ? 0L : null);
		}
	}

	/**
	 * Same rules as asFloat at double precision.
	 */
	public static double asDouble(JsonObject json_object, String key) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return 0;
				}
				return asDouble(asObject(json_object, keys[0]), keys[1]);
			}

			return value.isString() ? Double.parseDouble(value.asString()) : value.asDouble();
		}catch (Exception ex) {
			return 0;
		}
	}
	public static Double asForceDouble(JsonObject json_object, String key) {
		return asForceDouble(json_object, key, null_to_empty, missing_to_empty);
	}
	/**
	 * Mirrors asForceFloat with Double values and 0.0 as the empty value.
	 */
	public static Double asForceDouble(JsonObject json_object, String key, boolean null_to_empty, boolean missing_to_empty) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return (null_to_empty ? 0.0 : null);
				}
				return asForceDouble(asObject(json_object, keys[0]), keys[1], null_to_empty, missing_to_empty);
			}

			if (value.isString() && value.asString().toLowerCase().equals("null")) {
				return (null_to_empty ? 0.0 : null);
			}

			if (!value.isString()) {
				if (value.isNumber()) {
					return value.asDouble();
				}else {
					try {
						return Double.parseDouble(value.asString().replace("\"", ""));
					}catch (Exception e2) {
						return (null_to_empty ? 0.0 : null);
					}
				}

			}else {
				try {
					return Double.parseDouble(value.asString().replace("\"", ""));
				}catch (Exception e2) {
					return (null_to_empty ? 0.0 : null);
				}
			}
		}catch (Exception ex) {
			return (missing_to_empty ? 0.0 : null);
		}
	}

	/**
	 * String values go through Boolean.parseBoolean, so only "true" in any case gives true. A
	 * missing key or a value of another type gives false.
	 */
	public static boolean asBoolean(JsonObject json_object, String key) {
		try {
			JsonValue value = json_object.get(key);

			if (value == null) {
				String[] keys = CheckDelimiters(key);
				if (keys == null) {
					return false;
				}
				return asBoolean(asObject(json_object, keys[0]), keys[1]);
			}

			return value.isString() ? Boolean.parseBoolean(value.asString()) : value.asBoolean();
		}catch (Exception ex) {
			return false; 
		}
	}

	/**
	 * Passing the runtime class makes Gson write the fields of the actual subclass, not only those
	 * of the declared type. A new Gson is built on each call.
	 */
	public static String ObjectToJson(Object answer, boolean is_pretty) {
		if (answer == null) {
			return null;
		}else if (is_pretty){
			return new GsonBuilder().setPrettyPrinting().create().toJson(answer, answer.getClass());
		}else{
			return new GsonBuilder().create().toJson(answer, answer.getClass());
		}
	}

	/**
	 * The cast throws ClassCastException when the text parses to something other than an object,
	 * such as an array or a number. Parse errors pass on to the caller.
	 */
	public static JsonObject ParseAsObject(String value) {
		return (JsonObject) Parse(value);
	}
	public static JsonArray ParseAsArray(String value) {
		return (JsonArray) Parse(value);
	}
	public static JsonValue Parse(String value) {
		return com.eclipsesource.json.Json.parse(value);
	}

	public static JsonObject ParseAsObject(Reader reader) throws IOException {
		return (JsonObject) Parse(reader);
	}
	public static JsonArray ParseAsArray(Reader reader) throws IOException {
		return (JsonArray) Parse(reader);
	}
	/**
	 * Reader variant of Parse. Read failures reach the caller as IOException.
	 */
	public static JsonValue Parse(Reader reader) throws IOException {
		return com.eclipsesource.json.Json.parse(reader);
	}
}
