package com.ec.upgrade.deploy;

import com.ec.upgrade.commons.QueryPropertiesUtility;
import com.ec.upgrade.commons.UpgradePropertyUtil;
import com.ec.upgrade.deploy.model.DataModelDeltaExecutionStepContext;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * RegenrateTriggersStepProducer creates sequence of steps for regenrate trigger db objects.
 *
 */
public class RegenrateTriggersStepProducer extends DataModelStepProducer {

    /**
     * Never null after construction; both constructors reject a null status.
     */
    private EcCodeGenPackageStatus status;
    private Set<String> regenerateTablesList = new HashSet<>();
    /**
     * Stays empty when the three-argument constructor is used, so every table then gets journal
     * triggers when they are enabled.
     */
    private Set<String> jnTriggerExceptionList = new HashSet<>();

    /**
     * Creates an instance of RegenerateTriggerStepProducer.
     *
     * @param context source object context
     * @param regenerateTablesList source object regenerate triggers List
     * @param status source object ecCodeGen status
     */
    public RegenrateTriggersStepProducer(final DataModelStepProducerContext context, final Set<String> regenerateTablesList, final EcCodeGenPackageStatus status) {
        super(context);
        if (status == null) {
            throw new IllegalArgumentException("Provide ec code generation package status");
        }
        this.status = status;
        // Stored as given; a null or empty set makes getSteps return an empty list.
        this.regenerateTablesList = regenerateTablesList;
    }
    
