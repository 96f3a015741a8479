/*
 * Finds the cheapest chain of releases between two releases using Dijkstra's algorithm, with each
 * upgrade path treated as a directed edge. findShortestPath calls prepare, which resets the four
 * state fields and settles releases outward from the source. It then calls getPath, which walks
 * the predecessors back from the destination and reverses the walk. Releases match by
 * case-insensitive name. For edges [A→B, B→C, A→C] the weights are 0, 1 and 2, so the route from A
 * to C is A, B, C at cost 1 rather than A, C at cost 2.
 */
package com.ec.upgrade.repository.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpgradePathFinder {

    private final List<UpgradePath> edges;

    private Set<SoftwareRelease> visited;

    private Set<SoftwareRelease> unVisited;

    private Map<SoftwareRelease, SoftwareRelease> predecessors;

    private Map<SoftwareRelease, Integer> distance;

    public UpgradePathFinder(List<UpgradePath> paths) {
        // Copies the list, so later changes to the caller's list do not alter the graph; a null
        // list throws NullPointerException.
        this.edges = new ArrayList<>(paths);
    }

    private UpgradePathFinder prepare(SoftwareRelease source) {
        visited = new HashSet<SoftwareRelease>();

        unVisited = new HashSet<SoftwareRelease>();

        distance = new HashMap<SoftwareRelease, Integer>();

        predecessors = new HashMap<SoftwareRelease, SoftwareRelease>();

        distance.put(source, 0);
        unVisited.add(source);

        // Only releases reachable from the source ever enter unVisited, so the loop ends once each
        // of them is settled.
        while (unVisited.isEmpty() == false) {
            SoftwareRelease node = getMinimum(unVisited);
            visited.add(node);
            unVisited.remove(node);
            findMinimalDistances(node);
        }

        return this;
    }

    private void findMinimalDistances(SoftwareRelease node) {
        List<SoftwareRelease> adjacentNodes = getNeighbors(node);

        for (SoftwareRelease target : adjacentNodes) {
            // The node's own distance is always known here, while an unknown target reads as
            // Integer.MAX_VALUE, so the first route found to a target always wins.
            if (getShortestDistance(target) > getShortestDistance(node)
                    + getDistance(node, target)) {
                distance.put(target,
                    getShortestDistance(node) + getDistance(node, target));
                predecessors.put(target, node);
                unVisited.add(target);
            }
        }
    }

    // The edge weight is the edge's position in the list of upgrade paths
    private int getDistance(SoftwareRelease node, SoftwareRelease target) {
        for (UpgradePath edge : edges) {
            if (edge.getFromRelease().equals(node)
                    && edge.getToRelease().equals(target)) {
                // indexOf matches on both releases, so duplicate paths share the first one's
                // index.
                return edges.indexOf(edge);
            }
        }

        throw new RuntimeException("Unable to calculate distance between from "
            + node.toString() + " to " + target.toString());
    }

    private List<SoftwareRelease> getNeighbors(SoftwareRelease node) {
        List<SoftwareRelease> neighbors = new ArrayList<SoftwareRelease>();

        for (UpgradePath edge : edges) {
            if (edge.getFromRelease().equals(node)
                    && !isVisited(edge.getToRelease())) {
                neighbors.add(edge.getToRelease());
            }
        }

        return neighbors;
    }

    private SoftwareRelease getMinimum(Set<SoftwareRelease> nodes) {
        SoftwareRelease minimum = null;

        for (SoftwareRelease node : nodes) {
            if (minimum == null) {
                minimum = node;
            } else {
                // Strict less-than keeps the earlier release on ties, and that order comes from
                // HashSet iteration.
                if (getShortestDistance(node) < getShortestDistance(minimum)) {
                    minimum = node;
                }
            }
        }

        return minimum;
    }

    private boolean isVisited(SoftwareRelease release) {
        return visited.contains(release);
    }

    private int getShortestDistance(SoftwareRelease destination) {
        Integer d = distance.get(destination);

        if (d == null) {
            return Integer.MAX_VALUE;
        } else {
            return d;
        }
    }

    private List<SoftwareRelease> getPath(SoftwareRelease destination) {
        List<SoftwareRelease> path = new LinkedList<>();

        SoftwareRelease step = destination;

        // Returns null both for an unreachable destination and for the source itself, which never
        // gets a predecessor.
        if (predecessors.get(step) == null) {
            return null;
        }

        path.add(step);

        while (predecessors.get(step) != null) {
            step = predecessors.get(step);
            path.add(step);
        }

        // Put it into the correct order
        Collections.reverse(path);

        return path;
    }

    public List<SoftwareRelease> findShortestPath(SoftwareRelease from, SoftwareRelease to) {
        return prepare(from).getPath(to);
    }
}
