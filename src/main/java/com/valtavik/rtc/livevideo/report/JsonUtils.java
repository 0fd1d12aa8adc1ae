/*
 * Turns Java values into JSON text by hand and fills simple objects back from JSON text with
 * org.json. toJson picks a writer by runtime type: strings are quoted and escaped, numbers and
 * booleans use toString, and maps, collections and arrays call toJson on each element. Any other
 * object goes to beanToJson, which reads its public getters and calls toJson on each value, so
 * nested objects become nested JSON. fromJson parses the text, builds the class with its
 * no-argument constructor, and sets same-named declared fields of a few scalar types. No state is
 * kept between calls.
 */
package com.valtavik.rtc.livevideo.report;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the private constructor below means no instances are ever made.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Used by fromJson; malformed text prints the stack trace and returns null instead of
     * throwing.
     */
    private static JSONObject parseObject(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private static JSONArray parseArray(String json) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    private static <T> T getValue(JSONObject jsonObject, String key) {
        T t = null;
        try {
            t = (T) jsonObject.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * The order of the checks decides the output. A value that is both a Map or Collection and a
     * bean is written as that structure, never through its getters, and null becomes the bare
     * literal null.
     */
    public static String toJson(final Object bean) {
        if (null == bean) return "null";
        if (bean instanceof String) return quote((String) bean);
        if (bean instanceof Boolean) return toJson((Boolean) bean);
        if (bean instanceof Number) return toJson((Number) bean);
        if (bean instanceof Map) return toJson((Map) bean);
        // A collection is flattened to Object[] so it shares the array writer; a list holding 1
        // and "a" becomes [1,"a"].
        if (bean instanceof Collection) return toJson(((Collection) bean).toArray());
        if (bean instanceof Object[]) return toJson((Object[]) bean);
        if (bean instanceof int[]) return toJson((int[]) bean);
        if (bean instanceof boolean[]) return toJson((boolean[]) bean);
        if (bean instanceof long[]) return toJson((long[]) bean);
        if (bean instanceof float[]) return toJson((float[]) bean);
        if (bean instanceof double[]) return toJson((double[]) bean);
        if (bean instanceof short[]) return toJson((short[]) bean);
        if (bean instanceof byte[]) return toJson((byte[]) bean);
        // An enum or a Class is written by name; its getters lead back to its own class.
        if (bean instanceof Enum) return quote(((Enum) bean).name());
        if (bean instanceof Class) return quote(((Class) bean).getName());
        // Every remaining non-null value lands here and is written from its getters.
        if (bean instanceof Object) return beanToJson(bean);
        throw new RuntimeException("unsupport type: " + bean.getClass().getName());
    }

    /**
     * Wraps the text in double quotes and turns quote, slash, backslash and the five listed
     * control characters into two-character escapes; every other character is copied unchanged, so
     * a"b/c becomes "a\"b\/c". The extra 20 in the capacity only leaves room for escapes.
     */
    private static String quote(final String s) {
        StringBuilder b = new StringBuilder(s.length() + 20);
        b.append('"');
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    b.append("\\\"");
                    // continue skips the plain append after the switch, so an escaped character is
                    // not also written raw.
                    continue;
                case '/':
                    b.append("\\/");
                    continue;
                case '\\':
                    b.append("\\\\");
                    continue;
                case '\b':
                    b.append("\\b");
                    continue;
                case '\f':
                    b.append("\\f");
                    continue;
                case '\n':
                    b.append("\\n");
                    continue;
                case '\r':
                    b.append("\\r");
                    continue;
                case '\t':
                    b.append("\\t");
                    continue;
            }
            b.append(c);
        }
        b.append('"');
        return b.toString();
    }

    private static String toJson(final Number num) {
        return num.toString();
    }

    private static String toJson(final Boolean bool) {
        return bool.toString();
    }

    private static String toJson(final Collection<Object> col) {
        return toJson(col.toArray());
    }

    /**
     * Each entry is written as "key":value followed by a comma, and the last comma is then
     * overwritten with the closing brace; {a=1} goes {"a":1, then {"a":1}. The empty-map return is
     * needed because with no entries that overwrite would replace the opening brace.
     */
    private static String toJson(final Map<String, Object> map) {
        if (map.isEmpty()) return "{}";
        // size << 4 reserves 16 characters per entry; it is only a starting capacity and the
        // builder grows past it.
        StringBuilder b = new StringBuilder(map.size() << 4);
        b.append('{');
        Iterator<String> i = map.keySet().iterator();
        while (i.hasNext()) {
            Object key = i.next();
            Object val = map.get(key);
            b.append('"').append(key).append('"');
            b.append(':');
            b.append(toJson(val));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, '}');
        return b.toString();
    }

    /**
     * Elements go back through toJson, so null elements, nested arrays, maps and beans are all
     * handled; the trailing comma becomes the closing bracket, as in the map writer.
     */
    private static String toJson(final Object[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (Object o : array) {
            b.append(toJson(o));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    /**
     * Each primitive array has its own overload so values are written with their wrapper's
     * toString without boxing; the empty check and comma-to-bracket step match the Object[]
     * writer.
     */
    private static String toJson(final int[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (int i : array) {
            b.append(Integer.toString(i));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final long[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (long l : array) {
            b.append(Long.toString(l));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final boolean[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (boolean bool : array) {
            b.append(Boolean.toString(bool));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final float[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (float n : array) {
            b.append(Float.toString(n));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final double[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (double n : array) {
            b.append(Double.toString(n));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final short[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (short n : array) {
            b.append(Short.toString(n));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    private static String toJson(final byte[] array) {
        if (array.length == 0) return "[]";
        StringBuilder b = new StringBuilder(array.length << 4);
        b.append('[');
        for (byte n : array) {
            b.append(Byte.toString(n));
            b.append(',');
        }
        b.setCharAt(b.length() - 1, ']');
        return b.toString();
    }

    /**
     * Builds a JSON object from public methods, inherited ones included, whose names start with
     * get or is, continue with an uppercase letter and take no arguments. getMethods returns
     * methods in no set order, so key order in the output can change. Each returned value goes
     * through toJson.
     */
    private static String beanToJson(final Object bean) {
        if (bean == null) return "{}";
        Method[] methods = bean.getClass().getMethods();
        StringBuilder b = new StringBuilder(methods.length << 4);
        b.append('{');
        try {
            for (Method method : methods) {
                String methodName = method.getName();
                String keyName = "";
                if (methodName.startsWith("get")) {
                    keyName = methodName.substring(3);
                    // Only "Class" is excluded, which keeps getClass, present on every object, out
                    // of the output.
                    String[] indexInfo = {"Class"};
                    boolean isMatched = false;
                    for (String key : indexInfo) {
                        if (key.equals(keyName)) {
                            isMatched = true;
                            break;
                        }
                    }
                    if (isMatched) continue;
                } else if (methodName.startsWith("is")) {
                    keyName = methodName.substring(2);
                }
                // A bare get or is leaves an empty key and is skipped here, as are names like
                // getaway whose next letter is lowercase. The is prefix is accepted whatever the
                // return type.
                if (keyName.length() > 0 && Character.isUpperCase(keyName.charAt(0)) && method.getParameterTypes().length == 0) {
                    // The first letter is lowered only when the second is not uppercase: getName
                    // gives name, getX gives x, but getURL keeps URL.
                    if (keyName.length() == 1) {
                        keyName = keyName.toLowerCase();
                    } else if (Character.isUpperCase(keyName.charAt(1)) == false) {
                        keyName = keyName.substring(0, 1).toLowerCase() + keyName.substring(1);
                    }
                    Object val = method.invoke(bean);
                    b.append('"').append(keyName).append('"');
                    b.append(':');
                    b.append(toJson(val));
                    b.append(',');
                }
            }
        } catch (Exception e) {
            // Any failure from invoke or a nested toJson drops the partial text and is rethrown
            // wrapped, keeping the cause.
            throw new RuntimeException("Exception:" + e.getMessage(), e);
        }
        // If no getter matched, only the opening brace is in the builder, so the object is written
        // as its toString text without quotes.
        if (b.length() == 1) return bean.toString();
        b.setCharAt(b.length() - 1, '}');
        return b.toString();
    }

    /**
     * Only fields declared on cls itself are read, not those of superclasses. cls needs a
     * no-argument constructor that newInstance can call, and setAccessible lets private fields be
     * set. If the text does not parse, jsonObject is null, the get call below throws and is
     * caught, so every field is skipped and a default instance is returned.
     */
    public static Object fromJson(String s, Class cls) {
        JSONObject jsonObject = parseObject(s);
        Field[] fields = cls.getDeclaredFields();
        Object r = null;
        try {
            r = cls.newInstance();
            for (Field field : fields) {
                field.setAccessible(true);
                String fv = field.getName();
                // fields missing from the json are skipped
                try {
                    // get throws when the key is absent; the catch turns that into a skip.
                    jsonObject.get(fv);
                } catch (Exception e) {
                    continue;
                }
                // A null or an empty string leaves the field at its default.
                if (jsonObject.isNull(fv) || "".equals(jsonObject.getString(fv))) {
                    continue;
                }
                // Values are read as text and parsed for the field's type; Long, Double, Integer,
                // String and Date fields (boxed or primitive where listed) are set, and fields of
                // any other type are left untouched.
                if (field.getType().equals(Long.class) || field.getType().equals(long.class)) {
                    field.set(r, Long.parseLong(jsonObject.getString(fv)));
                } else if (field.getType().equals(String.class)) {
                    field.set(r, jsonObject.getString(fv));
                } else if (field.getType().equals(Double.class) || field.getType().equals(double.class)) {
                    field.set(r, Double.parseDouble(jsonObject.getString(fv)));
                } else if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
                    field.set(r, Integer.parseInt(jsonObject.getString(fv)));
                } else if (field.getType().equals(Date.class)) {
                    field.set(r, new Date(Date.parse(jsonObject.getString(fv))));
                }
            }
        } catch (Throwable throwable) {
            // Exceptions from construction, field access or number parsing reach the caller as
            // thrown, unwrapped.
            throw rethrow(throwable);
        }
        return r;
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast checks nothing at run time and the original throwable
        // propagates. The RuntimeException return type only lets callers write throw rethrow(...)
        // so the compiler treats that path as ending.
        throw (T) thrown;
    }

}
