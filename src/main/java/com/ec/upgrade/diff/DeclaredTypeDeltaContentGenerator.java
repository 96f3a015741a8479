/*
 * Writes the delta output for user declared types: a data model file built from the given diffs,
 * plus head and body SQL files for each named type, read from both the source and the target
 * database. generate builds a name-keyed DTO map and a name list. It then runs an aggregator task
 * in the shared fork-join pool, which loads both databases in parallel through two loader tasks.
 * Each loader stores SQL failures in its SqlCodeResult instead of throwing, so generate inspects
 * both results before it writes anything to disk.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.DbObjectsDataModelSerializationProvider;
import com.ec.upgrade.schema.dto.DbObjectDTO;
import com.ec.upgrade.schema.model.SqlCode;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.tuple.Pair;

public class DeclaredTypeDeltaContentGenerator extends AbstractDeltaContentGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {
	/**
	 * Created once in the constructor and reused, turning the name-to-DTO map into the text of the
	 * .yml delta file.
	 */
	private DbObjectsDataModelSerializationProvider dbObjectDeltaSerializer;
	
	/**
	 * Loads head and body code for the listed types from one database and packs both, or the SQL
	 * failure, into a single result.
	 */
	class DeclaredTypesLoaderTask extends RecursiveTask<SqlCodeResult> {
		private static final long serialVersionUID = -2382871892958574583L;
		private Database db;
		private List<String> types;
		
		public DeclaredTypesLoaderTask(Database db, List<String> types) {
			this.db = db;
			this.types = types;
		}

		@Override
		protected SqlCodeResult compute() {
			SqlCodeResult result = new SqlCodeResult();
			
			try {
				// A fresh provider per task means the source and target loaders, running at the
				// same time, never share one provider object.
				DatabaseSchemaProvider provider = new DatabaseSchemaProvider(db);
				
				result.setHead(provider.buildTypeHead(types));
				// If the head query throws, the body is never queried and head stays unset; the
				// stored exception marks the whole result as failed.
				result.setBody(provider.buildTypeBody(types));
				
			} catch(SQLException e) {
				// Only SQLException is stored here; any other exception escapes compute instead of
				// being recorded in the result.
				result.setException(e);	
			}
			
			return result;
		}	
	}


	/**
	 * Non-static inner class so compute can reach the enclosing generator's getSource and
	 * getTarget.
	 */
	class DeclaredTypesAggregatorTask extends RecursiveTask<Pair<SqlCodeResult, SqlCodeResult>> {
		private static final long serialVersionUID = -4077133519775258362L;
		private List<String> types;
		
		public DeclaredTypesAggregatorTask(List<String> types) {
			this.types = types;
		}
		
		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {
			RecursiveTask<SqlCodeResult> source = new DeclaredTypesLoaderTask(getSource(), types);
			RecursiveTask<SqlCodeResult> target = new DeclaredTypesLoaderTask(getTarget(), types);
			
			// invokeAll runs both loaders and returns once both are done, so the two databases are
			// read in parallel and the joins below do not wait.
			invokeAll(source, target);
			
			// Left is the source result and right the target; generate depends on this order to
			// pick the Source and Target output folders.
			return Pair.of(source.join(), target.join());
		}	
	}


	public DeclaredTypeDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
		dbObjectDeltaSerializer = new DbObjectsDataModelSerializationProvider();
	}

	/**
	 * Returns NO without any database access, monitor message or file write when the list is null
	 * or empty; otherwise returns YES only after every file was written.
	 */
	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext, DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		if(deltaGenerationContext == null || deltaGenerationContext.isEmpty())
			return DeltaContentStatus.NO;
		
		// Keyed by object name, so a repeated name keeps only its last DTO in the data model file
		// while still appearing twice in the types list sent to the loaders.
		Map<String, DbObjectDTO> map = new HashMap<>();
		
		List<String> types = new ArrayList<>();
		for(DbObjectDiff dbObjectDiff : deltaGenerationContext) {
			map.put(dbObjectDiff.getName(), DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
			types.add(dbObjectDiff.getName());
		}
		
		monitor.setTaskName("Partially loading and writing contents for added, modified and deleted user declared types");
		try {
			DeclaredTypesAggregatorTask task = new DeclaredTypesAggregatorTask(types);
			Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);
			
			// Source is checked before target, so when both loads fail only the source exception
			// is rethrown and then wrapped by the catch below.
			if(result.getLeft().getException() != null)
				throw result.getLeft().getException();
			
			if(result.getRight().getException() != null)
				throw result.getRight().getException();

			monitor.setTaskName("Producing user declared types delta file content");
			// The data model file sits directly under the delta root; the per-type SQL goes into
			// separate source and target subfolders beneath it.
			writeToDisk(getDeltaRootPath(), "DeclaredTypeDataModelDelta.yml", dbObjectDeltaSerializer.serialize(map));
			
			monitor.setTaskName("Producing source declared type contents");
			writeToDisk(result.getLeft(), Paths.get(getDeltaRootPath(), "SourceTypeDefinitions").toString(), monitor);
			
			monitor.setTaskName("Producing target declared type contents");
			writeToDisk(result.getRight(), Paths.get(getDeltaRootPath(), "TargetTypeDefinitions").toString(), monitor);
			
			monitor.setTaskName("Finished producing declared types delta file and its supporting contents");
		} catch(Exception e) {
			// Database, serialization and I/O failures alike leave as
			// DeltaContentGenerationException, keeping the original message and cause.
			throw new DeltaContentGenerationException(e.getMessage(), e);
		}
		
		return DeltaContentStatus.YES;
	}


	/**
	 * Writes every head before any body, one file each. For example, a type named ADDR_T yields
	 * ADDR_T_HEAD.sql and ADDR_T_BODY.sql under absolutePath. A null result, or a null or empty
	 * list, writes nothing for that part.
	 */
	private void writeToDisk(SqlCodeResult result, String absolutePath, DeltaGenerationProgressMonitor monitor) throws IOException {
		if(result != null) {
			List<SqlCode> codes = result.getHead();
			
			if(codes != null && !codes.isEmpty()) {
				for(SqlCode sqlCode : codes) {
					String fileName = String.format("%s_HEAD.sql", sqlCode.getName());
					monitor.setTaskName(String.format("Writing user declared type head content at %s", Paths.get(absolutePath, fileName).toString()));
					// Resolves to the inherited three-String writeToDisk overload, not to this
					// method, so there is no recursion.
					writeToDisk(absolutePath, fileName, sqlCode.getCode().toString());
				}
			}
			
			codes = result.getBody();
			
			if(codes != null && !codes.isEmpty()) {
				for(SqlCode sqlCode : codes) {
					String fileName = String.format("%s_BODY.sql", sqlCode.getName());
					monitor.setTaskName(String.format("Writing user declared type body content at %s", Paths.get(absolutePath, fileName).toString()));
					writeToDisk(absolutePath, fileName, sqlCode.getCode().toString());
				}
			}
		}
	}
}
