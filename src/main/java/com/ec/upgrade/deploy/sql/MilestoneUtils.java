/*
 * Generates SQL script text that records upgrade progress in a milestone table, and writes scripts
 * to files under a delta root directory. writeMilestoneTableProcedure builds one EXECUTE IMMEDIATE
 * insert per milestone, plus one per data-model file from the static list set earlier through
 * setDataModelFileList. It writes the result into the table-creation procedure in
 * Utilities/create_milestone_table.sql. The two writeToDisk overloads do all file output: one
 * writes a single statement, and the other wraps a list of steps between milestone start and
 * completion commands, with spooling and a commit. All SQL text comes from QueryPropertiesUtility
 * templates filled in with String.format.
 */
package com.ec.upgrade.deploy.sql;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.diff.DeltaContentGenerationException;
import com.ec.upgrade.logging.ILogger;
import com.ec.upgrade.logging.LogType;
import com.ec.upgrade.logging.LoggerFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MilestoneUtils
{

    private static final ILogger LOGGER = LoggerFactory.getLogger(MilestoneUtils.class);
    /**
     * Root directory for every file this instance writes; paths are built as this root plus
     * "Utilities" or a milestone type folder.
     */
    private String deltaRootPath;

    public MilestoneUtils(String deltaRootPath)
    {
        this.deltaRootPath = deltaRootPath;

    }

    /**
     * Static, so every instance reads the same list; it holds data-model file names whose last
     * four characters are stripped to form milestone names.
     */
    private static List<String> dataModelFileList = new ArrayList<String>();

    /**
     * Stores the caller's list reference as given, replacing the previous list for all instances;
     * passing null makes insertDataModelMilestones produce no inserts.
     */
    public static void setDataModelFileList(List<String> dataModelFileList)
    {
        MilestoneUtils.dataModelFileList = dataModelFileList;
    }

    /**
     * Builds the insert lines and writes them to Utilities/create_milestone_table.sql, followed by
     * the error-status procedure. Both writes append, so calling this twice leaves the procedures
     * in the file twice.
     */
    public void writeMilestoneTableProcedure(Map<String, String> milestoneMap) throws DeltaContentGenerationException
    {
        LOGGER.log(LogType.INFO, "Writing MilestoneTableProcedure to delta in Utilities", null);
        try
        {
            String insert_statement = "";
            // The "datamodel" key only triggers the per-file inserts; the key is still visited by
            // the loop below, so it also gets its own insert line.
            if (milestoneMap.containsKey("datamodel"))
            {
                insert_statement = insert_statement.concat(insertDataModelMilestones());
            }
            for (Iterator<Map.Entry<String, String>> itr = milestoneMap.entrySet().iterator(); itr.hasNext();)
            {
                Map.Entry<String, String> entry = itr.next();
                // Each entry gives INSERT_INTO_MILESTONE_QUERY its value as the first argument,
                // its upper-cased key as the second, and "NEW" as the third. For example, "views"
                // -> "v1" formats with ("v1", "VIEWS", "NEW").
                insert_statement = insert_statement
                        .concat("\t EXECUTE IMMEDIATE '"
                                + String.format(QueryPropertiesUtility.getQuery("INSERT_INTO_MILESTONE_QUERY"),
                                        entry.getValue(), entry.getKey().toUpperCase(), "NEW") + "'; \n");

            }

            final String utilitiesFolder = Paths.get(deltaRootPath, "Utilities").toString();

            // The concatenated inserts fill the single placeholder of MILESTONE_TABLE_PROCEDURE,
            // so the milestone rows are created inside the same procedure that creates the table.
            writeToDisk(utilitiesFolder, "create_milestone_table.sql",
                    String.format(QueryPropertiesUtility.getQuery("MILESTONE_TABLE_PROCEDURE"), insert_statement),
                    "--Creating MILESTONE table, if does not exists", true);
            writeToDisk(utilitiesFolder, "create_milestone_table.sql", QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_STATUS_PROCEDURE"), "--Creating Procedure to update Milestone with ERROR status ", true);

        }
        catch (IOException e)
        {
            // Any file write failure is rethrown as the delta-generation exception, with the
            // original as its cause.
            throw new DeltaContentGenerationException(e.getMessage(), e);
        }

    }

    /**
     * Appends one status update, formatted from UPDATE_MILESTONE_QUERY with status, name and
     * upper-cased type, and wrapped in UPDATE_MILESTONE_PROCEDURE_TEMPLATE, to
     * deltaRootPath/type/fileName.
     */
    public void updateMilestoneStatus(String name, String type, String fileName, String status) throws DeltaContentGenerationException
    {
        LOGGER.log(LogType.INFO, "Updating Milestone status for  " + type + ": " + name, null);

        try
        {

            writeToDisk(Paths.get(deltaRootPath, type).toString(), fileName, String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_PROCEDURE_TEMPLATE"), String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), status, name, type.toUpperCase())), "--Updating milestone status", true);
        }
        catch (IOException e)
        {
            throw new DeltaContentGenerationException(e.getMessage(), e);
        }

    }

    /**
     * Returns one EXECUTE IMMEDIATE line per data-model file, with type DATAMODEL and status NEW,
     * or "" when the list is null or empty. Each name must have at least four characters, or
     * substring throws.
     */
    private String insertDataModelMilestones() throws DeltaContentGenerationException
    {

        String milestoneString = "";
        if (dataModelFileList != null && !dataModelFileList.isEmpty())
        {
            for (Iterator<String> itr = dataModelFileList.iterator(); itr.hasNext();)
            {

                String fileName = itr.next();
                // The last four characters are dropped, so "tables.sql" becomes the milestone name
                // "tables".
                milestoneString = milestoneString
                        .concat("\t EXECUTE IMMEDIATE '" + String.format(QueryPropertiesUtility.getQuery("INSERT_INTO_MILESTONE_QUERY"),
                                fileName.substring(0, fileName.length() - 4), "datamodel".toUpperCase(), "NEW") + "'; \n");

            }
            return milestoneString;
        }
        else return milestoneString;

    }

    /**
     * Writes one statement, preceded by an optional comment line, to directory/fileName, appending
     * or overwriting according to append. A blank step creates no file or directory.
     */
    public void writeToDisk(final String directory, final String fileName, final String step, final String commentStr, final boolean append) throws IOException
    {

        OutputStreamWriter output = null;
        Path aPath = null;
        try
        {

            if (StringUtils.isBlank(step))
            {
                return;
            }

            aPath = Paths.get(directory, fileName);
            // Creates any missing parent directories, so the FileOutputStream can open a path that
            // did not exist yet.
            aPath.toFile().getParentFile().mkdirs();

            output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), append), StandardCharsets.UTF_8);

            if (commentStr != null && !commentStr.isEmpty())
                output.write(commentStr + System.lineSeparator());

            // A trailing ";" gets a "/" line after it, the SQL*Plus command that executes a PL/SQL
            // block such as the ones produced by the templates.
            if (step.trim().endsWith(";"))
            {
                output.write(step.trim() + System.lineSeparator() + "/" + System.lineSeparator() + System.lineSeparator());
            }
            else if (step.trim().endsWith("/"))
            {
                // Text already ending in "/" is written as is, so it is not run twice.
                output.write(step.trim() + System.lineSeparator());
            }
            else
            {
                // Text with neither terminator gets ";" appended; for example, "DROP TABLE X"
                // becomes "DROP TABLE X;".
                output.write(step.trim() + ";" + System.lineSeparator() + System.lineSeparator());
            }

            output.write(System.lineSeparator());

        }
        finally
        {
            // The writer is null when the step was blank or the stream failed to open; otherwise
            // it is flushed and closed even if a write throws.
            if (output != null)
            {
                output.flush();
                output.close();
            }
        }
    }

    /**
     * Writes a complete SQL*Plus run for one milestone: output settings, spooling to logs,
     * milestone start marked IN_PROGRESS, each step, then COMPLETED, spool off and commit. The
     * milestone name is fileName minus its last four characters.
     */
    public void writeToDisk(final String directory, final String fileName, final List<DataModelDeltaExecutionStepContext> steps, final String commentStr, final boolean append) throws IOException
    {

        OutputStreamWriter output = null;
        Path aPath = null;
        StringBuilder sqlCommands = new StringBuilder();

        // Enable server output, feedback and timing info
        sqlCommands.append(System.lineSeparator() + QueryPropertiesUtility.getQuery("SERVEROUTPUT_ON_COMMAND") + QueryPropertiesUtility.getQuery("FEEDBACK_ON_COMMAND") +
                QueryPropertiesUtility.getQuery("TIMING_ON_COMMAND"));
        // Spool to logs
        sqlCommands.append(System.lineSeparator() + String.format(QueryPropertiesUtility.getQuery("SPOOL_ON_COMMAND"), "logs", "&upgrade append"));
        // Start the milestone and mark it IN_PROGRESS
        sqlCommands.append(System.lineSeparator() + String.format(QueryPropertiesUtility.getQuery("STARTING_MILESTONE"), fileName.substring(0, fileName.length() - 4)));
        sqlCommands.append(System.lineSeparator() + String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "IN_PROGRESS", fileName.substring(0, fileName.length() - 4)));
        
        try
        {

            // The header text is already built, but with no steps the method returns before
            // touching the file, so no script exists for that milestone.
            if (steps == null || steps.isEmpty())
            {
                return;
            }

            aPath = Paths.get(directory, fileName);
            aPath.toFile().getParentFile().mkdirs();

            output = new OutputStreamWriter(new FileOutputStream(aPath.toString(), append), StandardCharsets.UTF_8);

            // The comment is written unconditionally here, unlike in the single-statement
            // overload.
            output.write(commentStr + System.lineSeparator() + System.lineSeparator());
            output.write(sqlCommands + System.lineSeparator() + System.lineSeparator());

            for (DataModelDeltaExecutionStepContext query : steps)
            {
                // Blank statements are skipped. Non-blank ones get the same terminator handling as
                // the single-statement overload, except that text ending in "/" is followed by an
                // extra blank line.
                String currentStatement = query.getStatement();
                if (StringUtils.isBlank(currentStatement))
                {
                    continue;
                }
                if (currentStatement.trim().endsWith(";"))
                {
                    output.write(currentStatement.trim() + System.lineSeparator() + "/" + System.lineSeparator() + System.lineSeparator());
                }

                else if (currentStatement.trim().endsWith("/"))
                {
                    output.write(currentStatement.trim() + System.lineSeparator() + System.lineSeparator());
                }
                else
                {
                    output.write(currentStatement.trim() + ";" + System.lineSeparator() + System.lineSeparator());
                }
            }
            //Completing milestone / Spool OFF / Commit
            output.write(String.format(QueryPropertiesUtility.getQuery("UPDATE_MILESTONE_QUERY"), "COMPLETED", fileName.substring(0, fileName.length() - 4)) + String.format(QueryPropertiesUtility.getQuery("COMPLETING_MILESTONE"), fileName.substring(0, fileName.length() - 4)) + QueryPropertiesUtility.getQuery("SPOOL_OFF_COMMAND") + QueryPropertiesUtility.getQuery("COMMIT_COMMAND"));
            // Ends the file with a line separator after the completion commands, which are written
            // without one between them.
            output.write(System.lineSeparator());



        }
        finally
        {
            if (output != null)
            {

                output.flush();
                output.close();
            }
        }
    }

    /**
     * Reformats a statement line by line for SQL*Plus, breaking very long lines after each comma.
     * Splitting on "\n" leaves any "\r" on the end of each piece.
     */
    public static String formatStringForSQLPLUS(String sqlStatement)
    {
        String[] str = sqlStatement.trim().split("\n");
        StringBuilder sb = new StringBuilder();
        for (String tempString : str)
        {

            if (!tempString.contains("/*") && !tempString.contains("*/") && !tempString.contains("--"))
            {
                // Only lines of 2499 characters or more that contain a comma are split; a
                // 3000-character "A,B,C..." list becomes "A,\nB,\nC...", one item per line.
                if (tempString.contains(",") && tempString.length() >= 2499)
                {
                    sb.append(tempString.replace(",", ",\n") + System.lineSeparator());
                }
                else
                {
                    sb.append(tempString + System.lineSeparator());
                }

            }
            else
            {
                sb.append(tempString + System.lineSeparator());
            }
        }
        return sb.toString();
    }

}
