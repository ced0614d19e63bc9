/*
 * Wraps HashMap so that string keys are folded with String.toLowerCase() both when stored and when
 * looked up. put, get, getOrDefault, containsKey and both remove forms lower-case the key first,
 * then call the raw helpers, which reach HashMap directly. Size and the views are not folded and
 * show whatever the map holds, so after put("Foo", v) keySet contains "foo". Non-String keys are
 * never found, while put with a non-String key fails on its cast.
 */
package de.velvetec.music.playback.cast;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * A HashMap that stores keys in lower case. put, get, containsKey and remove fold the case of the
 * key; the raw methods and views use the key exactly as given. For example, after put("Foo", v),
 * get("FOO") returns v and containsKey("Foo") is true.
 */
public final class CaseInsensitiveMap<V> extends HashMap {

    public int rawSize() {
        return super.size();
    }

    /**
     * Lower-cases the key before reading, so "Foo", "FOO" and "foo" all hit the entry stored under
     * "foo"; a null key is rejected by the parameter check rather than looked up.
     */
    public V getIgnoreCase(String key) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        String lowerKey = key.toLowerCase();
        Intrinsics.checkExpressionValueIsNotNull(lowerKey, "(this as java.lang.String).toLowerCase()");
        return (V) super.get(lowerKey);
    }

    /**
     * Key and value must both be non-null; the key is lowered before storing, so putting "A" and
     * then "a" replaces the first value and returns it.
     */
    public V putIgnoreCase(String key, V value) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(value, "value");
        String lowerKey = key.toLowerCase();
        Intrinsics.checkExpressionValueIsNotNull(lowerKey, "(this as java.lang.String).toLowerCase()");
        return (V) super.put(lowerKey, value);
    }

    public V getOrDefaultIgnoreCase(String key, V defaultValue) {
        Intrinsics.checkParameterIsNotNull(key, "key");
        Intrinsics.checkParameterIsNotNull(defaultValue, "defaultValue");
        String lowerKey = key.toLowerCase();
        Intrinsics.checkExpressionValueIsNotNull(lowerKey, "(this as java.lang.String).toLowerCase()");
        V result = (V) super.getOrDefault(lowerKey, defaultValue);
        Intrinsics.checkExpressionValueIsNotNull(result, "super.getOrDefault(key.t\u2026owerCase(), defaultValue)");
        return result;
    }

    public Set rawKeySet() {
        return super.keySet();
    }

    /**
     * Looks up the key exactly as given, so rawContainsKey("Foo") is false after put("Foo", v)
     * because the stored key is "foo".
     */
    public boolean rawContainsKey(String key) {
        return super.containsKey(key);
    }

    public Object rawRemove(String key) {
        return super.remove(key);
    }

    public Set rawEntrySet() {
        return super.entrySet();
    }

    public boolean rawRemoveMapping(String key, Object value) {
        return super.remove(key, value);
    }

    @Override
    public final boolean containsKey(Object key) {
        if (key instanceof String) {
            return rawContainsKey(((String) key).toLowerCase());
        }
        return false;
    }

    public Collection rawValues() {
        return super.values();
    }

    @Override
    public final Set<Map.Entry<String, V>> entrySet() {
        return rawEntrySet();
    }

    @Override
    public final V get(Object key) {
        if (key instanceof String) {
            return getIgnoreCase((String) key);
        }
        return null;
    }

    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        if (key instanceof String) {
            return getOrDefaultIgnoreCase((String) key, (V) defaultValue);
        }
        return defaultValue;
    }

    @Override
    public final Set<String> keySet() {
        return rawKeySet();
    }

    @Override
    public Object put(Object key, Object value) {
        // The key is cast to String without a type check, so a non-String key throws
        // ClassCastException; a null key passes the cast and is then rejected by putIgnoreCase.
        return putIgnoreCase((String) key, (V) value);
    }

    @Override
    public final V remove(Object key) {
        if (key instanceof String) {
            return (V) rawRemove(((String) key).toLowerCase());
        } else {
            return null;
        }
    }

    @Override
    public final boolean remove(Object key, Object value) {
        // A null value or a non-String key answers false; otherwise the pair is removed only if
        // the lowered key currently maps to an equal value.
        if ((key instanceof String) && (value != null)) {
            return rawRemoveMapping(((String) key).toLowerCase(), value);
        } else {
            return false;
        }
    }

    @Override
    public final int size() {
        return rawSize();
    }

    @Override
    public final Collection<V> values() {
        return rawValues();
    }
}
