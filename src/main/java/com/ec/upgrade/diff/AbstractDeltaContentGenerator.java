/*
 * Base for generators that turn an input of type T into delta script files under a root folder,
 * reporting progress through a monitor. It also holds three static slots: objects to drop, the
 * step producer context and the configuration analysis model. These slots are shared by every
 * generator in the JVM, so one generator can read what another set. The writeToDisk overloads are
 * the common output path: one replaces a file in Cp1252, and the others append or overwrite in
 * UTF-8, terminating each statement for script execution.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DropAutoGenObject;
import com.ec.upgrade.diff.sql.ConfigurationAnalysisModel;
import com.ec.upgrade.diff.sql.SQLDeltaStepExecutionContext;
import com.ec.upgrade.infrastructure.Database;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDeltaContentGenerator<T, T1 extends DeltaGenerationProgressMonitor> {

	private String deltaRootPath = null;
	private Database source;
	private Database target;
	
	/**
	 * Static, so it accumulates across every generator instance until the process ends;
	 * setObjectsToDrop merges into it rather than replacing it.
	 */
	private static DropAutoGenObject objectsToDrop = null;
	private static DataModelStepProducerContext dataModelStepContext = null;
	
	private static ConfigurationAnalysisModel configAnalysisModel = null;
	
	/**
	 * Checks arguments at construction: blank or non-existent root folder and null databases all
	 * raise IllegalArgumentException, so later methods assume a valid existing root.
	 */
	public AbstractDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
		if (StringUtils.isBlank(deltaRootPath)) {
			throw new IllegalArgumentException("Provide delta root folder name");
		}

		if (!Files.exists(Paths.get(deltaRootPath))) {
			throw new IllegalArgumentException("Invalid folder path");
		}

		if (source == null) {
			throw new IllegalArgumentException("Provide source database details");
		}

		if (target == null) {
			throw new IllegalArgumentException("Provide target database details");
		}

		this.deltaRootPath = deltaRootPath;
		this.source = source;
		this.target = target;
	}

	public String getDeltaRootPath() {
		return deltaRootPath;
	}

	public Database getSource() {
		return source;
	}

	public Database getTarget() {
		return target;
	}
	
	public static DataModelStepProducerContext getDataModelStepContext() {
		return dataModelStepContext;
	}

	public static DropAutoGenObject getObjectsToDrop() {
		return objectsToDrop;
	}

	/**
	 * The first call stores the given object itself; later calls copy its package, trigger and
	 * view maps into the stored one with putAll, so entries with an already present key take the
	 * newer value. For example, two calls each carrying one view leave both views in the stored
	 * object.
	 */
	public static void setObjectsToDrop(DropAutoGenObject objectsToDrop) {
		if(AbstractDeltaContentGenerator.objectsToDrop != null) {
			AbstractDeltaContentGenerator.objectsToDrop.getPackages().putAll(objectsToDrop.getPackages());
			AbstractDeltaContentGenerator.objectsToDrop.getApJnTriggers().putAll(objectsToDrop.getApJnTriggers());
			AbstractDeltaContentGenerator.objectsToDrop.getViews().putAll(objectsToDrop.getViews());
			AbstractDeltaContentGenerator.objectsToDrop.getIuTriggers().putAll(objectsToDrop.getIuTriggers());
		}
		else {
			AbstractDeltaContentGenerator.objectsToDrop = objectsToDrop;
		}
	}

	/**
	 * Unlike setObjectsToDrop, this simply replaces the shared context; the last caller wins.
	 */
	public static void setDataModelStepContext(DataModelStepProducerContext dataModelStepContext) {
		AbstractDeltaContentGenerator.dataModelStepContext = dataModelStepContext;
	}

	public static ConfigurationAnalysisModel getConfigurationAnalysisModel() {
		return configAnalysisModel;
	}
	
	public static void setConfigurationAnalysisModel(ConfigurationAnalysisModel configAnalysisModel) {
		AbstractDeltaContentGenerator.configAnalysisModel = configAnalysisModel;
	}

	public abstract DeltaContentStatus generate(T input, T1 progressMonitor)
			throws DeltaContentGenerationException;

	/**
	 * Replaces the file rather than appending: it creates missing parent folders, deletes any
	 * existing file and writes the content in the Cp1252 encoding. The writer is flushed and
	 * closed in finally, even when a write fails.
	 */
	public void writeToDisk(String directory, String fileName, String content) throws IOException {
		OutputStreamWriter output = null;
		try {
			Path aPath = Paths.get(directory, fileName);
			aPath.toFile().getParentFile().mkdirs();
			Files.deleteIfExists(aPath);
			
			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), false), "Cp1252");
			output.write(content);
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}
	
	/**
	 * Writes each step's statement to the file in UTF-8, appending or overwriting according to
	 * append, and creates parent folders as needed.
	 */
	public void writeToDisk(String directory, String fileName, List<DataModelDeltaExecutionStepContext> steps, String commentStr, boolean append) throws IOException {
		OutputStreamWriter output = null;
		try {
			Path aPath = Paths.get(directory, fileName);
			aPath.toFile().getParentFile().mkdirs();
			
			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), append), StandardCharsets.UTF_8);
			// The comment header is written only when there is at least one step, so an empty list
			// produces just the trailing line separator.
			if(steps != null && !steps.isEmpty()) {
				output.write(commentStr + System.lineSeparator() + System.lineSeparator());
			}
			for (DataModelDeltaExecutionStepContext query : steps) {
				String currentStatement = query.getStatement();
				
				// Blank statements are skipped. A statement ending in a semicolon is written
				// followed by a line holding only a slash, the SQL*Plus terminator for PL/SQL
				// blocks. Any other statement gets a semicolon appended: drop table t becomes drop
				// table t; and begin null; end; is followed by a slash line.
				if (!StringUtils.isBlank(currentStatement)) {
					if(currentStatement.trim().endsWith(";")) {
						output.write(currentStatement.trim() + System.lineSeparator() +  "/" + System.lineSeparator() + System.lineSeparator());
					}
					else {
						output.write(currentStatement.trim() + ";" + System.lineSeparator() + System.lineSeparator() );
					}
				}
			}
			
			// Always written, even when no statement was, so each call leaves a blank-line
			// separator in an appended file.
			output.write(System.lineSeparator());
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	/**
	 * Single-statement variant: when step is blank, neither the comment nor the statement is
	 * written, only the trailing separator; otherwise it uses the same semicolon and slash rules
	 * as the list version.
	 */
	public void writeToDisk(String directory, String fileName, String step, String commentStr, boolean append) throws IOException {
		OutputStreamWriter output = null;
		try {
			Path aPath = Paths.get(directory, fileName);
			aPath.toFile().getParentFile().mkdirs();
			
			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), append), StandardCharsets.UTF_8);
			
			if (!StringUtils.isBlank(step)) {
				output.write(commentStr + System.lineSeparator() + System.lineSeparator());
				if(step.trim().endsWith(";")) {
					output.write(step.trim() + System.lineSeparator() +  "/" + System.lineSeparator() + System.lineSeparator());
				}
				else {
					output.write(step.trim() + ";" + System.lineSeparator() + System.lineSeparator() );
				}
			}
			
			output.write(System.lineSeparator());
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}
	
	/**
	 * Same layout as the list overload above, but the statement text comes from
	 * getQueryToExecuteNParams and the append flag precedes the comment argument.
	 */
	public void writeToDisk(String directory, String fileName, List<SQLDeltaStepExecutionContext> steps,
			boolean append, String commentStr) throws IOException {
		OutputStreamWriter output = null;
		try {
			Path aPath = Paths.get(directory, fileName);
			aPath.toFile().getParentFile().mkdirs();
			
			output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), append), StandardCharsets.UTF_8);
			if(steps != null && !steps.isEmpty()) {
				output.write(commentStr + System.lineSeparator() + System.lineSeparator());
			}
			for (SQLDeltaStepExecutionContext query : steps) {
	    		String sql = query.getQueryToExecuteNParams();
	    		String currentStatement = sql;
	    		if (!StringUtils.isBlank(currentStatement)) {
					if(currentStatement.trim().endsWith(";")) {
						output.write(currentStatement.trim() + System.lineSeparator() +  "/" + System.lineSeparator() + System.lineSeparator());
					}
					else {
						output.write(currentStatement.trim() + ";" + System.lineSeparator() + System.lineSeparator() );
					}
				}
	    	}
			
			output.write(System.lineSeparator());
		} 
		finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}
}
