/*
 * Writes the delta content for changed views: a YAML data model of all diffs, plus one .sql file
 * per view definition read from each database. generate converts the diffs to DTOs, then runs an
 * aggregator fork-join task that starts two loader tasks, one on the source and one on the target,
 * and waits for both. Load failures come back inside SqlCodeResult and are rethrown before any
 * file is written. Files are written in a fixed order, YAML then source definitions then target
 * definitions, with the monitor's task name updated at each step.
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

public class ViewDeltaContentGenerator extends AbstractDeltaContentGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	// Loads the view definitions from source and target databases in parallel.
	class ViewsAggregatorTask extends RecursiveTask<Pair<SqlCodeResult,SqlCodeResult>> {

		private static final long serialVersionUID = 735087360760059939L;

		private List<String> views;
		
		public ViewsAggregatorTask(List<String> views) {
			this.views = views;
		}

		@Override
		protected Pair<SqlCodeResult, SqlCodeResult> compute() {
			// getSource and getTarget belong to the enclosing generator, reachable because this
			// task is an inner class; both loaders get the same list of view names.
			RecursiveTask<SqlCodeResult> source = new ViewsLoaderTask(getSource(), views);
			RecursiveTask<SqlCodeResult> target = new ViewsLoaderTask(getTarget(), views);
			
			// invokeAll forks both loaders and waits for both, so the joins return finished
			// results; the source result is always left in the pair and the target right.
			invokeAll(source, target);
			
			return Pair.of(source.join(), target.join());
		}

	}

	/**
	 * Reads the definitions of the named views from one database into a SqlCodeResult.
	 */
	class ViewsLoaderTask extends RecursiveTask<SqlCodeResult> {

		private static final long serialVersionUID = -5323568629314062676L;

		private Database db;

		private List<String> views;
		
		public ViewsLoaderTask(Database db, List<String> views) {
			this.db = db;
			this.views = views;
		}

		/**
		 * A SQLException is kept in the result instead of thrown, because compute cannot declare
		 * checked exceptions; generate inspects and rethrows it.
		 */
		@Override
		protected SqlCodeResult compute() {
			SqlCodeResult result = new SqlCodeResult();
			
			try {
				DatabaseSchemaProvider p = new DatabaseSchemaProvider(db);
				result.setHead(p.buildView(views));
			} catch (SQLException e) {
				result.setException(e);
			}
			
			return result;
		}
		
	}
	
	/**
	 * Turns the name-to-DTO map into the YAML text of the views delta file.
	 */
	private DbObjectsDataModelSerializationProvider dbObjectDeltaSerializer = new DbObjectsDataModelSerializationProvider();
	
	public ViewDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		
		// Null or empty input writes nothing and reports NO.
		if(deltaGenerationContext == null || deltaGenerationContext.isEmpty()) {
			return DeltaContentStatus.NO;
		}
		
		// The map keeps only the last DTO per name, while the list keeps every occurrence: diffs
		// named V1, V2, V1 give 2 map entries and 3 list names.
		Map<String,DbObjectDTO> map = new HashMap<>();
		List<String> views  = new ArrayList<>();
		
		for(DbObjectDiff dbObjectDiff : deltaGenerationContext) {
			map.put(dbObjectDiff.getName(), DbObjectDiffToDTOConverter.convertToDTO(dbObjectDiff));
			views.add(dbObjectDiff.getName());
		}
		
		monitor.setTaskName("Partially loading and writing contents for added, modified and deleted views");
		
		try {
			ViewsAggregatorTask task = new ViewsAggregatorTask(views);
			
			Pair<SqlCodeResult, SqlCodeResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);
			
			// The source is checked first, so when both loads fail only the source exception
			// surfaces.
			if(result.getLeft().getException() != null) {
				throw result.getLeft().getException();
			}
			
			if(result.getRight().getException() != null) {
				throw result.getRight().getException();
			}
			
			monitor.setTaskName("Producing views delta file content");
			writeToDisk(getDeltaRootPath(),"ViewsDataModelDelta.yml", dbObjectDeltaSerializer.serialize(map));
			
			monitor.setTaskName("Producing source view contents");
			writeToDisk(result.getLeft(),Paths.get(getDeltaRootPath(),"SourceViewDefinitions").toString(), monitor);
			
			monitor.setTaskName("Producing target view contents");
			writeToDisk(result.getRight(),Paths.get(getDeltaRootPath(),"TargetViewDefinitions").toString(), monitor);
			
			monitor.setTaskName("Finished producing views delta file and its supporting contents");
		} catch (Exception e) {
			throw new DeltaContentGenerationException(e.getMessage(),e);
		}
		
		return DeltaContentStatus.YES;
	}

	/**
	 * Writes each loaded definition as <name>.sql under absolutePath; a target view named ORDERS_V
	 * lands in TargetViewDefinitions/ORDERS_V.sql below the delta root. A null result or a null or
	 * empty list writes nothing.
	 */
	private void writeToDisk(SqlCodeResult r, String absolutePath, DeltaGenerationProgressMonitor monitor) throws IOException {
		if(r != null) {
			List<SqlCode> codes = r.getHead();
			
			if(codes != null && !codes.isEmpty()) {
				for(SqlCode sqlCode : codes) {
					String fileName = String.format("%s.sql", sqlCode.getName());

					monitor.setTaskName(String.format("Writing view content at %s", Paths.get(absolutePath,fileName).toString()));
					// Delegates to the three-string overload with directory, file name and
					// definition text.
					writeToDisk(absolutePath,fileName, sqlCode.getCode().toString());
				}
			}
		}
	}
}
