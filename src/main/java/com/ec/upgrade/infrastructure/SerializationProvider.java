/*
 * Converts objects of type T to and from a string form.
 */
package com.ec.upgrade.infrastructure;

public interface SerializationProvider<T> {
    public String serialize(final T object);
    
    public T deserialize(final String objectString);
}
