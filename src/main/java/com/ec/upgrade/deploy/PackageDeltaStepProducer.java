/*
 * Turns a package delta into script steps. Each added or modified package gets a create-or-replace
 * step for its head and, when the source has a non-empty body, one for its body. All of these come
 * ahead of every drop step for deleted packages. A deleted package is dropped only when the target
 * state lists it; otherwise a skipped step is recorded. For packages named in the
 * DISABLE_DDLECKERNEL_FOR_PACKGES property, each script step is wrapped in steps that disable and
 * then re-enable the DDL_ECKERNEL trigger.
 */
package com.ec.upgrade.deploy;

import static com.ec.upgrade.schema.model.DataModelStatus.ADDED;
import static com.ec.upgrade.schema.model.DataModelStatus.DELETED;
import static com.ec.upgrade.schema.model.DataModelStatus.MODIFIED;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.commons.UpgradePropertyUtil;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class PackageDeltaStepProducer implements DbObjectsDeltaStepProducer {

  public PackageDeltaStepProducer() {
  }

  @Override
  public List<DataModelDeltaExecutionStepContext> getSteps(DbObjectStepProducerContext context) {
    // A null context, or a null or empty delta, gives an empty list without touching the content
    // provider.
    if (context == null) {
      return new ArrayList<DataModelDeltaExecutionStepContext>();
    }
    Map<String, DbObjectDTO> delta = context.getDelta();
    if (delta == null || delta.isEmpty()) {
      return new ArrayList<DataModelDeltaExecutionStepContext>();
    }

    List<String> targetState = context.getTargetState();
    // A missing target state is treated as empty, so every deleted package then becomes a skipped
    // step.
    if (targetState == null) {
      targetState = new ArrayList<String>();
    }

    SqlScriptDeltaContentProvider provider = context.getDeltaContentProvider();

    List<DataModelDeltaExecutionStepContext> addedOrModifiedHeadBody = new ArrayList<DataModelDeltaExecutionStepContext>();
    List<DataModelDeltaExecutionStepContext> deleted = new ArrayList<DataModelDeltaExecutionStepContext>();

    for (Entry<String, DbObjectDTO> packageEntry : delta.entrySet()) {
      DbObjectDTO dbPackage = packageEntry.getValue();
      DataModelStatus deltaStatus = dbPackage.getStatus();

      if (deltaStatus == ADDED || deltaStatus == MODIFIED) {
      //Disable DDLECKERNEL for packages specified in DISABLE_DDLECKERNEL_FOR_PACKGES property
      alterEckernelTrigger(addedOrModifiedHeadBody, packageEntry, "DISABLE");

        // Head and body are both read from the source location via the content provider; the head
        // step is created for every added or modified package.
        addedOrModifiedHeadBody.add(DataModelUtilityMethods.getStepWithScript(
            String.format("Creating or replacing package %s head definition", packageEntry.getKey()),
            provider.getPackage(packageEntry.getKey(), ContentLocation.SOURCE, ContentRetrieveFlag.HEAD).toString()));
        
      //Enable DDLECKERNEL for this package as the create or replace is done for the head
      alterEckernelTrigger(addedOrModifiedHeadBody, packageEntry, "ENABLE");
      
        StringBuilder sb = provider.getPackage(packageEntry.getKey(), ContentLocation.SOURCE, ContentRetrieveFlag.BODY);
        // A null or empty body means no body step and no trigger steps around it.
        if (sb != null && sb.length() > 0) {
        //Disable DDLECKERNEL for packages specified in DISABLE_DDLECKERNEL_FOR_PACKGES property
        alterEckernelTrigger(addedOrModifiedHeadBody, packageEntry, "DISABLE");
        
          addedOrModifiedHeadBody.add(DataModelUtilityMethods.getStepWithScript(
              String.format("Creating or replacing package %s body definition", packageEntry.getKey()), sb.toString()));
        
        //Enable DDLECKERNEL for this package as the create or replace is done for the body
        alterEckernelTrigger(addedOrModifiedHeadBody, packageEntry, "ENABLE");
        
        }
      } else if (deltaStatus == DELETED) {
        // The target-state check compares names exactly, so a case difference from the delta key
        // counts as absent.
        if (!targetState.contains(packageEntry.getKey())) {
          deleted.add(DataModelUtilityMethods.getSkippedStep(
              String.format("Skipped dropping package %s as package does not exist on target system", packageEntry.getKey())));
        } else {
          //Disable DDLECKERNEL for packages specified in DISABLE_DDLECKERNEL_FOR_PACKGES property
          alterEckernelTrigger(deleted, packageEntry, "DISABLE");

          // The DROPPACKAGE query template receives the package name twice.
          deleted.add(
              DataModelUtilityMethods.getStepWithScript(String.format("Dropping package %s", packageEntry.getKey()),
                  String.format(QueryPropertiesUtility.getQuery("DROPPACKAGE"), packageEntry.getKey(), packageEntry.getKey())));
          
          //Enable DDLECKERNEL for this package as the package is dropped
          alterEckernelTrigger(deleted, packageEntry, "ENABLE");
        }
      }
    }

    // Drops follow all head and body steps.
    addedOrModifiedHeadBody.addAll(deleted);
    return addedOrModifiedHeadBody;
  }
  
  /**
   * Alters ec eckernel trigger for specific package if specified in DISABLE_DDLECKERNEL_FOR_PACKGES property file
   */
  private void alterEckernelTrigger(List<DataModelDeltaExecutionStepContext> addedOrModifiedHead,
      Entry<String, DbObjectDTO> packageEntry, String triggerInd) {
    //Packages for which DDLECKERNEL is disabled, from DISABLE_DDLECKERNEL_FOR_PACKGES property
    String packages = UpgradePropertyUtil.getProperty("DISABLE_DDLECKERNEL_FOR_PACKGES");
    // The property is read again on each call. Names are compared ignoring case, but entries are
    // split on commas without trimming, so "PKG_A, PKG_B" holds " PKG_B" with a leading space,
    // which matches no package name.
    Set<String> packageSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    if (!StringUtils.isBlank(packages)) {
      packageSet.addAll(Arrays.asList(packages.split(",")));
    }

    // Trigger steps appear only for listed packages and only for indicator "DISABLE" or "ENABLE"
    // in any case; with property "PKG_A" and key "pkg_a", DISABLE adds "ALTER TRIGGER DDL_ECKERNEL
    // DISABLE", while key "PKG_B" adds nothing.
    if (!packageSet.isEmpty() && packageSet.contains(packageEntry.getKey().toUpperCase())
        && "DISABLE".equals(triggerInd.toUpperCase())) {
      addedOrModifiedHead
          .add(DataModelUtilityMethods.getStepWithScript(String.format("Disabling DDL_ECKERNEL trigger for creating or replacing package %s definition", packageEntry.getKey()),
                  "ALTER TRIGGER DDL_ECKERNEL DISABLE"));

    } else if (!packageSet.isEmpty() && packageSet.contains(packageEntry.getKey().toUpperCase())
        && "ENABLE".equals(triggerInd.toUpperCase())) {
      addedOrModifiedHead
          .add(DataModelUtilityMethods.getStepWithScript(String.format("Enabling DDL_ECKERNEL trigger after creating or replacing package %s definition", packageEntry.getKey()),
                  "ALTER TRIGGER DDL_ECKERNEL ENABLE"));
    }
  }

}
