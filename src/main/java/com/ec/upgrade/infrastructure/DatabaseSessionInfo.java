/*
 * Mutable holder for the delta tag name that Database reads before each write.
 */
package com.ec.upgrade.infrastructure;

public class DatabaseSessionInfo {
  private String deltaTagNam;

  public String getDeltaTagName() {
    return deltaTagNam;
  }

  public void setDeltaTagName(final String deltaTag) {
    this.deltaTagNam = deltaTag;
  }
}
