package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.Graph;
import com.ec.upgrade.commons.Tarjan;
import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.ecconfig.ConfigurationDataSerializationProvider;
import com.ec.upgrade.ecconfig.ConfigurationSettingDataSerializationProvider;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationSettingBundle;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;
import com.ec.upgrade.schema.TableDataModelSerializationProvider;
import com.ec.upgrade.schema.dto.TableDTO;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Collection of utility methods
 * 
 * 
 */
public final class UtilityMethods {

	private static final ILogger LOGGER = LoggerFactory.getLogger(UtilityMethods.class);

	private static ConfigurationDataSerializationProvider deltaContentSerializer = new ConfigurationDataSerializationProvider();

	private static TableDataModelSerializationProvider dataModelDeltaContentSerializer = new TableDataModelSerializationProvider();

	private static ConfigurationSettingDataSerializationProvider configurationsDataSerializationProvider = new ConfigurationSettingDataSerializationProvider();

	/**
	 * Loads configuration definition from disk path
	 * @param filePath Relative path to configuration definition file
	 * @return Configuration definition
	 */
	public static ConfigurationItemGroup loadConfigDefinition(String filePath) {

		// Returns null both when the file is absent and when reading or parsing setup fails, so
		// callers cannot tell the two apart. The existence check does not follow symbolic links.
		Path aPath = Paths.get(filePath);

		if (Files.exists(aPath, LinkOption.NOFOLLOW_LINKS)) {
			try {
				final String input = new String(Files.readAllBytes(aPath), Charset.defaultCharset());

				return deltaContentSerializer.deserialize(input);
			} catch (IOException | SecurityException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Loads a config settings definition from path
	 * @param filePath Relative path
	 * @return Config settings definition
	 */
	public static SortedMap<String, ConfigurationSettingBundle> loadConfigSettingsDefinition(Path filePath) {

		// Same contract as loadConfigDefinition: null for a missing file or a swallowed read
		// error, with content decoded in the platform default charset.
		if (Files.exists(filePath, LinkOption.NOFOLLOW_LINKS)) {
			try {
				final String input = new String(Files.readAllBytes(filePath), Charset.defaultCharset());

				return configurationsDataSerializationProvider.deserialize(input);
			} catch (IOException | SecurityException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Writes definition of configuration items to specified file
	 * @param configuration Definition of configuration items
	 * @param filePath Relative file path
	 * @throws IOException IO failure 
	 */
	public static void exportConfigurationDefinitions(SortedMap<String, ConfigurationSettingBundle> configuration, Path filePath) throws IOException {
		writeToDisk(filePath, configurationsDataSerializationProvider.serialize(configuration));
	}
	
	/**
	 * Replaces the file at aPath with content encoded as UTF-8. IO errors propagate, and the
	 * writer is flushed and closed only if it was opened.
	 */
	public static void writeToDisk(Path aPath, String content) throws IOException {

		OutputStreamWriter output = null;

		try {
			// The old file is removed before the new one is opened, so a failure after this point
			// leaves no file rather than the previous content.
			Files.deleteIfExists(aPath);

			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), false), StandardCharsets.UTF_8);
			output.write(content);
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	/**
	 * Loads data model definition
	 * @param filePath Relative path
	 * @return Table definition
	 */
	public static TableDTO loadDataModelDefinition(String filePath) {

		Path aPath = Paths.get(filePath);

		if (Files.exists(aPath, LinkOption.NOFOLLOW_LINKS)) {
			try {
				final String input = new String(Files.readAllBytes(aPath), Charset.defaultCharset());

				return dataModelDeltaContentSerializer.deserialize(input);
			} catch (IOException | SecurityException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Reads content of a file
	 * @param filePath Relative path
	 * @return File content
	 */
	public static String readFileContent(String filePath) {

		Path aPath = Paths.get(filePath);

		if (Files.exists(aPath, LinkOption.NOFOLLOW_LINKS)) {
			try {
				return new String(Files.readAllBytes(aPath), Charset.defaultCharset());
			} catch (IOException | SecurityException e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Calculates the sequence based on ordered pairs as a parent-child
	 * relation
	 * @param allRelations List of all relations expressed as pairs
	 * @return List of strings representing calculated sequence
	 */
	public static List<String> getSequence(final List<Pair<String, String>> allRelations) {

		// Orders vertices so each parent (left) comes before its children (right). For
		// [(A,B),(B,C)] the result is [A,B,C]. Null or empty input gives an empty list.
		List<String> sequence = new ArrayList<>();

		if (allRelations == null || allRelations.isEmpty()){
			return sequence;
		}

		// Get the unique set of all vertices	
		final List<String> unique = getUnique(allRelations);
			
		// Create a copy that will be manipulated as algo unfolds
		final List<Pair<String, String>> relations = new ArrayList<>();
		// Pairs are removed from this copy as vertices are placed, so the caller's list is not
		// modified.
		relations.addAll(allRelations);

		/* Detect cycles */
		detectCycles(allRelations);
		
		// A vertex is emitted once no remaining pair names it as a child, matched ignoring case.
		// Emitting it removes every pair where it is the parent, which frees its children for a
		// later pass.
		while(!relations.isEmpty()) {			
			while (!unique.isEmpty()) {				
				for (final String u : unique) {
					boolean hasParent = false;
					for (final Pair<String, String> pair : relations) {
						if (StringUtils.equalsIgnoreCase(pair.getRight(), u)) {
							hasParent = true;
							break;
						}
					}
					if (!hasParent) {
						sequence.add(u);
						// loop again through each pair to remove unique
						// elem from relation;
						final List<Pair<String, String>> toRemove = new ArrayList<>();
						for (final Pair<String, String> pair : relations) {
							if (StringUtils.equalsIgnoreCase(pair.getLeft(), u)) {
								toRemove.add(pair);
							}
						}

						relations.removeAll(toRemove);
					}
				}
				// Placed vertices are removed after the pass, not inside it, because changing
				// unique while iterating it would throw ConcurrentModificationException.
				unique.removeAll(sequence);
			}
	
		} 
		
		return sequence;

	}

	/**
	 * Detects if any circular dependency exists
	 * @param allRelations List of all relations expressed as pairs
	 */
	public static void detectCycles(final List<Pair<String, String>> allRelations) {

		// No-op for null or empty input. Otherwise throws IllegalStateException for a pair whose
		// two sides match ignoring case, or when Tarjan returns any component.
		if (allRelations == null || allRelations.isEmpty()){
			return;
		}

		// Get the unique set of all vertices	
		final Graph<String> graph = new Graph<>();
		final List<String> unique = getUnique(allRelations);
		for (final String u : unique) {
			graph.addVertex(u);
		}

		for (Pair<String, String> relation : allRelations) {
			// PreRequisites can't be same as the current config
			if (StringUtils.equalsIgnoreCase(relation.getLeft(), relation.getRight())) {
				throw new IllegalStateException(String.format("Identified cyclic dependency for configuration %s, %s",
						relation.getLeft(), relation.getRight()));
			}
			// Let the dependees be added as predecessors
			graph.addPredecessor(relation.getRight(), relation.getLeft());
		}

		final Tarjan<String> algo = new Tarjan<>();
		// Get the cycles
		final List<List<String>> cycles = algo.getStronglyConnectedComponents(graph);

		// Every component returned is reported as a cycle, and all of them are listed in the
		// message.
		if (cycles != null && !cycles.isEmpty()) {
			throw new IllegalStateException(
					new StringBuilder("Identified cyclic dependency within configurations ").append(cycles).toString());
		}
	}

	/**
	 * Every distinct left and right value, compared case-sensitively. The order follows HashSet
	 * iteration and is not guaranteed.
	 */
	private static List<String> getUnique(final List<Pair<String, String>> allRelations) {
		final List<String> result = new ArrayList<>();
		final Set<String> aSet = new HashSet<>();

		// get unique lefts and rights
		for (Pair<String, String> pair : allRelations) {
			aSet.add(pair.getLeft());
			aSet.add(pair.getRight());

		}
		// add all string elements to the result
		result.addAll(aSet);
		return result;
	}

	/**
	 * Throws NumberFormatException for any element that is not a decimal int.
	 */
	@SuppressWarnings("unused")
	private static int[] strArrayToIntArray(String[] a) {
		final int[] b = new int[a.length];

		for (int i = 0; i < a.length; i++) {
			b[i] = Integer.parseInt(a[i]);
		}
		return b;
	}

	/**
	 * Performs filtering of Oracle failures that are to be automatically ignored
	 * @param filePath Relative file path of the data model deployment analysis script
	 * @param step Execution step that was executed on target database
	 */
	public static void writeDMScriptFailures(String filePath, DataModelDeltaExecutionStepContext step){

		// One block is appended per listed code found in the failure text, so a failure containing
		// two codes is written twice. Steps without a failure write nothing.
		for (String oraCode : UpgradeConstants.ORA_CODES_TO_SKIP) {
			if (step.getFailureReason() != null && step.getFailureReason().toString().contains(oraCode)) {
				// Block layout: the statement, a marker line, the failure text, and a closing
				// marker.
				final StringBuilder sb = new StringBuilder().append(step.getStatement()).append(System.lineSeparator())
						.append("--~^ORA_ERROR^~--").append(System.lineSeparator()).append(step.getFailureReason())
						.append("--~^ORA_ERROR^~--").append(System.lineSeparator());

				deploymentAnalysisWrite(sb.toString(), filePath);
			}
		}

	}

	/**
	 * Creates the file if needed and appends to it. An IOException is only logged. Bytes use the
	 * platform default charset.
	 */
	private static void deploymentAnalysisWrite(String statement, String filePath) {
		Path file = Paths.get(filePath);

		try {
			final String delim = new StringBuilder().append("--~^UTDELIM^~--").append(System.lineSeparator()).toString();
			Files.write(file, statement.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			Files.write(file, delim.getBytes(), StandardOpenOption.APPEND);
		} catch (IOException e) {
			LOGGER.log(LogType.ERROR, "Failed to write deployment analysis script");
		}
	}

}
