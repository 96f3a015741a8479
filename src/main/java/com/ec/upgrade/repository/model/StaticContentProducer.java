package com.ec.upgrade.repository.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Static master script content producer.
 * 
 * 
 */
public class StaticContentProducer implements ScriptContentProducer {

    /**
     * Log file name
     */
    private String logFileName = "UpgradeEC.log";

    /**
     * Initializes an instance of {@linkplain StaticContentProducer}
     * 
     * @param logfilename
     *            - Log file name.
     */
    public StaticContentProducer(String logfilename) {
        super();

        // Keep the default log file name
        if (StringUtils.isBlank(logfilename)) {
            return;
        }

        // Append log extension
        if (!StringUtils.endsWith(logfilename, ".log")) {
            // Example: "upgrade" becomes "upgrade.log". The check is case-sensitive, so "x.LOG"
            // becomes "x.LOG.log".
            logfilename = logfilename + ".log";
        }

        logFileName = logfilename;
    }

    /**
     * Returns log file name.
     * 
     * @return log file name.
     */
    public String getLogFileName() {
        return this.logFileName;
    }

    /**
     * {@inheritDoc}
     * 
     * @see ScriptContentProducer#produceScriptContent()
     */
    @Override
    public StringBuilder produceScriptContent() throws IOException {
        final StringBuilder sbContent = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            // The template ships with the main resources in this class's package on the classpath
            // and is read in the platform default charset.
            bufferedReader = new BufferedReader(
                new InputStreamReader(
                    getClass().getResourceAsStream("MasterSqlTemplate.sql")));

            String line = bufferedReader.readLine();

            while (line != null) {
                if (StringUtils.contains(line, "$$LOGFILE$$")) {
                    // Every placeholder in the line is replaced. With the default name it becomes
                    // SPOOL  'UpgradeEC.log' .
                    line = StringUtils.replace(
                        line,
                        "$$LOGFILE$$",
                        String.format("SPOOL  '%s' ", this.logFileName));
                }

                sbContent.append(line);
                // Lines are rejoined with the host line separator, whatever the template used. The
                // last line is followed by a separator too.
                sbContent.append(UpgradePathStep.EOL);

                line = bufferedReader.readLine();
            }

            return sbContent;

        } finally {
            // Runs even when reading fails, so the resource stream is always closed once opened.
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
    }

}
