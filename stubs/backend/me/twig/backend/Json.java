// Stand-in for the app's own server, which cannot be had: part of the backend replacement in stubs/ (see README).
package me.twig.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON of the backend replacement, read and written with Gson: objects are LinkedHashMaps, arrays ArrayLists. */
final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    /** A map from key/value pairs, in order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** JSON text of a value; map keys starting with "_" are server-side only and left out. */
    static String write(Object v) {
        return GSON.toJson(withoutServerKeys(v));
    }

    private static Object withoutServerKeys(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                if (!((String) e.getKey()).startsWith("_"))
                    m.put((String) e.getKey(), withoutServerKeys(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v)
                l.add(withoutServerKeys(o));
            return l;
        }
        return v;
    }

    /** Parses strict JSON text (numbers stay text); null for null or blank text, IllegalArgumentException when malformed. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            JsonReader reader = new JsonReader(new StringReader(text));
            Object v = plain(GSON.getAdapter(JsonElement.class).read(reader));
            if (reader.peek() != JsonToken.END_DOCUMENT)
                throw new IllegalArgumentException("trailing text");
            return v;
        } catch (IOException | IllegalStateException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                m.put(entry.getKey(), plain(entry.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray())
                l.add(plain(item));
            return l;
        }
        if (e.isJsonNull())
            return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }
}
