/*
 * Keeps an overlay of changed values, keyed by property name, on top of suppliers that give the
 * previous values. A property reads its stored value when one is present and otherwise asks its
 * supplier. The field methods hand out Property or MapProperty views, and all of them read and
 * write the one shared map, so two views created with the same name share one slot. A map property
 * seeds its slot with an empty map when it is built, so it always reports itself modified. Its
 * single-key writes go into that map, and reads combine that map with the previous map unless
 * modifyValue has replaced the whole map.
 */
package com.sap.cds.services.impl.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

public class ModifiedValues
{
    /**
     * Shared by every property made from this instance and sorted by property name. A stored null
     * still counts as modified, because isModified tests whether the key is present, not whether
     * the value is non-null.
     */
    private final Map<String, Object> modifiedValues = new TreeMap<String, Object>();

    public interface Property<T>
    {
        T getValue();

        T getModifiedValue();

        boolean isModified();

        void modifyValue(T value);
    }

    public <T> Property<T> field(final String name, final Supplier<T> prevValue)
    {
        return new PropertyImpl<T>(name, prevValue);
    }

    class PropertyImpl<T> implements Property<T>
    {
        final String name;
        final Supplier<T> prevValue;

        PropertyImpl(String name, Supplier<T> prevValue)
        {
            this.name = name;
            this.prevValue = prevValue;
        }

        @Override
        public T getValue()
        {
            // For example, after modifyValue(null) this returns null rather than falling back to
            // the supplier.
            if (isModified())
            {
                return getModifiedValue();
            }
            else
            {
                return prevValue.get();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getModifiedValue()
        {
            return (T) modifiedValues.get(name);
        }

        @Override
        public boolean isModified()
        {
            return modifiedValues.containsKey(name);
        }

        @Override
        public void modifyValue(T value)
        {
            modifiedValues.put(name, value);
        }
    }

    public interface MapProperty<K, V> extends Property<Map<K, V>>
    {
        V getMapValue(K key);

        void modifyMapValue(K key, V value);
    }

    public <K, V> MapProperty<K, V> field(final String name, final Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue)
    {
        return new MapPropertyImpl<K, V>(name, prevValue, prevMapValue);
    }

    public <K, V> MapProperty<K, V> field(final String name, final Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue, Comparator<K> comparator)
    {
        return new MapPropertyImpl<K, V>(name, prevValue, prevMapValue, comparator);
    }

    class MapPropertyImpl<K, V> implements MapProperty<K, V>
    {
        final String name;
        final Supplier<Map<K, V>> prevValue;
        final Function<K, V> prevMapValue;

        /**
         * Set by modifyValue. From then on the previous map and prevMapValue are never consulted,
         * neither in getValue nor in getMapValue.
         */
        boolean overridden;

        MapPropertyImpl(String name, Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue)
        {
            this(name, prevValue, prevMapValue, null);
        }

        MapPropertyImpl(String name, Supplier<Map<K, V>> prevValue, Function<K, V> prevMapValue, Comparator<K> comparator)
        {
            this.name = name;
            this.prevValue = prevValue;
            this.prevMapValue = prevMapValue;
            // a sorted map is only used when a comparator is given
            @SuppressWarnings("rawtypes")
            Map map;
            if (comparator == null)
            {
                map = new HashMap<K, V>();
            }
            else
            {
                map = new TreeMap<K, V>(comparator);
            }
            // Seeding the slot here is why isModified can return true unconditionally and why
            // modifyMapValue can put into the map directly. A second map property built with the
            // same name replaces this map in the shared slot.
            modifiedValues.put(name, map);
        }

        @Override
        public V getMapValue(K key)
        {
            Map<K, V> modified = getModifiedValue();
            // The key's presence decides, so a key explicitly mapped to null returns null with no
            // fallback. modified is null only after modifyValue(null).
            if (modified != null && modified.containsKey(key))
            {
                return modified.get(key);
            }
            if (overridden)
            {
                return null;
            }
            return prevMapValue.apply(key);
        }

        @Override
        public void modifyMapValue(K key, V value)
        {
            Map<K, V> modified = getModifiedValue();
            // Writes into whatever map the slot currently holds. After modifyValue(map) this is
            // the caller's own map, and if the slot holds null the put throws
            // NullPointerException.
            modified.put(key, value);
        }

        @Override
        public Map<K, V> getValue()
        {
            Map<K, V> modifiedMapValue = getModifiedValue();
            // Once the whole map is replaced, the previous map is ignored, even if it is non-null.
            if (overridden)
            {
                return modifiedMapValue;
            }
            Map<K, V> prevMapValue = prevValue.get();
            if (prevMapValue == null)
            {
                return modifiedMapValue;
            }
            // Both maps are handed to CombinedMap, the modified map first and the previous map
            // second.
            return new CombinedMap<K, V>(modifiedMapValue, prevMapValue);
        }

        @Override
        public void modifyValue(Map<K, V> mapValue)
        {
            modifiedValues.put(name, mapValue);
            overridden = true;
        }

        @Override
        public boolean isModified()
        {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<K, V> getModifiedValue()
        {
            return (Map<K, V>) modifiedValues.get(name);
        }
    }
}
