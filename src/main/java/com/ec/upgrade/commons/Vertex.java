/*
 * Wraps one graph object with a set of predecessor objects, held as keys of a map that maps each
 * to itself, and a separate set of neighbor vertices. clone copies the object and predecessors but
 * not neighbors, and vertices are ordered by comparing their objects' toString output.
 */
package com.ec.upgrade.commons;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Vertex<T> implements Comparable<Vertex<T>>
{
    private T object = null;
    /**
     * Keyed by the predecessor itself, so adding the same one twice keeps a single entry.
     */
    private Map<T,T> predecessors; // list of parents
    /**
     * Vertex does not override equals or hashCode, so this set tells vertices apart by identity:
     * two Vertex objects wrapping the same object both stay in it.
     */
    private Set<Vertex<T>> neighbors;

    public Vertex(final T aObject)
    {
        super();
        this.object = aObject;
        this.predecessors = new HashMap<T,T>();
        this.neighbors = new HashSet<Vertex<T>>();
    }

    public Set<Vertex<T>> getNeighbors()
    {
        return neighbors;
    }

    public void addNeighbor(final Vertex<T> v)
    {
        neighbors.add(v);
    }

    public void addPredecessor(final T v)
    {
        this.predecessors.put(v,v);
    }

    public boolean hasPredecessors()
    {
        if (predecessors.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean hasPredecessor(final T key)
    {
        return predecessors.containsKey(key);
    }

    public Map<T,T> getPredecessors()
    {
        return predecessors;
    }

    public boolean removePredecessor(final T v)
    {
        boolean result = false;
        // Returns false for an absent key and also for a key stored with a null value, which
        // happens when null itself was added as a predecessor.
        final T old = predecessors.get(v);

        if (old != null)
        {
            result = predecessors.remove(v) != null;
        }

        return result;
    }

    @Override
    public Vertex<T> clone()
    {
        Vertex<T> result = new Vertex<T>(this.object);
        for (final T o : this.predecessors.values())
        {
            result.addPredecessor(o);
        }
        return result;
    }

    @Override
    public int compareTo(final Vertex<T> other)
    {
        // Throws NullPointerException when either wrapped object is null, because toString is
        // called on it.
        return this.object.toString().compareTo(other.object.toString());
    }

    @Override
    public String toString()
    {
        final StringBuffer sb = new StringBuffer("[Vertex:" + this.object);
        sb.append("  predecessors:");
        for (final T o : this.predecessors.values())
        {
            sb.append(" " + o.toString());
        }
        sb.append("]");
        final String result = sb.toString();
        return result;
    }

    public T getObject()
    {
        return object;
    }
}
