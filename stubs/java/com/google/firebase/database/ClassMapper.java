// Stand-in for the Firebase Realtime Database SDK (not served): conversions between the app's
// values and the tree, following Firebase's documented class mapping (public no-argument
// constructor; properties named by public getters and fields, filled through setters or fields
// of matching name; names from getters and setters start in lower case).
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class ClassMapper {

    private static final int MAX_DEPTH = 500;

    private ClassMapper() {
    }

    // ---------------------------------------------------------------- app value -> tree

    static Object toTree(Object value) {
        return toTree(value, 0);
    }

    private static Object toTree(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DatabaseException("Exceeded maximum depth of " + MAX_DEPTH + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return Repo.normalizeNumber(((Number) value).doubleValue());
        if (value instanceof Character) throw new DatabaseException("Characters are not supported, please use Strings");
        if (value.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        if (value instanceof Enum) return ((Enum<?>) value).name();
        TreeMap<String, Object> map = new TreeMap<>(Repo.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                put(map, (String) entry.getKey(), toTree(entry.getValue(), depth + 1));
            }
        } else if (value instanceof Collection) {
            // In this stub any Collection, a Set included, is written as index keys "0", "1" and
            // so on in iteration order. Firebase's mapper accepts only Lists and throws for other
            // collections.
            int index = 0;
            for (Object item : (Collection<?>) value) put(map, String.valueOf(index++), toTree(item, depth + 1));
        } else {
            // Annotations such as @Exclude and @PropertyName are not read here, so every public
            // non-static, non-transient field and every getter becomes a property under its own
            // name. Firebase's mapper honours those annotations.
            for (Field field : value.getClass().getFields()) {
                if (isProperty(field)) put(map, field.getName(), toTree(read(field, value), depth + 1));
            }
            for (Method method : value.getClass().getMethods()) {
                if (isGetter(method)) put(map, propertyName(method.getName()), toTree(invoke(method, value), depth + 1));
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    // ---------------------------------------------------------------- tree -> plain values

    /** The value as DataSnapshot.getValue() gives it: Map (HashMap), List, String, Long, Double, Boolean. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean allIndexes = true;
        for (Object key : map.keySet()) {
            Integer index = Repo.intKey((String) key);
            if (index == null || index < 0) {
                allIndexes = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (allIndexes && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) plain.put((String) entry.getKey(), toPlain(entry.getValue()));
        return plain;
    }

    // ---------------------------------------------------------------- plain values -> class

    static <T> T convert(Object plain, Class<T> type) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(plain, (Type) type);
        return result;
    }

    private static Object convert(Object value, Type type) {
        if (value == null) return null;
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            if (List.class.isAssignableFrom(raw)) {
                if (!(value instanceof List)) throw failed(value, raw);
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) list.add(convert(item, generic.getActualTypeArguments()[0]));
                return list;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!String.class.equals(generic.getActualTypeArguments()[0])) {
                    throw new DatabaseException("Only Maps with string keys are supported, but found Map with key type " + generic.getActualTypeArguments()[0]);
                }
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> entry : asMap(value, raw).entrySet()) {
                    map.put(entry.getKey(), convert(entry.getValue(), generic.getActualTypeArguments()[1]));
                }
                return map;
            }
            throw new DatabaseException("Generic types other than List and Map are not supported: " + type);
        }
        if (!(type instanceof Class)) throw new DatabaseException("Type not supported: " + type);
        Class<?> c = (Class<?>) type;
        if (c == Object.class) return value;
        if (c == String.class) {
            if (value instanceof String) return value;
            throw failed(value, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) return value;
            throw failed(value, c);
        }
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class
                || c == Double.class || c == double.class || c == Float.class || c == float.class) {
            return number(value, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Character.class) {
            throw new DatabaseException("Deserializing values to " + c.getSimpleName() + " is not supported");
        }
        if (c.isArray()) throw new DatabaseException("Converting to Arrays is not supported, please use Lists instead");
        if (c.getTypeParameters().length > 0) {
            throw new DatabaseException("Class " + c.getName() + " has generic type parameters, please use GenericTypeIndicator instead");
        }
        if (c.isEnum()) {
            if (!(value instanceof String)) throw failed(value, c);
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(value)) return constant;
            }
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + value + "\"");
        }
        return toBean(asMap(value, c), c);
    }

    /** Long and Double values to the numeric type asked for, as Firebase converts them. */
    private static Object number(Object value, Class<?> c) {
        if (!(value instanceof Long || value instanceof Double)) throw failed(value, c);
        Number n = (Number) value;
        double d = n.doubleValue();
        if (c == Integer.class || c == int.class) {
            if (d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) throw new DatabaseException("Numeric value out of 32-bit integer range: " + value);
            return n.intValue();
        }
        if (c == Long.class || c == long.class) {
            if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) throw new DatabaseException("Numeric value out of 64-bit long range: " + value);
            return n.longValue();
        }
        return c == Float.class || c == float.class ? (Object) n.floatValue() : (Object) d;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value, Class<?> c) {
        if (value instanceof Map) return (Map<String, Object>) value;
        throw new DatabaseException("Can't convert object of type " + value.getClass().getName() + " to type " + c.getName());
    }

    private static DatabaseException failed(Object value, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + c.getSimpleName());
    }

    private static Object toBean(Map<String, Object> values, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + c.getName() + ": " + e);
        }
        // Properties are named by the public getters and fields; a setter or a field (of any
        // visibility) of the class or its superclasses takes a property when its name matches one
        // of them whatever the case, and then takes the data keys spelled exactly like its own name.
        Set<String> properties = new HashSet<>();
        // @ThrowOnExtraProperties and @PropertyName are not read here, so a data key with no
        // matching setter or field is only logged. Firebase renames properties by annotation and,
        // when asked to, throws on extra keys.
        for (Method method : c.getMethods()) {
            if (isGetter(method)) properties.add(propertyName(method.getName()).toLowerCase(Locale.US));
        }
        for (Field field : c.getFields()) {
            if (isProperty(field)) properties.add(field.getName().toLowerCase(Locale.US));
        }
        Map<String, Method> setters = new HashMap<>();
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Method method : k.getDeclaredMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                        && method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())
                        && properties.contains(propertyName(name).toLowerCase(Locale.US)) && !setters.containsKey(propertyName(name))) {
                    method.setAccessible(true);
                    setters.put(propertyName(name), method);
                }
            }
            for (Field field : k.getDeclaredFields()) {
                if (isProperty(field) && properties.contains(field.getName().toLowerCase(Locale.US)) && !fields.containsKey(field.getName())) {
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Method setter = setters.get(entry.getKey());
            try {
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = fields.get(entry.getKey());
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                } else {
                    Log.w("ClassMapper", "No setter/field for " + entry.getKey() + " found on class " + c.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set " + entry.getKey() + " on " + c.getName() + ": " + e);
            }
        }
        return bean;
    }

    // ---------------------------------------------------------------- bean helpers

    private static boolean isProperty(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers);
    }

    private static boolean isGetter(Method method) {
        String name = method.getName();
        boolean prefixed = (name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2);
        return prefixed && method.getParameterTypes().length == 0 && method.getReturnType() != void.class
                && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class;
    }

    /** getFooBar / setFooBar / isFooBar -> fooBar; getURLImage -> urlimage (leading capitals lowered). */
    private static String propertyName(String methodName) {
        int prefix = methodName.startsWith("is") ? 2 : 3;
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    private static Object read(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Could not read " + field.getName() + ": " + e);
        }
    }

    private static Object invoke(Method getter, Object target) {
        try {
            return getter.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not call " + getter.getName() + ": " + e);
        }
    }
}
