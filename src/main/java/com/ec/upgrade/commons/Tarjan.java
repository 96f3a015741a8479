package com.ec.upgrade.commons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Edges are followed from a vertex to its predecessors. The index, stack and lowlink state is
 * reset by init for every start vertex, so one instance must not serve two calls at once.
 */
public class Tarjan<T>
{
    private int index = 0;

    private Stack<T> stack = new Stack<T>();

    private Map<T, Integer> indices = new HashMap<T, Integer>();

    private Map<T, Integer> lowlinks = new HashMap<T, Integer>();

    private List<T> cycle = null;

    public Tarjan()
    {

    }

    /**
     * Return all cycles in the graph, where a cycle is a group of vertices connected that are mutually and indirectly
     * linked
     **/
    public List<List<T>> getStronglyConnectedComponents(final Graph<T> graph)
    {
        if (graph == null)
        {
            // A null or empty graph gives null. A graph without any component of two or more
            // vertices gives an empty list.
            return null;
        }

        final Map<T, Vertex<T>> vertices = graph.getVertices();

        if (vertices == null || vertices.isEmpty())
        {
            return null;
        }

        List<T> acycle;
        final List<List<T>> allCycles = new ArrayList<List<T>>();
        for (final Map.Entry<T, Vertex<T>> entry : vertices.entrySet())
        {
            acycle = this.getStronglyConnectedComponents(graph, entry.getKey());
            // Single-vertex components are dropped, including a vertex that is its own
            // predecessor. A component of n vertices is found again from each member, so it
            // appears n times.
            if (acycle != null && !acycle.isEmpty() && acycle.size() >= 2)
            {
                allCycles.add(acycle);
            }

        }

        return allCycles;
    }

    public List<T> getStronglyConnectedComponents(final Graph<T> graph, final T start)
    {
        this.init();

        if (graph == null || start == null)
        {
            return this.cycle;
        }

        this.run(graph, start);

        return this.cycle;

    }

    private void init()
    {
        this.index = 0;
        this.stack = new Stack<T>();
        this.indices = new HashMap<T, Integer>();
        this.lowlinks = new HashMap<T, Integer>();
        this.cycle = null;
    }

    /*
     *
     * tarjan(v) ╞˜ index[v] := index ╞˜ lowlink[v] := index ╞˜ index := index + 1 ╞˜ S.push(v) ╞˜ for each (v, w) in E
     * do ╞˜ if (w is not numbered) ╞˜ then tarjan(w) ╞˜ lowlink[v] := min(lowlink[v], lowlink[w]) ╞˜ else if (w in S) ╞˜
     * then lowlink[v] := min(lowlink[v], index[w]) ╞˜ end if ╞˜ end for ╞˜ if (lowlink[v] = index[v]) ╞˜ then repeat ╞˜
     * w := S.pop ╞˜ print w ╞˜ until (w = v) ╞˜ end if ╞˜ end tarjan
     */
    private void run(final Graph<T> graph, final T start)
    {
        this.indices.put(start, this.index);
        this.lowlinks.put(start, this.index);
        this.index = this.index + 1;
        this.stack.push(start);

        int min;
        // Recursion depth grows with the longest chain of unvisited predecessors.
        for (final T predecessor : graph.getPredecessors(start))
        {
            if (!this.indices.containsKey(predecessor))
            {
                this.run(graph, predecessor);
                min = Math.min(this.lowlinks.get(start), this.lowlinks.get(predecessor));
                this.lowlinks.put(start, min);
            } else if (this.stack.contains(predecessor))
            {
                min = Math.min(this.lowlinks.get(start), this.indices.get(predecessor));
                this.lowlinks.put(start, min);
            }
        }

        // After the root call, cycle holds the component containing start, because that component
        // is popped last. Example: if A and B are each other's predecessor, run(A) sets index 0
        // and run(B) sets index 1 with lowlink 0. Only A has lowlink equal to index, so the pop
        // gives [B, A].
        if ((this.lowlinks.get(start)).equals(this.indices.get(start)))
        {
            this.cycle = new ArrayList<T>();
            T temp = null;
            do
            {
                temp = this.stack.pop();
                this.cycle.add(temp);
            } while (!temp.equals(start));
        }
    }
}
