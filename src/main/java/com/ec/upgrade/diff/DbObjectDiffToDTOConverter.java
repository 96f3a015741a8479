/*
 * Copies the name, status and type of a DbObjectDiff into a new DbObjectDTO, and returns null for
 * null input.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.schema.dto.DbObjectDTO;

public class DbObjectDiffToDTOConverter {
	
	public static DbObjectDTO convertToDTO(DbObjectDiff diff) {
		
		DbObjectDTO converted = new DbObjectDTO();
		
		if(diff == null) {
			return null;
			
		}
		
		converted.setName(diff.getName());
		converted.setStatus(diff.getStatus());
		converted.setType(diff.getType());
		
		return converted;
	}
}
