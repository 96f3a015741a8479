/*
 * Gives the inherited modify-delta handling the class configuration table as its group table, and
 * hands the content provider to the superclass.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.UpgradeConstants;

public class ClassConfigurationModifyDeltaIntent extends AbstractConfigurationModifyDeltaIntent{
  
  public ClassConfigurationModifyDeltaIntent(ConfigurationDeltaContentProvider contentProvider) {
    super(contentProvider);
  }

  @Override
  public String getGroupTableName() {
    return UpgradeConstants.CLASS_CONFIG_TABLE;
  }
      
}
