/*
 * Reads a classpath resource, resolved relative to this class, into a StringBuilder with each line
 * followed by the platform line separator.
 */
package com.ec.upgrade.infrastructure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ResourceContentProvider {
  private static final String EOL = System.getProperty("line.separator");

  public static StringBuilder getResourceAsString(final String path) {
    StringBuilder sbContent = new StringBuilder();
    BufferedReader bufferedReader = null;

    try {
      // A missing resource yields a null stream, and the reader constructor then throws
      // NullPointerException. That exception, like any IOException, is caught, so the caller gets
      // whatever was read so far, possibly an empty builder. Bytes are decoded with the platform
      // default charset.
      bufferedReader = new BufferedReader(new InputStreamReader(ResourceContentProvider.class.getResourceAsStream(path)));
      String line = bufferedReader.readLine();

      while (line != null) {
        sbContent.append(line);
        sbContent.append(EOL);

        line = bufferedReader.readLine();
      }
    } catch (NullPointerException | IOException ex) {
    } finally {
      if (bufferedReader != null) {
        try {
          bufferedReader.close();
        } catch (IOException ex) {
        }
      }
    }

    return sbContent;
  }
}
