/*
 * Base for generators that turn a delta input into SQL script files under a root folder, through a
 * generate step each subclass supplies and that reports to a progress monitor. Each instance keeps
 * a root path and a source and target database, all checked once in the constructor. Static fields
 * hold state shared by every generator in the process: objects to drop, which are merged across
 * calls, a data-model step context and three flags. Nothing in this class resets them. The
 * writeToDisk variants create missing parent folders, write one or more statements with a
 * terminator chosen from how each ends, and close the stream in a finally block. They differ in
 * encoding, header handling and whether a lone slash line follows each statement.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.deploy.DataModelStepProducerContext;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.deploy.model.DropAutoGenObject;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.diff.DeltaContentStatus;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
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

public abstract class AbstractDeltaContentSQLGenerator<T, T1 extends DeltaGenerationProgressMonitor> {

	private String deltaRootPath = null;
	private Database source;
	private Database target;
	/**
	 * Static, so all generators and callers share one object, which stays null until the first
	 * setObjectsToDrop call.
	 */
	private static DropAutoGenObject objectsToDrop = null;
	private static DataModelStepProducerContext dataModelStepContext = null;
	/**
	 * Process-wide flags, like the regen flag below, set by callers; this class only stores and
	 * returns them.
	 */
	private static boolean classAnalysisModelPresent = false;
	private static boolean dataModelAnalysisModelPresent = false;
	private static boolean regenObjectExists=false;
	
	public AbstractDeltaContentSQLGenerator(String deltaRootPath, Database source, Database target) {
		super();
		// isBlank also rejects null, so Paths.get is never reached with a null path; the folder
		// must already exist, since the constructor does not create it.
		if(StringUtils.isBlank(deltaRootPath)){
			throw new IllegalArgumentException("Provide delta root folder name");			
		}else if(!Files.exists(Paths.get(deltaRootPath))){
			throw new IllegalArgumentException("Invalid folder path");
		}
		if(source == null){
			throw new IllegalArgumentException("Provide source database details");
		}
		if(target == null){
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
	
	/**
	 * Returns null until setDataModelStepContext is called; the value is shared by every
	 * generator.
	 */
	public static DataModelStepProducerContext getDataModelStepContext() {
		return dataModelStepContext;
	}

	public static DropAutoGenObject getObjectsToDrop() {
		return objectsToDrop;
	}
	
	/**
	 * Merges the given objects into the already registered ones, or registers them if none exist yet.
	 */
	public static void setObjectsToDrop(DropAutoGenObject objectsToDrop) {
		// Once an object is registered, later calls copy their four maps into it with putAll. The
		// first registered object is therefore changed in place, and a duplicate key keeps the
		// later value. A null argument then throws NullPointerException, while before registration
		// a null is simply stored.
		if(AbstractDeltaContentSQLGenerator.objectsToDrop!=null){
			AbstractDeltaContentSQLGenerator.objectsToDrop.getPackages().putAll(objectsToDrop.getPackages());
			AbstractDeltaContentSQLGenerator.objectsToDrop.getApJnTriggers().putAll(objectsToDrop.getApJnTriggers());
			AbstractDeltaContentSQLGenerator.objectsToDrop.getViews().putAll(objectsToDrop.getViews());
			AbstractDeltaContentSQLGenerator.objectsToDrop.getIuTriggers().putAll(objectsToDrop.getIuTriggers());
		}else{
			AbstractDeltaContentSQLGenerator.objectsToDrop = objectsToDrop;
		}
	}
	
	public static void setDataModelStepContext(
			DataModelStepProducerContext dataModelStepContext) {
		// Replaces the shared context outright, unlike setObjectsToDrop, which merges.
		AbstractDeltaContentSQLGenerator.dataModelStepContext = dataModelStepContext;
	}

	public static boolean isClassAnalysisModelPresent() {
		return classAnalysisModelPresent;
	}

	public static void setClassAnalysisModelPresent(
			boolean classAnalysisModelPresent) {
		AbstractDeltaContentSQLGenerator.classAnalysisModelPresent = classAnalysisModelPresent;
	}

	public static boolean isDataModelAnalysisModelPresent() {
		return dataModelAnalysisModelPresent;
	}

	public static void setDataModelAnalysisModelPresent(
			boolean dataModelAnalysisModelPresent) {
		AbstractDeltaContentSQLGenerator.dataModelAnalysisModelPresent = dataModelAnalysisModelPresent;
	}
	
	/**
	 * Each generator implements this; T is its delta input and T1 the progress monitor passed with
	 * it.
	 */
	public abstract DeltaContentStatus generate(T input, T1 monitor) throws DeltaContentGenerationException;
	
	/**
	 * Writes content exactly as given, as UTF-8, replacing any existing file; no header or
	 * terminator is added.
	 */
	public void writeToDisk(String directory, String fileName, String content) throws IOException{
		OutputStreamWriter output = null;
		try{
			Path path = Paths.get(directory, fileName);
			// mkdirs creates any missing folders between the directory and the file, so fileName
			// may itself contain subfolders.
			path.toFile().getParentFile().mkdirs();
			Files.deleteIfExists(path);
			output = new OutputStreamWriter(new FileOutputStream(path.toString(), false), StandardCharsets.UTF_8);
			output.write(content);
		}finally{
			// output stays null if opening the stream failed, so only a writer that was actually
			// opened is flushed and closed.
			if(output != null){
				output.flush();
				output.close();
			}
		}
	}
	
	/**
	 * Writes one statement encoded as Cp1252, unlike the UTF-8 writers, and makes it end with a
	 * semicolon followed by a lone slash line and a blank line. For example, "DROP VIEW V" becomes
	 * "DROP VIEW V;", then "/", then an empty line.
	 */
	public void writeToDisk(String directory, String fileName, String content, boolean append) throws IOException{
        OutputStreamWriter output = null;
		try{
			Path path = Paths.get(directory, fileName);            
			path.toFile().getParentFile().mkdirs();    
			output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), "Cp1252");
			
			// content must not be null; it is trimmed before every check, so trailing spaces or
			// newlines after the semicolon do not change the branch, and leading whitespace is
			// dropped from the output.
			if(content.trim().endsWith(";")) {
                StringBuilder sb = new StringBuilder();
                sb.append(content.trim());
                sb.append(System.lineSeparator());
                sb.append("/");
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                content = sb.toString();
			}else if(content.trim().endsWith("/") || content.trim().endsWith(".sql")){
			    // already terminated statement or script reference: no terminator added
			    StringBuilder sb = new StringBuilder();
                sb.append(content.trim());
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                content = sb.toString();
            }
			else{
				// Anything else, such as "SELECT 1 FROM DUAL", gets a semicolon appended before
				// the slash line.
				StringBuilder sb = new StringBuilder();
				sb.append(content.trim());
				sb.append(";");
				sb.append(System.lineSeparator());
				sb.append("/");
				sb.append(System.lineSeparator());
				sb.append(System.lineSeparator());
				content = sb.toString();
			}
			
			output.write(content);
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
	}
	
	/**
	 * Writes a header and then each non-blank statement from the steps. Its parameter order
	 * differs from the SQLDeltaStepExecutionContext overload, and that difference keeps the two
	 * distinct after erasure, since both lists erase to List.
	 */
	public void writeToDisk(String directory, String fileName, List<DataModelDeltaExecutionStepContext> steps, String commentStr,
	        boolean append) throws IOException{
        OutputStreamWriter output = null;
        Path path = null;
        try{           
            // Checked before the path is built, so a null or empty list neither creates the file
            // nor truncates an existing one when append is false.
            if(steps != null && !steps.isEmpty()){                   
                path = Paths.get(directory, fileName);
                path.toFile().getParentFile().mkdirs();                
                // Statements go straight to the open stream one at a time, so an exception
                // part-way leaves the earlier ones in the file while the finally still closes it.
                output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);
                
                StringBuilder sb = new StringBuilder();
                // commentStr is written as given, so the caller supplies any comment marker such
                // as "--".
                sb.append(commentStr);
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                
                output.write(sb.toString());
                String currentStatement = null;
                for(DataModelDeltaExecutionStepContext query : steps){
                    currentStatement = query.getStatement();
                    // Blank statements produce no output, so the header can stand alone if every
                    // statement is blank.
                    if(!StringUtils.isBlank(currentStatement)){
						if(currentStatement.trim().endsWith(";")) {
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(System.lineSeparator());
                            sb2.append("/");
                            sb2.append(System.lineSeparator());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
                        }else if(currentStatement.trim().endsWith("/")) {
						    StringBuilder sb2 = new StringBuilder();
                            sb2.append(currentStatement.trim());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}						
						else{
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(";");
                            sb2.append(System.lineSeparator());
                            sb2.append("/");
                            sb2.append(System.lineSeparator());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}							
                        					
                    }
                }
                
                // One extra line break closes the block, so the next appended block starts on its
                // own line.
                output.write(System.lineSeparator());
            }
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }
	
	/**
	 * Single-statement form of the list writer with the same header and terminator rules. A blank
	 * step returns before the file is opened, so no header is written and the file is neither
	 * created nor truncated.
	 */
	public void writeToDisk(String directory, String fileName, String step, String commentStr, boolean append) throws IOException{
        OutputStreamWriter output = null;
        Path path = null;
        try{
            if(StringUtils.isBlank(step)){
                return;
            }
            path = Paths.get(directory, fileName);
            path.toFile().getParentFile().mkdirs();                
            output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            sb.append(commentStr);
            sb.append(System.lineSeparator());
            sb.append(System.lineSeparator());
            
            output.write(sb.toString());
            // For example, "UPDATE T SET A=1" and "UPDATE T SET A=1;" both end up as "UPDATE T SET
            // A=1;", a slash line, a blank line and then the closing line break.
            if(step.trim().endsWith(";")) {
            	StringBuilder sb2 = new StringBuilder();
            	sb2.append(step.trim());
                sb2.append(System.lineSeparator());
                sb2.append("/");
                sb2.append(System.lineSeparator());
                sb2.append(System.lineSeparator());
            	
                output.write(sb2.toString());            	
            }else if(step.trim().endsWith("/")) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append(step.trim());
                sb2.append(System.lineSeparator());
                
                output.write(sb2.toString());
			}            					
			else{
				StringBuilder sb2= new StringBuilder();
				sb2.append(step.trim());
				sb2.append(";");
                sb2.append(System.lineSeparator());
                sb2.append("/");
                sb2.append(System.lineSeparator());
                sb2.append(System.lineSeparator());
                
                output.write(sb2.toString());
			}
            
            output.write(System.lineSeparator());
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }
	
	/**
	 * Gives the same output as the DataModelDeltaExecutionStepContext overload, but each statement
	 * comes from getQueryToExecuteNParams, and the boolean precedes commentStr.
	 */
	public void writeToDisk(String directory, String fileName, List<SQLDeltaStepExecutionContext> steps,
	        boolean append, String commentStr) throws IOException{
        OutputStreamWriter output = null;
        Path path = null;
        try{           
            if(steps != null && !steps.isEmpty()){                   
                path = Paths.get(directory, fileName);
                path.toFile().getParentFile().mkdirs();                
                output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                sb.append(commentStr);
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                
                output.write(sb.toString());
                String currentStatement = null;
                
                for(SQLDeltaStepExecutionContext query : steps){
                    currentStatement = query.getQueryToExecuteNParams();
                    if(!StringUtils.isBlank(currentStatement)){
						if(currentStatement.trim().endsWith(";")) {
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(System.lineSeparator());
                            sb2.append("/");
                            sb2.append(System.lineSeparator());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
                        }else if(currentStatement.trim().endsWith("/")) {
						    StringBuilder sb2 = new StringBuilder();
                            sb2.append(currentStatement.trim());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}						
						else{
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(";");
                            sb2.append(System.lineSeparator());
                            sb2.append("/");
                            sb2.append(System.lineSeparator());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}						
						
                    }
                }
                
                output.write(System.lineSeparator());
            }
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }
	
	/**
	 * Writes class-level statements without any slash lines. Each non-blank statement is preceded
	 * by an empty line and its PROMPT line, and ends with exactly one semicolon.
	 */
	public void writeToDiskClass(String directory, String fileName, List<SQLDeltaStepExecutionContext> steps,
	        boolean append, String commentStr) throws IOException{
        OutputStreamWriter output = null;
        Path path = null;
        try{           
            if(steps != null && !steps.isEmpty()){                   
                path = Paths.get(directory, fileName);
                path.toFile().getParentFile().mkdirs();                
                output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);
                StringBuilder sb = new StringBuilder();
                sb.append(commentStr);
                sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                
                output.write(sb.toString());
                String currentStatement = null;
                
                for(SQLDeltaStepExecutionContext query : steps){
                    currentStatement = query.getQueryToExecuteNParams();
                    if(!StringUtils.isBlank(currentStatement)){
                    	// each statement is preceded by a PROMPT line with its description
                    	StringBuilder build = new StringBuilder();
                    	build.append(System.lineSeparator());
                    	build.append("PROMPT ");                    	                    
                        // A null description prints as "PROMPT null;", because StringBuilder
                        // appends null as text.
                        build.append(query.getDescription()).append(";");
                        build.append(System.lineSeparator());
                        
                        
                        output.write(build.toString());
                    	
						// A statement already ending in ";" or "/" is written unchanged with one
						// line break.
						if(currentStatement.trim().endsWith(";")) {
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
                        }else if(currentStatement.trim().endsWith("/")) {
						    StringBuilder sb2 = new StringBuilder();
                            sb2.append(currentStatement.trim());
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}						
						else{
							// With description "Add column" and statement "ALTER TABLE T ADD C
							// NUMBER", the output is an empty line, "PROMPT Add column;", then
							// "ALTER TABLE T ADD C NUMBER;".
							StringBuilder sb2 = new StringBuilder();
							sb2.append(currentStatement.trim());
							sb2.append(";");
                            sb2.append(System.lineSeparator());
                            
                            output.write(sb2.toString());
						}						
						
                    }
                }
                
                output.write(System.lineSeparator());
            }
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }
	
	/**
	 * Single-statement writer for configuration scripts. The header is skipped when commentStr is
	 * empty, and commentStr must not be null. No slash line is added, only a semicolon when
	 * neither ";" nor "/" ends the step.
	 */
	public void writeToDiskConfig(String directory, String fileName, String step, String commentStr, boolean append) throws IOException{
        OutputStreamWriter output = null;
        Path path = null;
        try{
            if(StringUtils.isBlank(step)){
                return;
            }
            path = Paths.get(directory, fileName);
            path.toFile().getParentFile().mkdirs();                
            output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            if(!commentStr.isEmpty()){
            	sb.append(commentStr);
            	sb.append(System.lineSeparator());
                sb.append(System.lineSeparator());
                
            	output.write(sb.toString());
            }            
            // A ";"-ended step is followed by a blank line, while a "/"-ended one gets a single
            // line break.
            if(step.trim().endsWith(";")) {
            	StringBuilder sb2 = new StringBuilder();
            	sb2.append(step.trim());
                sb2.append(System.lineSeparator());
                sb2.append(System.lineSeparator());
                
            	output.write(sb2.toString());            	
            }else if(step.trim().endsWith("/")) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append(step.trim());
                sb2.append(System.lineSeparator());
                
                output.write(sb2.toString());
			}            					
			else{
				StringBuilder sb2= new StringBuilder();
				sb2.append(step.trim());
				sb2.append(";");
                sb2.append(System.lineSeparator());
                sb2.append(System.lineSeparator());
                
                output.write(sb2.toString());
			}
            // Adds a trailing line break, so a ";"-ended step ends with three line breaks in
            // total.
            output.write(System.lineSeparator());
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
    }

	public static boolean isRegenObjectExists() {
		return regenObjectExists;
	}

	public static void setRegenObjectExists(boolean regenObjectExists) {
		AbstractDeltaContentSQLGenerator.regenObjectExists = regenObjectExists;
	}
	
}
