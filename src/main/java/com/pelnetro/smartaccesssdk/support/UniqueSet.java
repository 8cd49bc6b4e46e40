/*
 * Implements a Set on top of a HashMap whose keys are the elements and whose values are all
 * Boolean.TRUE. add, remove, contains, size, isEmpty and clear go to the map directly. The other
 * methods delegate to the map's live key-set view, so they see every change, and removals through
 * that view or its iterator delete entries from the map. Equality, hash code and toString match
 * those of any Set with the same elements.
 */
package com.pelnetro.smartaccesssdk.support;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A Set backed by a Map.
 * @param <E> the element type
 */
public class UniqueSet<E> extends AbstractSet<E> implements Set<E>, Serializable {
    private final Map<E,Boolean> map = new HashMap<>();
    /**
     * The key set is a live view of the map, and removals through it change the map. It is not
     * serialized, so readObject takes it from the restored map.
     */
    private transient Set<E> keys = map.keySet();

    public UniqueSet( ){}

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Field initializers do not run during deserialization, so keys is still null here and can
        // only be rebuilt after defaultReadObject has restored the map.
        in.defaultReadObject();
        keys = map.keySet();
    }


    @Override
    public boolean add(E e) {
        // put returns the previous value, which is never null here, so adding an element that is
        // already present returns false. Because the map is a HashMap, null also works as an
        // element.
        return map.put(e,Boolean.TRUE)==null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return keys.containsAll(c);
    }

    @Override
    public boolean equals(Object obj) {
        // Delegates to the key set, so a HashSet holding the same elements compares equal.
        return obj==this||keys.equals(obj);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void forEach(Consumer<? super E> action) {
        keys.forEach(action);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return keys.iterator();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public Stream<E> parallelStream() {
        return keys.parallelStream();
    }

    @Override
    public boolean remove(Object o) {
        // A non-null previous value means the element was present, because stored values are never
        // null.
        return map.remove(o) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return keys.removeAll(c);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public boolean removeIf(Predicate<? super E> filter) {
        return keys.removeIf(filter);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return keys.retainAll(c);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public Spliterator<E> spliterator() {
        return keys.spliterator();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public Stream<E> stream() {
        return keys.stream();
    }

    @Override
    public Object[] toArray() {
        return keys.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return keys.toArray(a);
    }

    @Override
    public String toString() {
        return keys.toString();
    }
}
