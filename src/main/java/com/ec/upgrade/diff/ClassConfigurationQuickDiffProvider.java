/*
 * Turns each added, deleted or modified class group into a ClassConfigurationDiff named by the
 * group key, with its status, class type and app space code. All three hooks share one builder and
 * differ only in the status they pass.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.commons.UpgradeConstants;
import com.ec.upgrade.diff.model.ClassConfigurationDiff;
import com.ec.upgrade.diff.model.ClassConfigurationDiffStatus;
import com.ec.upgrade.ecconfig.model.ConfigurationItemGroup;

import java.util.Map.Entry;

public class ClassConfigurationQuickDiffProvider
        extends
            ConfigurationDataQuickDiffProvider<ClassConfigurationDiff> {

    @Override
    protected ClassConfigurationDiff added(Entry<String, ConfigurationItemGroup> added) {
        return prepareDiffResultInstance(added, ClassConfigurationDiffStatus.ADDED);
    }

    @Override
    protected ClassConfigurationDiff deleted(Entry<String, ConfigurationItemGroup> deleted) {
        return prepareDiffResultInstance(deleted, ClassConfigurationDiffStatus.DELETED);
    }

    @Override
    protected ClassConfigurationDiff modified(Entry<String, ConfigurationItemGroup> modified) {
        return prepareDiffResultInstance(modified, ClassConfigurationDiffStatus.MODIFIED);
    }

    private ClassConfigurationDiff prepareDiffResultInstance(Entry<String, ConfigurationItemGroup> entry,
            ClassConfigurationDiffStatus status) {
        ClassConfigurationDiff diff = new ClassConfigurationDiff();
        diff.setName(entry.getKey());
        diff.setStatus(status);

        ConfigurationItemGroup group = entry.getValue();

        // The type is set only when the group has a CLASS_TYPE value; otherwise it stays unset on
        // the diff.
        Object propValue = group.getPropertyValue("CLASS_TYPE");

        if (propValue != null) {
            diff.setType(propValue.toString());
        }

        // The global flag selects which property supplies the app space code; a null value leaves
        // the code unset.
        propValue = UpgradeConstants.EC_NEW_CLASSMODEL_FLAG ? group.getPropertyValue("APP_SPACE_CNTX") : group.getPropertyValue("APP_SPACE_CODE");

        if (propValue != null) {
            diff.setAppSpaceCode(propValue.toString());
        }

        return diff;
    }
}
