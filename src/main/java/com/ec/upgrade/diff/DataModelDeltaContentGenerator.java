/*
 * Turns a list of changed database objects into data model delta content on disk. It loads schemas
 * of only those tables from the source and target in parallel and computes an extensive table diff
 * from them. It then writes DataModelDelta.yml and one YAML file per table for each schema, under
 * SourceDataModel and TargetDataModel. If the diff provider returns null, nothing is written and
 * NO is returned. Every failure inside generation is wrapped in DeltaContentGenerationException.
 */
package com.ec.upgrade.diff;

import com.ec.upgrade.diff.model.DbObjectDiff;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatus;
import com.ec.upgrade.ecconfig.EcCodeGenPackageStatusProvider;
import com.ec.upgrade.ecconfig.datamodel.DbHashValueProvider;
import com.ec.upgrade.infrastructure.CommonForkAndJoinPool;
import com.ec.upgrade.infrastructure.Database;
import com.ec.upgrade.schema.DatabaseSchemaProvider;
import com.ec.upgrade.schema.TableDataModelDeltaSerializationProvider;
import com.ec.upgrade.schema.TableDataModelSerializationProvider;
import com.ec.upgrade.schema.dto.TableDTO;
import com.ec.upgrade.schema.model.Schema;
import com.ec.upgrade.schema.model.Table;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RecursiveTask;

import org.apache.commons.lang3.tuple.Pair;

