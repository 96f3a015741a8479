/*
 * Specialises ConfigurationDeltaAnalysis for class configuration. It supplies the group and item
 * result types and builds readable labels for a class group and its related rows. A related row's
 * label depends on its table name, which is read from key "T" and compared without regard to case.
 * The class model flag decides the style. The new model uses a prefix plus the item key. The old
 * model builds the label from key columns such as attribute, parent, child, from and to class
 * names.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.deploy.model.ConfigurationDataGroupViolationResult;
import com.ec.upgrade.deploy.model.ConfigurationDataViolationResult;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroupExtended;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ClassConfigurationDeltaAnalysis extends ConfigurationDeltaAnalysis<ConfigurationDataGroupViolationResult, ConfigurationDataViolationResult> {

	/**
	 * The modify-intent object is passed straight to the superclass.
	 */
	public ClassConfigurationDeltaAnalysis(AbstractConfigurationModifyDeltaIntent deltaIntentModifier) {
		super(deltaIntentModifier);
	}

	@Override
	protected ConfigurationDataGroupViolationResult getInstanceOfGroupViolationResult() {
		return new ConfigurationDataGroupViolationResult();
	}

	@Override
	protected ConfigurationDataViolationResult getInstanceOfViolationResult() {
		return new ConfigurationDataViolationResult();
	}

	@Override
	protected void setGroupLabel(ConfigurationDataGroupViolationResult theGroup, Map.Entry<String, ConfigurationItemGroupExtended> deltaEntry) {
		// The label comes from the group's own CLASS_NAME key value; for example, CLASS_NAME WELL
		// gives "Class: WELL".
		theGroup.setLabel(String.format("Class: %s", theGroup.getKeyValue("CLASS_NAME")));
	}

	@Override
	protected void setRelatedItemLabel(ConfigurationDataViolationResult theRelatedItem) {
		// If the table name is null or not listed, the item's label is left unchanged.
		final String tableName = (String) theRelatedItem.getKeyValue("T");

		if (UpgradeConstants.EC_NEW_CLASSMODEL_FLAG) {
			final String label = theRelatedItem.getConfigurationItemKey();

			// The editable and validation tables share the "Attribute" prefix with
			// CLASS_ATTRIBUTE_CNFG, so all three look alike in the report.
			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_PROPERTY_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "CLASS", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_EDITABLE") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_VALIDATION")) {

				theRelatedItem.setLabel(String.format("%s: %s", "Attribute", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTRIBUTE_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Attribute", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_PROPERTY_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Attribute Mapping", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_RELATION_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Relation", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_REL_PROPERTY_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Relation Mapping", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_TRIGGER_ACTN_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Trigger", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_TRA_PROPERTY_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Trigger Mapping", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_DEPENDENCY_CNFG")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Dependency", label));
			} else if (StringUtils.equalsIgnoreCase(tableName, "CLASS_METHOD")) {
				theRelatedItem.setLabel(String.format("%s: %s", "Method", label));
			}
		} else {
			// The old-model checks are separate if blocks, but each tests a different table name,
			// so at most one sets the label.
			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTRIBUTE") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_DB_MAPPING") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_EDITABLE") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_PRESENTATION") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_ATTR_VALIDATION")) {

				String label = (String) theRelatedItem.getKeyValue("ATTRIBUTE_NAME");
				// Falls back to the configuration item key when ATTRIBUTE_NAME is missing or
				// blank.
				if (StringUtils.isBlank(label)) {
					label = theRelatedItem.getConfigurationItemKey();
				}

				theRelatedItem.setLabel(String.format("%s: %s", "Attribute", label));
			}

			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_DB_MAPPING")) {

				String label = (String) theRelatedItem.getKeyValue("CLASS_NAME");
				if (StringUtils.isBlank(label)) {
					label = theRelatedItem.getConfigurationItemKey();
				}

				theRelatedItem.setLabel(String.format("%s: %s", "Mapping", label));
			}

			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_DEPENDENCY")) {
				// Missing parent or child values show up as "null", because String.format prints
				// null references that way.
				String parent = (String) theRelatedItem.getKeyValue("PARENT_CLASS");
				String child = (String) theRelatedItem.getKeyValue("CHILD_CLASS");

				theRelatedItem.setLabel(String.format("%s: Parent = %s, Child = %s", "Dependancy", parent, child));
			}

			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_METHOD")) {
				String parent = (String) theRelatedItem.getKeyValue("CLASS_NAME");

				theRelatedItem.setLabel(String.format("%s: Class = %s", "Method", parent));
			}

			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_RELATION") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_REL_DB_MAPPING") ||
					StringUtils.equalsIgnoreCase(tableName, "CLASS_REL_PRESENTATION")) {

				// FROM and TO are read once for the three relation tables, and then the prefix is
				// chosen by table.
				String parent = (String) theRelatedItem.getKeyValue("FROM_CLASS_NAME");
				String child = (String) theRelatedItem.getKeyValue("TO_CLASS_NAME");

				if (StringUtils.equalsIgnoreCase(tableName, "CLASS_RELATION")) {
					theRelatedItem.setLabel(String.format("%s: From = %s, To = %s", "Relation", parent, child));
				}

				if (StringUtils.equalsIgnoreCase(tableName, "CLASS_REL_DB_MAPPING")) {
					theRelatedItem.setLabel(String.format("%s: From = %s, To = %s", "Relation mapping", parent, child));
				}

				if (StringUtils.equalsIgnoreCase(tableName, "CLASS_REL_PRESENTATION")) {
					theRelatedItem.setLabel(String.format("%s: From = %s, To = %s", "Relation presentation", parent, child));
				}
			}

			// Trigger labels combine three key values; for example, class X, event E and type T
			// give "Trigger: Class = X, Event = E, Type = T".
			if (StringUtils.equalsIgnoreCase(tableName, "CLASS_TRIGGER_ACTION")) {
				String parent = (String) theRelatedItem.getKeyValue("CLASS_NAME");
				String event = (String) theRelatedItem.getKeyValue("TRIGGERING_EVENT");
				String type = (String) theRelatedItem.getKeyValue("TRIGGER_TYPE");

				theRelatedItem.setLabel(String.format("%s: Class = %s, Event = %s, Type = %s", "Trigger", parent, event, type));
			}
		}
	}

}
