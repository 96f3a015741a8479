/*
 * Turns a configuration delta, keyed by group, into ordered lists of execution steps that insert,
 * update or delete class configuration rows. Each public method first handles whole groups on the
 * class table, then walks the related tables in the order produced by getTableProcessingSequence,
 * gathering rows by status. For tables with a self-referencing foreign key, each handled row also
 * yields a MODIFIED step that carries only those columns; these steps are queued and appended
 * after all the main steps. Every returned list then gets readable descriptions built from each
 * item's table name and key values.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.deploy.model.DeltaExecutionStepContext;
import com.ec.upgrade.ecconfig.model.ConfigurationItem;
import com.ec.upgrade.ecconfig.model.ConfigurationItemExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;
import com.ec.upgrade.ecconfig.model.ConfigurationItemStatus;
import com.ec.upgrade.schema.model.ForeignKeyConstraint;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ClassConfigurationDeltaStepProducer {

  /**
   * Key names read from an item's keys when setDescription builds the text for the related tables.
   */
  private static final String TRIGGER_TYPE = "TRIGGER_TYPE";
  private static final String TRIGGERING_EVENT = "TRIGGERING_EVENT";
  private static final String TO_CLASS_NAME = "TO_CLASS_NAME";
  private static final String FROM_CLASS_NAME = "FROM_CLASS_NAME";
  private static final String CHILD_CLASS = "CHILD_CLASS";
  private static final String PARENT_CLASS = "PARENT_CLASS";
  private static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
  private static final String CLASS_NAME = "CLASS_NAME";
  /**
   * Related-table names, compared case-insensitively against the item's "T" key value in
   * setDescription.
   */
  private static final String CLASS_TRIGGER_ACTION = "CLASS_TRIGGER_ACTION";
  private static final String CLASS_REL_PRESENTATION = "CLASS_REL_PRESENTATION";
  private static final String CLASS_REL_DB_MAPPING = "CLASS_REL_DB_MAPPING";
  private static final String CLASS_RELATION = "CLASS_RELATION";
  private static final String CLASS_METHOD_DEF = "CLASS_METHOD_DEF";
  private static final String CLASS_METHOD = "CLASS_METHOD";
  private static final String CLASS_DEPENDENCY = "CLASS_DEPENDENCY";
  private static final String CLASS_DB_MAPPING = "CLASS_DB_MAPPING";
  private static final String CLASS_ATTR_VALIDATION = "CLASS_ATTR_VALIDATION";
  private static final String CLASS_ATTR_PRESENTATION = "CLASS_ATTR_PRESENTATION";
  private static final String CLASS_ATTR_EDITABLE = "CLASS_ATTR_EDITABLE";
  private static final String CLASS_ATTR_DB_MAPPING = "CLASS_ATTR_DB_MAPPING";
  private static final String CLASS_ATTRIBUTE = "CLASS_ATTRIBUTE";

  public ClassConfigurationDeltaStepProducer() {
  }

  /**
   * Returns an empty list when delta or relations is null or empty; past that point schema and
   * deltaContentProvider are dereferenced. The result holds class-row inserts first, then inserts
   * for each related table in sequence order, then every self-reference update from the whole
   * call.
   */
  public List<DeltaExecutionStepContext> getAddedSteps(Map<String, ConfigurationItemGroupExtended> delta,
      List<Pair<String, String>> relations, Schema schema, ConfigurationDeltaContentProvider deltaContentProvider) {
    List<DeltaExecutionStepContext> addedSteps = new ArrayList<DeltaExecutionStepContext>();
    List<DeltaExecutionStepContext> updatedSteps = new ArrayList<DeltaExecutionStepContext>();

    if (delta == null || delta.isEmpty() || relations == null || relations.isEmpty()) {
      return addedSteps;
    }

    // May be null if the schema lacks the table; getSelfReferingColumns then yields no columns, so
    // no self-reference step is made.
    Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
      ConfigurationItemStatus status = deltaEntry.getValue().getStatus();
      if (status == ConfigurationItemStatus.ADDED) {
        // An ADDED group exists only on the source side, so its row is fetched by the delta key; a
        // null result skips the group.
        ConfigurationItem source = deltaContentProvider.getSourceConfiguration(deltaEntry.getKey());

        if (source != null) {

          addedSteps.add(prepareStepContext(ConfigurationItemStatus.ADDED, source, null, classTable));
          // The follow-up MODIFIED step holds only this row's keys and self-referencing column
          // values, paired with the full source row; it is queued so it lands after every insert
          // in this call.
          ConfigurationItem selfRef = getSelfRefConfigurationItem(source, classTable, false);
          if (selfRef != null) {

            updatedSteps
                .add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, source, classTable));
          }
        }
      }
    }

    // The class table was handled in the loop above, so it is dropped from the sequence; if it is
    // absent, remove changes nothing.
    final List<String> processingSequence = getTableProcessingSequence(relations);
    processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (String inSequenceTableName : processingSequence) {

      List<ConfigurationItem> toAdd = new ArrayList<ConfigurationItem>();
      for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
        ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();

        if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
          continue;
        }

        // For a newly added group, every related row of its source group is inserted, whatever
        // each row's own status.
        if (deltaGroupStatus == ConfigurationItemStatus.ADDED) {

          ConfigurationItemGroup sourceGroup = deltaContentProvider.getSourceConfiguration(deltaEntry.getKey());
          List<ConfigurationItem> related = (sourceGroup != null)
              ? sourceGroup.getRelatedByTableName(inSequenceTableName)
              : null;

          if (related != null && !related.isEmpty()) {
            toAdd.addAll(related);
          }

          continue;
        }

        List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
        if (related != null && !related.isEmpty()) {
          for (ConfigurationItem cItem : related) {
            // Rows of groups that are not ADDED are expected to be ConfigurationItemExtended; any
            // other type makes this cast throw ClassCastException.
            ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
            if (eItem.getStatus() == ConfigurationItemStatus.ADDED) {
              toAdd.add(cItem);
            }
          }
        }
      }

      for (ConfigurationItem configurationItem : toAdd) {
        final Table currentTable = schema.findTableBy(inSequenceTableName);

        addedSteps.add(prepareStepContext(ConfigurationItemStatus.ADDED, configurationItem, null, currentTable));

        ConfigurationItem selfRef = getSelfRefConfigurationItem(configurationItem, currentTable, false);

        if (selfRef != null) {

          updatedSteps.add(
              prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, configurationItem, currentTable));
        }
      }
    }

    // Appended last so that every self-reference update follows all of the inserts.
    if (!updatedSteps.isEmpty()) {
      addedSteps.addAll(updatedSteps);
    }

    setDeltaExecutionStepDescription(addedSteps);
    return addedSteps;
  }

  /**
   * Same guards and table order as getAddedSteps. target must hold a group for each MODIFIED or
   * UNDEFINED key that has MODIFIED related rows, because getTargetConfigurationItem dereferences
   * it; for a MODIFIED group a missing target only leaves the step's target item null.
   */
  public List<DeltaExecutionStepContext> getModifiedSteps(Map<String, ConfigurationItemGroupExtended> delta,
      Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations, Schema schema,
      ConfigurationDeltaContentProvider deltaContentProvider) {
    List<DeltaExecutionStepContext> modifiedSteps = new ArrayList<DeltaExecutionStepContext>();

    if (delta == null || delta.isEmpty() || relations == null || relations.isEmpty()) {
      return modifiedSteps;
    }

    Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
      ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
      if (deltaGroup.getStatus() == ConfigurationItemStatus.MODIFIED) {
        // The delta group itself is the changed class row, paired with the target group under the
        // same key.
        modifiedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, deltaGroup,
            target.get(deltaEntry.getKey()), classTable));
      }
    }

    final List<String> processingSequence = getTableProcessingSequence(relations);
    processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (String inSequenceTableName : processingSequence) {
      final Table currentTable = schema.findTableBy(inSequenceTableName);

      for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
        ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();

        // Only MODIFIED and UNDEFINED groups are scanned, so an UNDEFINED group can still
        // contribute its modified related rows.
        if (deltaGroupStatus != ConfigurationItemStatus.MODIFIED
            && deltaGroupStatus != ConfigurationItemStatus.UNDEFINED) {
          continue;
        }

        List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
        if (related != null && !related.isEmpty()) {
          for (ConfigurationItem cItem : related) {
            ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
            if (eItem.getStatus() == ConfigurationItemStatus.MODIFIED) {
              modifiedSteps.add(prepareStepContext(ConfigurationItemStatus.MODIFIED, eItem,
                  getTargetConfigurationItem(target.get(deltaEntry.getKey()), inSequenceTableName, eItem),
                  currentTable));
            }
          }
        }

      }
    }

    setDeltaExecutionStepDescription(modifiedSteps);
    return modifiedSteps;
  }

  /**
   * Deleted rows are taken from target, since that side still holds them; a key missing from
   * target skips that group. With deleteFlag set, self-reference steps clear those columns instead
   * of copying them.
   */
  public List<DeltaExecutionStepContext> getDeletedSteps(Map<String, ConfigurationItemGroupExtended> delta,
      Map<String, ConfigurationItemGroup> target, List<Pair<String, String>> relations, Schema schema,
      ConfigurationDeltaContentProvider deltaContentProvider) {
    List<DeltaExecutionStepContext> deletedSteps = new ArrayList<DeltaExecutionStepContext>();
    List<DeltaExecutionStepContext> updatedSteps = new ArrayList<DeltaExecutionStepContext>();

    if (delta == null || delta.isEmpty() || relations == null || relations.isEmpty()) {
      return deletedSteps;
    }

    final Table classTable = schema.findTableBy(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
      ConfigurationItemGroupExtended deltaGroup = deltaEntry.getValue();
      if (deltaGroup.getStatus() == ConfigurationItemStatus.DELETED) {
        ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());

        if (targetGroup != null) {
          // A class-row delete carries no target item, while related-row deletes pass the row as
          // both delta item and target item.
          deletedSteps.add(prepareStepContext(ConfigurationItemStatus.DELETED, targetGroup, null, classTable));

          ConfigurationItem selfRef = getSelfRefConfigurationItem(targetGroup, classTable, true);

          if (selfRef != null) {
            updatedSteps
                .add(prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, targetGroup, classTable));
          }
        }

      }
    }

    // Related tables are gathered in the same forward order as for inserts; the reverse below
    // turns that order around.
    final List<String> processingSequence = getTableProcessingSequence(relations);
    processingSequence.remove(UpgradeConstants.CLASS_CONFIG_TABLE);

    for (String inSequenceTableName : processingSequence) {
      final Table currentTable = schema.findTableBy(inSequenceTableName);

      List<ConfigurationItem> toDelete = new ArrayList<ConfigurationItem>();
      for (Entry<String, ConfigurationItemGroupExtended> deltaEntry : delta.entrySet()) {
        ConfigurationItemStatus deltaGroupStatus = deltaEntry.getValue().getStatus();

        if (deltaGroupStatus == ConfigurationItemStatus.DELETED) {
          ConfigurationItemGroup targetGroup = target.get(deltaEntry.getKey());

          List<ConfigurationItem> related = (targetGroup != null)
              ? targetGroup.getRelatedByTableName(inSequenceTableName)
              : null;

          if (related != null && !related.isEmpty()) {
            toDelete.addAll(related);
          }

          continue;
        }

        List<ConfigurationItem> related = deltaEntry.getValue().getRelatedByTableName(inSequenceTableName);
        if (related != null && !related.isEmpty()) {
          for (ConfigurationItem cItem : related) {
            ConfigurationItemExtended eItem = (ConfigurationItemExtended) cItem;
            if (eItem.getStatus() == ConfigurationItemStatus.DELETED) {
              toDelete.add(cItem);
            }
          }
        }
      }

      for (ConfigurationItem configurationItem : toDelete) {
        deletedSteps.add(prepareStepContext(ConfigurationItemStatus.DELETED, configurationItem,
            configurationItem, currentTable));

        ConfigurationItem selfRef = getSelfRefConfigurationItem(configurationItem, currentTable, true);
        if (selfRef != null) {
          updatedSteps.add(
              prepareStepContext(ConfigurationItemStatus.MODIFIED, selfRef, configurationItem, currentTable));
        }
      }
    }

    if (!updatedSteps.isEmpty()) {
      deletedSteps.addAll(updatedSteps);
    }

    // Example: with sequence [CLASS, A, B], the list [delClass, delA, delB, updClass, updA]
    // becomes [updA, updClass, delB, delA, delClass]. Self-reference clears therefore run first,
    // then rows from later tables, and the class rows last.
    Collections.reverse(deletedSteps);
    setDeltaExecutionStepDescription(deletedSteps);
    return deletedSteps;
  }

  /**
   * Bundles one step. targetItem may be null, as in inserts and class-row deletes, and table may
   * be null when the schema lookup failed.
   */
  private DeltaExecutionStepContext prepareStepContext(ConfigurationItemStatus deltaIntent,
      ConfigurationItem deltaItem, ConfigurationItem targetItem, Table table) {

    DeltaExecutionStepContext ctx = new DeltaExecutionStepContext();
    ctx.setDeltaIntent(deltaIntent);
    ctx.setDeltaConfigurationItem(deltaItem);
    ctx.setTargetConfigurationItem(targetItem);
    ctx.setTable(table);
    return ctx;
  }

  /**
   * Returns null when the table is null or has no self-referencing foreign key. Otherwise it
   * returns a new item with the same keys and parent keys that holds only the self-referencing
   * columns present in the row, valued or set to null. Example: columns [P], props {ID=1, P=5}
   * gives {P=5}, or {P=null} when deleteFlag is true. If the row has none of those columns, the
   * item is still returned, with no properties.
   */
  private ConfigurationItem getSelfRefConfigurationItem(ConfigurationItem item, Table table,
      boolean deleteFlag) {
    List<String> selfReferencingColumns = getSelfReferingColumns(table);
    if (selfReferencingColumns.isEmpty()) {
      return null;
    }

    ConfigurationItem result = new ConfigurationItem();
    result.setKeys(item.getKeys());
    result.setParentKeys(item.getParentKeys());

    SortedMap<String, Object> props = item.getProperties();

    for (String column : selfReferencingColumns) {
      if (props.containsKey(column)) {
        if (deleteFlag) {
          result.addPropertyItem(column, null);
        } else {
          result.addPropertyItem(column, props.get(column));
        }
      }
    }

    return result;
  }

  /**
   * A row is treated as the same row when its actual keys are equal, and the first such row wins.
   * targetGroup must not be null.
   */
  private ConfigurationItem getTargetConfigurationItem(ConfigurationItemGroup targetGroup, String relatedTableName,
      ConfigurationItem toSearch) {
    // Yields null when the target has no related rows, toSearch is null, or the table has no
    // entry.
    if (targetGroup.hasRelated() && toSearch != null) {
      SortedMap<String, List<ConfigurationItem>> related = targetGroup.getRelated();
      if (related.containsKey(relatedTableName)) {
        for (ConfigurationItem element : related.get(relatedTableName)) {
          if (element.getActualKeys().equals(toSearch.getActualKeys())) {
            return element;
          }
        }
      }
    }

    return null;
  }

  /**
   * Lists table names by first appearance, left before right in each pair. Example:
   * [(C,A),(A,D),(C,M)] gives [C, A, D, M]. A new list is built, so callers can remove entries
   * from it without touching relations.
   */
  private List<String> getTableProcessingSequence(List<Pair<String, String>> relations) {
    List<String> sequence = new ArrayList<String>();
    for (Pair<String, String> pair : relations) {
      if (!sequence.contains(pair.getLeft())) {
        sequence.add(pair.getLeft());
      }

      if (!sequence.contains(pair.getRight())) {
        sequence.add(pair.getRight());
      }
    }

    return sequence;
  }

  /**
   * Gathers the key set of each self-referencing constraint's column map; the result is empty for
   * a null table or one with no foreign keys.
   */
  private List<String> getSelfReferingColumns(Table table) {
    List<String> r = new ArrayList<String>();

    if (table == null) {
      return r;
    }

    if (!table.hasForeignKeyConstraint()) {
      return r;
    }

    for (final ForeignKeyConstraint cnst : table.getForeignKeyConstraints()) {
      if (cnst.isSelfReferencing()) {
        r.addAll(cnst.getColumns().keySet());
      }
    }

    return r;
  }

  private void setDeltaExecutionStepDescription(List<DeltaExecutionStepContext> steps) {
    if (steps == null || steps.isEmpty()) {
      return;
    }

    for (DeltaExecutionStepContext step : steps) {
      // Null entries are skipped; every other step has its description overwritten.
      if (step != null) {
        setDescription(step);
      }
    }
  }

  /**
   * Builds a verb from the step's intent, then a phrase chosen by the table name in the item's "T"
   * key. An intent other than ADDED, MODIFIED or DELETED adds no verb, and a table not matched
   * below leaves only the verb.
   */
  private void setDescription(DeltaExecutionStepContext step) {
    ConfigurationItem item = step.getDeltaConfigurationItem();

    // Cast to String, so a "T" key holding another type throws ClassCastException.
    final String tableName = (String) item.getKeyValue("T");

    StringBuilder sb = new StringBuilder();

    final ConfigurationItemStatus status = step.getDeltaIntent();
    final String key = item.getConfigurationItemKey();

    if (status == ConfigurationItemStatus.ADDED) {
      sb.append("Inserting ");
    } else if (status == ConfigurationItemStatus.MODIFIED) {
      sb.append("Updating ");
    } else if (status == ConfigurationItemStatus.DELETED) {
      sb.append("Deleting ");
    }

    // When this flag is set, each table gets the same generic "Table … :: Key …, " text and the
    // table-specific phrases are bypassed.
    if (UpgradeConstants.EC_NEW_CLASSMODEL_FLAG) {
      sb.append(String.format("Table %s ::", tableName));
      sb.append(String.format(" Key %s, ", key));
    } else {

      if (StringUtils.equalsIgnoreCase(tableName, UpgradeConstants.CLASS_CONFIG_TABLE)) {

        sb.append(String.format("class %s ", item.getKeyValue(CLASS_NAME)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTRIBUTE)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_DB_MAPPING)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_EDITABLE)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_PRESENTATION)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_VALIDATION)) {

        // Chooses the sub-phrase; the final else covers CLASS_ATTRIBUTE. Example: MODIFIED on
        // CLASS_ATTR_EDITABLE with CLASS_NAME X and ATTRIBUTE_NAME Y gives "Updating class
        // attribute editable for class X, attribute Y ".
        if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_DB_MAPPING)) {
          sb.append("class attribute db mapping for ");
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_EDITABLE)) {
          sb.append("class attribute editable for ");
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_PRESENTATION)) {
          sb.append("class attribute presentation for ");
        } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_ATTR_VALIDATION)) {
          sb.append("class attribute validation for ");
        } else {
          sb.append("class attribute for ");
        }

        sb.append(String.format("class %s, ", item.getKeyValue(CLASS_NAME)));
        sb.append(String.format("attribute %s ", item.getKeyValue(ATTRIBUTE_NAME)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_DB_MAPPING)) {

        sb.append(String.format("class db mapping for %s ", item.getKeyValue(CLASS_NAME)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_DEPENDENCY)) {

        sb.append(String.format("class dependency  for parent %s ", item.getKeyValue(PARENT_CLASS)));
        sb.append(String.format("and child %s ", item.getKeyValue(CHILD_CLASS)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_METHOD)) {

        sb.append(String.format("class method for %s", item.getKeyValue(CLASS_NAME)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_METHOD_DEF)) {

        sb.append(String.format("class method definition for %s", item.getKeyValue(CLASS_NAME)));

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_RELATION)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_REL_DB_MAPPING)
          || StringUtils.equalsIgnoreCase(tableName, CLASS_REL_PRESENTATION)) {

        // Relation tables key on from and to class names; only one of the three checks below can
        // match a given table name.
        String parent = (String) item.getKeyValue(FROM_CLASS_NAME);
        String child = (String) item.getKeyValue(TO_CLASS_NAME);
        if (StringUtils.equalsIgnoreCase(tableName, CLASS_RELATION)) {
          sb.append(String.format("%s from class  %s  to  %s", "class relation", parent, child));
        }

        if (StringUtils.equalsIgnoreCase(tableName, CLASS_REL_DB_MAPPING)) {
          sb.append(String.format("%s from class %s  to  %s", "class relation mapping", parent, child));
        }

        if (StringUtils.equalsIgnoreCase(tableName, CLASS_REL_PRESENTATION)) {
          sb.append(String.format("%s from class  %s  to  %s", "class relation presentation", parent,
              child));
        }

      } else if (StringUtils.equalsIgnoreCase(tableName, CLASS_TRIGGER_ACTION)) {

        // Trigger rows are identified by class name, triggering event and trigger type, which are
        // read as Strings.
        String parent = (String) item.getKeyValue(CLASS_NAME);
        String event = (String) item.getKeyValue(TRIGGERING_EVENT);
        String type = (String) item.getKeyValue(TRIGGER_TYPE);
        sb.append(String.format("%s for class  %s, event  %s, type %s", "class trigger", parent, event,
            type));

      }
    }

    step.setDescription(sb.toString());
  }

}
