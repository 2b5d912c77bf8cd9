// Stand-in for the app's own server, which cannot be had: part of the backend replacement in stubs/ (see README).
package me.twig.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tiny JSON reader and writer of the backend replacement: objects are LinkedHashMaps, arrays ArrayLists. */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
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
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (((String) e.getKey()).startsWith("_"))
                    continue;
                if (sb.charAt(sb.length() - 1) != '{')
                    sb.append(',');
                quote((String) e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                if (sb.charAt(sb.length() - 1) != '[')
                    sb.append(',');
                write(o, sb);
            }
            sb.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            quote(v.toString(), sb);
        }
    }

    private static void quote(String t, StringBuilder sb) {
        sb.append('"');
        for (char c : t.toCharArray()) {
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
    }

    /** Parses JSON text (numbers stay text); null for null or blank text, IllegalArgumentException when malformed. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        try {
            Json p = new Json(text);
            Object v = p.value();
            p.skip();
            if (p.i != text.length())
                throw new IllegalArgumentException("trailing text");
            return v;
        } catch (StringIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("unexpected end of JSON");
        }
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
    }

    private Object value() {
        skip();
        char c = s.charAt(i);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            i++;
            skip();
            if (s.charAt(i) == '}') {
                i++;
                return m;
            }
            do {
                skip();
                String key = (String) value();
                skip();
                expect(':');
                m.put(key, value());
                skip();
            } while (s.charAt(i++) == ',');
            if (s.charAt(i - 1) != '}')
                throw new IllegalArgumentException("expected } at " + (i - 1));
            return m;
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            i++;
            skip();
            if (s.charAt(i) == ']') {
                i++;
                return l;
            }
            do {
                l.add(value());
                skip();
            } while (s.charAt(i++) == ',');
            if (s.charAt(i - 1) != ']')
                throw new IllegalArgumentException("expected ] at " + (i - 1));
            return l;
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            i++;
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        int start = i;
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0)
            i++;
        String word = s.substring(start, i);
        if (word.equals("true") || word.equals("false"))
            return Boolean.valueOf(word);
        if (word.equals("null"))
            return null;
        if (word.isEmpty() || !word.matches("-?[0-9.eE+-]+"))
            throw new IllegalArgumentException("bad JSON value at " + start);
        return word;
    }

    private void expect(char c) {
        if (s.charAt(i++) != c)
            throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
    }
}