    /**
     * Creates an instance of RegenerateTriggerStepProducer.
     *
     * @param context source object context
     * @param regenerateTablesList source object regenerate triggers List
     * @param status source object ecCodeGen status
     * @param jnTriggerExceptionList source jn exclusion list
     */
    public RegenrateTriggersStepProducer(final DataModelStepProducerContext context, final Set<String> regenerateTablesList, final EcCodeGenPackageStatus status, final Set<String> jnTriggerExceptionList) {
        super(context);
        if (status == null) {
            throw new IllegalArgumentException("Provide ec code generation package status");
        }
        this.status = status;
        this.regenerateTablesList = regenerateTablesList;
        this.jnTriggerExceptionList = jnTriggerExceptionList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataModelDeltaExecutionStepContext> getSteps() {

        List<DataModelDeltaExecutionStepContext> sequence = new ArrayList<>();

        if (regenerateTablesList != null && !regenerateTablesList.isEmpty()) {

            // The TRIGGERS_LIST text is split on commas without trimming, so entries must match
            // exactly, quotes included, e.g. 'IU_ORDERS'.
            String triggerListStr = QueryPropertiesUtility.getQuery("TRIGGERS_LIST");
            List<String> triggersList = getListOfIUTriggers(triggerListStr);
            for (String tableName : regenerateTablesList) {
            	// Exclusions are matched case-sensitively against the upper-cased table name plus
            	// "_JN", e.g. "orders" is checked as "ORDERS_JN". A null or empty list excludes
            	// nothing.
            	if(status.isJournalTriggersEnabled() && (jnTriggerExceptionList == null || jnTriggerExceptionList.isEmpty() || !jnTriggerExceptionList.contains(tableName.toUpperCase().concat("_JN").toUpperCase()))){
	                // Per table the steps always come in this order: journal, pinc, iur, iu,
	                // packages. The JN query takes the table name four times, PINC and IU three,
	                // PACKAGE two and IUR once.
	                String jn = String.format(QueryPropertiesUtility.getQuery("JN"), tableName, tableName, tableName, tableName);
	                sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Regenerating journal triggers for table ").append(tableName).toString(), jn));
            	}
                if (status.isCreatePINCTriggersEnabled()) {
                    String pinc = String.format(QueryPropertiesUtility.getQuery("PINC"), tableName, tableName, tableName);
                    sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Regenerating pinc triggers for table ").append(tableName).toString(), pinc));
                }
                if (status.isIurTriggersEnabled()) {
                    String iur = String.format(QueryPropertiesUtility.getQuery("IUR"), tableName);
                    sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Regenerating iur triggers for table ").append(tableName).toString(), iur));
                }
                // IU triggers are regenerated only for tables whose quoted IU_ name is absent from
                // TRIGGERS_LIST. When that list is null or empty, IU regeneration is skipped for
                // every table.
                if ((status.isBasicIUTriggersEnabled()) && (triggersList != null && !triggersList.isEmpty()) && !triggersList.contains(new StringBuilder("'IU_").append(tableName.toUpperCase()).append("'").toString())) {
                	// The disable and enable steps bracket the IU script, so the script runs while
                	// DDL_ECKERNEL is off. They are added only for names listed in
                	// DISABLE_DDLECKERNEL_FOR_TRIGGERS.
                	alterEckernelTrigger(sequence,new StringBuilder("IU_").append(tableName.toUpperCase()).toString(),"DISABLE");
                    String iu = String.format(QueryPropertiesUtility.getQuery("IU"), tableName, tableName, tableName);
                    sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Regenerating iu triggers for table ").append(tableName).toString(), iu));
                    alterEckernelTrigger(sequence,new StringBuilder("IU_").append(tableName.toUpperCase()).toString(),"ENABLE");
                }
                if (status.isGeneratePackagesEnabled()) {
                    String packageQuery = String.format(QueryPropertiesUtility.getQuery("PACKAGE"), tableName, tableName);
                    sequence.add(DataModelUtilityMethods.getStepWithScript(new StringBuilder("Regenerating packages for table ").append(tableName).toString(), packageQuery));
                }
            }
            return sequence;
        }
        return sequence;
    }

    /**
     * To get all the list of the iu triggers from the property file.
     *
     * @param query the list from property file.
     * @return triggerList all the iu triggers.
     */
    private List<String> getListOfIUTriggers(String query) {

        // The query must not be null. split drops trailing empty strings, so a value of only
        // commas gives an empty array and a null return.
        String[] triggerArr = query.split(",");
        if (triggerArr != null && triggerArr.length > 0) {
            return Arrays.asList(triggerArr);
        }
        return null;
    }
    
    /**
     * Adds a step disabling or enabling the DDL_ECKERNEL trigger when the iu trigger is listed in the property file.
     *
     * @param sequence the steps to add to
     * @param triggerName the iu trigger name
     * @param triggerInd the string value indicating whether to enable or disable
     */
    private void alterEckernelTrigger(List<DataModelDeltaExecutionStepContext> sequence, String triggerName, String triggerInd){
    	 String triggers = UpgradePropertyUtil.getProperty("DISABLE_DDLECKERNEL_FOR_TRIGGERS");
    	 // Case-insensitive set, so "iu_orders" in the property matches "IU_ORDERS". Entries are
    	 // not trimmed.
    	 Set<String> triggerSet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
         if(!StringUtils.isBlank(triggers))
        	 triggerSet.addAll(Arrays.asList(triggers.split(",")));
         // triggerInd is upper-cased first, so "disable" also matches; any value other than
         // DISABLE or ENABLE adds no step. substring(3) strips the "IU_" prefix, e.g. "IU_ORDERS"
         // gives "ORDERS".
         if(!triggerSet.isEmpty() && triggerSet.contains(triggerName) && "DISABLE".equals(triggerInd.toUpperCase())){
             sequence.add(DataModelUtilityMethods.getStepWithScript(String.format("Disabling DDL_ECKERNEL trigger for Regenerating iu triggers for table %s", triggerName.substring(3)), "ALTER TRIGGER DDL_ECKERNEL DISABLE"));
         }
         else if(!triggerSet.isEmpty() && triggerSet.contains(triggerName) && "ENABLE".equals(triggerInd.toUpperCase())){
        	 sequence.add(DataModelUtilityMethods.getStepWithScript(String.format("Enabling DDL_ECKERNEL trigger for Regenerating iu triggers for table %s", triggerName.substring(3)), "ALTER TRIGGER DDL_ECKERNEL ENABLE"));
         }
    }
}
