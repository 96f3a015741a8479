/*
 * Keys are compared by equals and hashCode of T, which decide when two calls refer to the same
 * vertex. addPredecessor builds edges and creates both ends on demand. The LinkedHashMap makes
 * getVertices iterate in the order keys were first added.
 */
package com.ec.upgrade.commons;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Directed graph of vertices keyed by their object. An edge runs from a vertex to each of its
 * predecessors (parents), which is the direction Tarjan follows.
 */
public class Graph<T>
{
    private final Map<T, Vertex<T>> vertices = new LinkedHashMap<T, Vertex<T>>();

    public Graph()
    {

    }

    /**
     * Adds the vertex unless one with the same key exists; returns the vertex held for the key.
     */
    public Vertex<T> addVertex(final T key)
    {
        Vertex<T> vertex = vertices.get(key);
        if (vertex == null)
        {
            vertex = new Vertex<T>(key);
            vertices.put(key, vertex);
        }
        return vertex;
    }

    /**
     * @return the vertex held for the key, null when there is none.
     */
    public Vertex<T> findVertex(final T key)
    {
        return vertices.get(key);
    }

    /**
     * Records predecessor as a parent of vertex; missing vertices are added.
     */
    public void addPredecessor(final T vertex, final T predecessor)
    {
        // The predecessor is added first, so two new keys appear in that order: on an empty graph,
        // addPredecessor("B", "A") leaves the iteration order A, B.
        final Vertex<T> parent = addVertex(predecessor);
        final Vertex<T> child = addVertex(vertex);
        child.addPredecessor(predecessor);
        parent.addNeighbor(child);
    }

    /**
     * @return a copy of the predecessors of the vertex; empty for a vertex without any or an unknown key.
     */
    public Set<T> getPredecessors(final T key)
    {
        final Vertex<T> vertex = vertices.get(key);
        if (vertex == null)
        {
            return Collections.emptySet();
        }
        // Copied into a new set, so callers can change the result without touching the vertex.
        return new LinkedHashSet<T>(vertex.getPredecessors().keySet());
    }

    public Map<T, Vertex<T>> getVertices()
    {
        // This is the live map, not a copy: changes made through it change the graph.
        return vertices;
    }
}
