/*
 * Classifies each database object in a delta by how its change relates to the objects already on
 * the target. analyze first rewrites the caller's delta in place, adjusting statuses and removing
 * entries that need no action. It then grades every remaining entry with the private per-object
 * check and returns the results sorted by object name.
 */
package com.ec.upgrade.deploy;

import com.ec.upgrade.deploy.model.DbObjectsViolationResult;
import com.ec.upgrade.deploy.model.ViolationType;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.DataModelStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DbObjectsDeltaAnalysis {
    
    public Map<String, DbObjectsViolationResult> analyze(Map<String, DbObjectDTO> delta, List<String> targetObjects) {
        // A TreeMap keeps the results sorted by object name.
        Map<String, DbObjectsViolationResult> result = new TreeMap<>();
        
        // A null or empty delta gives an empty result and leaves the map untouched.
        if(delta == null || delta.isEmpty()) return result;
        
        // This must run first, because it mutates the caller's map: the grading below sees the
        // adjusted statuses, and removed entries get no result.
        modifyDeltaIntent(delta, targetObjects);
        
        //analyze each object in source schema referencing to target for certain checks.
        for(Map.Entry<String, DbObjectDTO> entry : delta.entrySet()) {
            DbObjectDTO dbObjectDto = entry.getValue();
            DbObjectsViolationResult violation = new DbObjectsViolationResult(dbObjectDto.getName(), ViolationType.NONE,
                    dbObjectDto.getType(), dbObjectDto.getStatus());
            violation.setViolationType(analyze(dbObjectDto, targetObjects));
            // The result is keyed by the object's own name, not by the delta map key.
            result.put(dbObjectDto.getName(), violation);
        }
        
        return result;
    }

    /**
     * Analyze if delta contains destructive operations or not.
     * @param dbObjectDto
     * @param targetObjects
     * @return
     */
    private ViolationType analyze(DbObjectDTO dbObjectDto, List<String> targetObjects) {
        DataModelStatus status = dbObjectDto.getStatus();
        // An added object that already exists on the target is MAJOR; an added object that is
        // absent is NONE.
        if(status == DataModelStatus.ADDED) {
        	if(targetObjects != null && targetObjects.contains(dbObjectDto.getName())) {
        		return ViolationType.MAJOR;
        	}
            return ViolationType.NONE;
        }
        else if(status == DataModelStatus.MODIFIED) {
        	if(targetObjects != null && targetObjects.contains(dbObjectDto.getName())) {
        		return ViolationType.NONE;
        	}
            return ViolationType.MAJOR;
        }
        else if(status == DataModelStatus.DELETED) {
        	if(targetObjects != null && targetObjects.contains(dbObjectDto.getName())) {
        		return ViolationType.NONE;
        	}
            return ViolationType.MINOR;
        }
        return ViolationType.NONE;
    }
    
    /**
     * Adjusts each delta status to the target state and removes entries that need no action.
     */
    private void modifyDeltaIntent(Map<String, DbObjectDTO> delta, List<String> targetObjects) {
        // Keys are collected and removed after the loop, because removing them while iterating
        // entrySet would break the iteration.
        List<String> toRemove = new ArrayList<>();
        for(Map.Entry<String, DbObjectDTO> entry : delta.entrySet()) {

            DataModelStatus status = entry.getValue().getStatus();
            if(status == DataModelStatus.ADDED || status == DataModelStatus.MODIFIED) {
                // With no target list, every added or modified entry becomes ADDED. For example, a
                // MODIFIED object X with an empty target list is rewritten to ADDED.
                if(targetObjects == null || targetObjects.isEmpty()) {
                    status = DataModelStatus.ADDED;
                }
                else {
                    // An ADDED entry already on the target is turned into MODIFIED; a MODIFIED
                    // entry not on the target is turned into ADDED.
                    if(targetObjects.contains(entry.getKey())) {
                        if (status == DataModelStatus.ADDED) {
                            status = DataModelStatus.MODIFIED;
                        }
                    } else {
                        status = DataModelStatus.ADDED;
                    }
                }
            }
            else if(status == DataModelStatus.DELETED) {
                if(targetObjects != null && targetObjects.contains(entry.getKey()))
                    status = DataModelStatus.DELETED;
                else toRemove.add(entry.getKey());
            }
            else toRemove.add(entry.getKey());
            entry.getValue().setStatus(status);
        }
        
        for(String remove : toRemove)
            delta.remove(remove);
    }
    
}
