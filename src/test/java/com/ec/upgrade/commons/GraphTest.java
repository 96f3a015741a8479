/*
 * Checks cycle detection: Tarjan's strongly connected components on a Graph built from predecessor
 * links, and UtilityMethods.detectCycles, which throws IllegalStateException when the pairs form a
 * cycle.
 */
package com.ec.upgrade.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import com.ec.upgrade.deploy.UtilityMethods;

public class GraphTest {

	@Test
	public void tarjanFindsTheCycleAndNoneInAChain() {
		Graph<String> graph = new Graph<>();
		graph.addPredecessor("B", "A");
		graph.addPredecessor("C", "B");
		graph.addPredecessor("A", "C");
		graph.addPredecessor("D", "A");

		// On the cycle A, B, C plus D hanging off A, the expected result is three lists with the
		// cycle first; a chain gives an empty list and an empty graph gives null.
		List<List<String>> cycles = new Tarjan<String>().getStronglyConnectedComponents(graph);
		assertEquals(3, cycles.size());
		assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), new HashSet<>(cycles.get(0)));

		Graph<String> chain = new Graph<>();
		chain.addPredecessor("B", "A");
		chain.addPredecessor("C", "B");
		assertEquals(0, new Tarjan<String>().getStronglyConnectedComponents(chain).size());
		// An empty graph gives null rather than an empty list.
		assertNull(new Tarjan<String>().getStronglyConnectedComponents(new Graph<String>()));
	}

	@Test
	public void detectCyclesRejectsACycleOfConfigurations() {
		// An acyclic chain of pairs must pass without throwing.
		UtilityMethods.detectCycles(Arrays.asList(Pair.of("A", "B"), Pair.of("B", "C")));
		try {
			UtilityMethods.detectCycles(Arrays.asList(Pair.of("A", "B"), Pair.of("B", "C"), Pair.of("C", "A")));
			fail("cycle not found");
		} catch (IllegalStateException e) {
			// expected
		}
	}
}