public class DataModelDeltaContentGenerator extends
		AbstractDeltaContentGenerator<List<DbObjectDiff>, DeltaGenerationProgressMonitor> {

	/**
	 * Runs both schema loaders in parallel and returns a pair with the source result on the left
	 * and the target result on the right.
	 */
	class SchemaLoaderAggregatorTask extends RecursiveTask<Pair<SchemaResult, SchemaResult>> {

		private static final long serialVersionUID = -3858991277728452963L;

		private List<String> sourceTables;
		private List<String> targetTables;

		SchemaLoaderAggregatorTask(List<String> sourceTables, List<String> targetTables) {
			this.sourceTables = sourceTables;
			this.targetTables = targetTables;
		}

		@Override
		protected Pair<SchemaResult, SchemaResult> compute() {

			RecursiveTask<SchemaResult> source = new SchemaLoaderTask(getSource(), sourceTables);
			RecursiveTask<SchemaResult> target = new SchemaLoaderTask(getTarget(), targetTables);

			invokeAll(source, target);

			return Pair.of(source.join(), target.join());
		}

	}

	/**
	 * Builds a schema restricted to the given table names and stores any SQLException in the
	 * result instead of throwing it.
	 */
	class SchemaLoaderTask extends RecursiveTask<SchemaResult> {

		private static final long serialVersionUID = -1097874837381582668L;

		private Database db;
		private List<String> tables;

		public SchemaLoaderTask(Database db, List<String> tables) {
			this.db = db;
			this.tables = tables;
		}

		@Override
		protected SchemaResult compute() {
			SchemaResult result = new SchemaResult();
			try {
				result.setSchema(new DatabaseSchemaProvider(db).build(tables));
			} catch (SQLException e) {
				result.setException(e);
			}
			return result;
		}

	}

	/**
	 * One serializer instance is shared by every write call on this generator.
	 */
	private TableDataModelSerializationProvider serializationProvider = new TableDataModelSerializationProvider();

	public DataModelDeltaContentGenerator(String deltaRootPath, Database source, Database target) {
		super(deltaRootPath, source, target);
	}

	@Override
	public DeltaContentStatus generate(List<DbObjectDiff> deltaGenerationContext,
			DeltaGenerationProgressMonitor monitor) throws DeltaContentGenerationException {
		if (deltaGenerationContext != null && !deltaGenerationContext.isEmpty()) {

			monitor.setTaskName(
					"Partially loading and writing data model delta content for added, modified and deleted tables");

			try {
				// Table lists are built per database because each side drops its own materialized
				// views. Both lists are built sequentially before the parallel load starts.
				List<String> sourceTables = getTableList(deltaGenerationContext, getSource());
				List<String> targetTables = getTableList(deltaGenerationContext, getTarget());
				SchemaLoaderAggregatorTask task = new SchemaLoaderAggregatorTask(sourceTables, targetTables);
				Pair<SchemaResult, SchemaResult> result = CommonForkAndJoinPool.INSTANCE.invoke(task);

				// Stored load exceptions are thrown here and wrapped by the catch below, with the
				// source's failure taking precedence.
				if (result.getLeft().hasFailed()) {
					throw result.getLeft().getException();
				}

				if (result.getRight().hasFailed()) {
					throw result.getRight().getException();
				}

				TableDataModelExtensiveDiffProvider extProvider = new TableDataModelExtensiveDiffProvider();

				monitor.setTaskName("Producing data model delta file content");
				// The code generation package status is read from the source database only.
				EcCodeGenPackageStatus status = EcCodeGenPackageStatusProvider.getEcCodeGenPackageStatus(getSource());
				Map<String, TableDTO> delta = extProvider.execute(result.getLeft().getSchema(),
						result.getRight().getSchema(), status);
				// By this point both schemas have already been loaded, but nothing has been
				// written yet.
				if (delta == null) {
					monitor.setTaskName("Skipped data model delta file generation. No changes detected.");
					return DeltaContentStatus.NO;
				}

				TableDataModelDeltaSerializationProvider deltaSerializationProvider = new TableDataModelDeltaSerializationProvider();
				// The delta file is written before either model folder, so it remains on disk if a
				// later table write fails.
				writeToDisk(getDeltaRootPath(), "DataModelDelta.yml", deltaSerializationProvider.serialize(delta));

				monitor.setTaskName("Producing source data model contents");
				write(result.getLeft().getSchema(), Paths.get(getDeltaRootPath(), "SourceDataModel").toString(),
						monitor);

				monitor.setTaskName("Producing target data model contents");
				write(result.getRight().getSchema(), Paths.get(getDeltaRootPath(), "TargetDataModel").toString(),
						monitor);

				monitor.setTaskName("Finished producing data model delta file and its supporting contents");

			} catch (Exception e) {
				throw new DeltaContentGenerationException(e.getMessage(), e);
			}

			return DeltaContentStatus.YES;

		} else {
			return DeltaContentStatus.NO;
		}
	}

	/**
	 * Every diff name is taken regardless of its status, and each materialized view name is
	 * removed in uppercase. For example, a view named orders_mv removes ORDERS_MV. List.remove
	 * drops only the first matching entry, and a name stored in a different case stays in the
	 * list.
	 */
	private List<String> getTableList(List<DbObjectDiff> deltaGenerationContext, Database database)
			throws SQLException {
		List<String> tables = new ArrayList<>();
		for (DbObjectDiff dbObjectDiff : deltaGenerationContext) {
			tables.add(dbObjectDiff.getName());
		}

		DbHashValueProvider dbProvider = new DbHashValueProvider(database);
		List<String> tablesWithMaterializedViews = dbProvider.fetchMaterializedViews();

		if (tablesWithMaterializedViews != null && !tablesWithMaterializedViews.isEmpty()) {
			for (String tableNotToBeAdded : tablesWithMaterializedViews) {
				tables.remove(tableNotToBeAdded.toUpperCase());
			}
			return tables;
		} else {
			return tables;
		}
	}

  /**
   * Skips a null schema or one with no tables. Otherwise it writes one file per table entry, named
   * after the map key: key EMP becomes EMP.yml.
   */
  public void write(Schema schema, String absolutePath, DeltaGenerationProgressMonitor monitor) throws IOException {

    if (schema == null || schema.hasTables() == false)
      return;

    for (Entry<String, Table> tableEntry : schema.getTables().entrySet()) {

      String fileName = String.format("%s.yml", tableEntry.getKey());
      monitor.setTaskName(String.format("Writing table content at %s", Paths.get(absolutePath, fileName).toString()));
      writeToDisk(absolutePath, fileName, serializationProvider.serialize(TableToDTOConverter.convertToDTO(tableEntry.getValue())));
    }
  }

}
