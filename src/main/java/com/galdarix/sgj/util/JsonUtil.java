package com.galdarix.sgj.util;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * JSON to bean conversion over Gson. Never throws: a bad input gives null (object) or an empty list.
 * String fields accept any JSON value: an object or array is kept as its JSON text,
 * numbers and booleans as their text.
 */
public class JsonUtil {

	/** Reads any JSON value into a String; objects and arrays give their JSON text. */
	private static final TypeAdapter<String> LENIENT_STRING = new TypeAdapter<String>() {
		@Override
		public void write(JsonWriter out, String value) throws IOException {
			out.value(value);
		}

		@Override
		public String read(JsonReader in) throws IOException {
			JsonToken token = in.peek();
			switch (token) {
			case NULL:
				in.nextNull();
				return null;
			case STRING:
			case NUMBER:
				return in.nextString();
			case BOOLEAN:
				return Boolean.toString(in.nextBoolean());
			default:
				return JsonParser.parseReader(in).toString();
			}
		}
	};

	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(String.class, LENIENT_STRING)
			.create();

	@SuppressWarnings("unchecked")
	public static <T> T convertJsonToObject(String json, Class<T> c) {
		try {
			if (json == null || c == null) {
				return null;
			}
			if (c == String.class) {
				return (T) toText(json);
			}
			return GSON.fromJson(json, c);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The text of a JSON value: a JSON string gives its content, "null" gives null, an object or
	 * array its JSON text. Anything that is not quoted, an object or an array (numbers, booleans,
	 * plain text) is returned as it is.
	 */
	private static String toText(String json) {
		String t = json.trim();
		if ("null".equals(t)) {
			return null;
		}
		if (t.startsWith("\"") || t.startsWith("{") || t.startsWith("[")) {
			try {
				JsonElement element = JsonParser.parseString(t);
				if (element.isJsonNull()) {
					return null;
				}
				if (element.isJsonPrimitive()) {
					return element.getAsString();
				}
				return element.toString();
			} catch (RuntimeException e) {
				return json;
			}
		}
		return json;
	}

	public static <T> List<T> convertJsonToList(String json, Class<T> c) {
		ArrayList<T> list = new ArrayList<T>();
		try {
			if (json == null || c == null) {
				return list;
			}
			JsonElement element = JsonParser.parseString(json);
			if (element == null || !element.isJsonArray()) {
				return list;
			}
			JsonArray array = element.getAsJsonArray();
			Type type = TypeToken.get(c).getType();
			for (JsonElement item : array) {
				T value;
				if (c == String.class) {
					value = convertJsonToObject(item.toString(), c);
				} else {
					value = GSON.fromJson(item, type);
				}
				list.add(value);
			}
		} catch (Throwable e) {
			list.clear();
		}
		return list;
	}
}
