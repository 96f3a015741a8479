/*
 * Appends SQL that rebuilds the view and report layers to a script file, either for each changed
 * class or for the whole model. A delta map is reduced to the names of classes whose status is not
 * DELETED. Each name becomes a step context whose description is shown on the monitor before
 * buildStep writes four commented blocks for it. buildStep chooses per-class or full templates by
 * whether the step has a class name, and it always asks the private writer to append. Exceptions
 * are caught in buildStep and recorded on the step instead of reaching the caller.
 */
package com.ec.upgrade.diff.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.model.BuildClassViewStepContext;
import com.ec.upgrade.diff.DeltaGenerationProgressMonitor;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BuildClassViewLayer {

	/**
	 * Returns the keys whose group status is anything but DELETED, in the map's iteration order; a
	 * null map yields an empty list.
	 */
	private static List<String> getToBuildClassNames(Map<String, ConfigurationItemGroupExtended> delta) {
		List<String> result = new ArrayList<String>();
		if (delta != null) {
			for (Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta
					.entrySet()) {
				if (deltaEntry.getValue().getStatus() != ConfigurationItemStatus.DELETED) {
					result.add(deltaEntry.getKey());
				}
			}
		} else {
			return result;
		}
		return result;
	}

	public static void buildViewReportLayer(
			Map<String, ConfigurationItemGroupExtended> delta,
			DeltaGenerationProgressMonitor monitor, String deltaRootPath, String fileName) {
		List<String> classesToBuild = getToBuildClassNames(delta);

		// An empty list returns before the monitor is touched, so no task name is set and the file
		// is not opened.
		if (classesToBuild != null && !classesToBuild.isEmpty()) {
			BuildClassViewStepContext context;
			for (String className : classesToBuild) {
				// A fresh context for each class keeps a failure recorded for one class off the
				// next class's step.
				context = new BuildClassViewStepContext();
				context.setClassName(className);
				// The monitor shows each class's task before that class's queries are written.
				monitor.setTaskName(context.getDescription());
				buildStep(context, deltaRootPath, fileName);
			}
		} else {
			return;
		}
	}
	
	public static void buildFullViewReportLayer(
    		DeltaGenerationProgressMonitor monitor, String deltaRootPath, String fileName) {
        
        BuildClassViewStepContext step = new BuildClassViewStepContext();
        // A null class name is what sends buildStep into the full-layer branch.
        step.setClassName(null);
        step.setDescription("Building view layer, this operation may take a long time to finish.");
        monitor.setTaskName(step.getDescription());
        buildStep(step, deltaRootPath, fileName);
    }

	/**
	 * Writes the view and report layer build queries for the step's class,
	 * or for all classes when no class name is set.
	 */
	public static void buildStep(BuildClassViewStepContext step, String deltaRootPath, String fileName) {
        try {
            if (step != null) {
                // Clears any failure left on this step from an earlier call.
                step.setFailureReason(null);
                if (!StringUtils.isBlank(step.getClassName())) {
                    // The view template is formatted with the class name as its only argument, and
                    // each layer query is followed by the shared error-count query.
                    String query = String.format(
                            QueryPropertiesUtility.getQuery("CLASS_BUILDVIEWLAYERTEMPLATE"),
                            step.getClassName());
                    writeToDisk(deltaRootPath, fileName, query, "--Query for Class BUILDVIEWLAYER--", true);
                    query = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for ERRORCOUNT in Class BUILDVIEWLAYER--", true);
                    query = String.format(
                            QueryPropertiesUtility.getQuery("CLASS_BUILDREPORTLAYERTEMPLATE"),
                            step.getClassName());
                    writeToDisk(deltaRootPath, fileName, query, "--Query for Class BUILDREPORTLAYER--", true);
                    query = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for ERRORCOUNT in Class BUILDREPORTLAYER--", true);
                } else {
                    // The full build keeps the same four-block order: view layer, error count,
                    // report layer, error count.
                    String query = QueryPropertiesUtility.getQuery("FULL_BUILDVIEWLAYERTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for Class FULL_BUILDVIEWLAYER--", true);
                    query = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for ERRORCOUNT in Class FULL_BUILDVIEWLAYER--", true);
                    query = QueryPropertiesUtility
                            .getQuery("FULL_BUILDREPORTLAYERTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for Class FULL_BUILDREPORTLAYER--", true);
                    query = QueryPropertiesUtility.getQuery("GENCODEERRORTEMPLATE");
                    writeToDisk(deltaRootPath, fileName, query, "--Query for ERRORCOUNT in Class FULL_BUILDREPORTLAYER--", true);
                }
            }
        } catch (Exception e) {
        	// The exception is printed and stored on the step rather than rethrown, so callers
        	// learn of a failure only through the step's failure reason.
        	e.printStackTrace();
        	step.setFailureReason(e);
        }
    }
	
	/**
	 * A ";"-ended query gets a slash line and a blank line. Any other query gets only an added
	 * semicolon and a blank line, with no slash, which differs from the generator base class.
	 */
	private static void writeToDisk(String directory, String fileName, String content, String commentStr,
	        boolean append) throws IOException{
		OutputStreamWriter output = null;
        try{           
            	Path path = Paths.get(directory, fileName);
                path.toFile().getParentFile().mkdirs();                
                output = new OutputStreamWriter(new FileOutputStream(path.toString(), append), StandardCharsets.UTF_8);                
                // A blank query writes no header or statement, yet the file is still opened, and
                // so created, and one line break is written below.
                if(!StringUtils.isBlank(content)){
                	StringBuilder sb = new StringBuilder();
                    sb.append(commentStr);
                    sb.append(System.lineSeparator());
                    sb.append(System.lineSeparator());
                	
                	output.write(sb.toString());
                	// For example, "BEGIN X; END;" is written as that line, then "/", then an
                	// empty line, then the closing line break.
                	if(content.trim().endsWith(";")) {
                		StringBuilder sb2 = new StringBuilder();
                    	sb2.append(content.trim());
                        sb2.append(System.lineSeparator());
                        sb2.append("/");
                        sb2.append(System.lineSeparator());
                        sb2.append(System.lineSeparator());
                        
                    	output.write(sb2.toString());            	
                    }else {
    					StringBuilder sb2= new StringBuilder();
    					sb2.append(content.trim());
    					sb2.append(";");
                        sb2.append(System.lineSeparator());
                        sb2.append(System.lineSeparator());
                        
                    	output.write(sb2.toString());
    				} 
                }
                output.write(System.lineSeparator());
        }finally{
            if(output != null){
                output.flush();
                output.close();
            }
        }
	}
	
}
