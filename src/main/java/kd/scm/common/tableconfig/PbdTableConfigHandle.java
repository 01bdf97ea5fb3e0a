/*
 * Turns flat data rows into a compare table in a fixed order of steps. fillTable buckets the rows
 * from the subclass's getData by row group and by column group, and builds the merge column model
 * from the config's merge fields. It then hands the buckets to the subclass's setRowData for the
 * data rows and appends the sum rows itself through setSumData. The other methods are overridable
 * pieces both stages share: value scaling through getVal and getScale, the per split field column
 * layout, and merge ranges. All output goes into the context's TableDataModel, which fillTable
 * returns.
 */
package kd.scm.common.tableconfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

/**
 * Fills a compare table from a table config. The rows that getData gives are grouped by the row group
 * (one table row per split field for each row group) and by the column group (one group column per
 * column group); the merge columns are merged over each row group's rows, and each sum field adds a
 * row after them.
 */
public abstract class PbdTableConfigHandle {

	/** Id of the column that shows the caption of a row's split or sum field. */
	public static final String SPLIT_COLUMN_ID = "splitfield";
	/**
	 * Returned by getMaxSize; fillTable itself does not read it.
	 */
	private static final int MAX_SIZE = 10000;

	/**
	 * The rows of the table; fillTable treats null like no rows.
	 */
	public abstract DynamicObject[] getData(TableContext context);

	/**
	 * Writes the data rows, merges and marked cells into the context's data model. It receives
	 * rows bucketed by row group in data order, and the first row of each row group and column
	 * group pair under the key rowKey_columnKey.
	 */
	public abstract void setRowData(TableContext context, TableColumnModel mergeColumnModel,
			TableColumnModel splitColumnModel, Set<String> columnGoupKeySet,
			Map<String, DynamicObject> rowColumnUniqueGroupMap, Map<String, List<DynamicObject>> rowGroupObjMap);

	/**
	 * Called by the host: fills the context's data model from getData and returns it. Row groups and
	 * column groups keep the order of the data; a row group and column group pair keeps its first row.
	 */
	public TableDataModel fillTable(TableContext context) {
		TableConfigModel configModel = context.getConfigModel();
		// LinkedHashMaps keep groups in the order their first row appears; the pair map is only
		// looked up by key, so its order does not matter.
		Map<String, List<DynamicObject>> rowGroupObjMap = new LinkedHashMap<>();
		Map<String, List<DynamicObject>> columnGroupObjMap = new LinkedHashMap<>();
		Map<String, DynamicObject> rowColumnUniqueGroupMap = new HashMap<>();
		DynamicObject[] rows = getData(context);
		for (DynamicObject row : rows == null ? new DynamicObject[0] : rows) {
			String rowKey = row.getString(configModel.getRowGroup().getGroupKey());
			String columnKey = row.getString(configModel.getColumnGroup().getGroupKey());
			rowGroupObjMap.computeIfAbsent(rowKey, key -> new ArrayList<>()).add(row);
			columnGroupObjMap.computeIfAbsent(columnKey, key -> new ArrayList<>()).add(row);
			// Of two rows with the same row key and column key only the first is kept here, while
			// both stay in the row and column buckets and so both count in the sums.
			rowColumnUniqueGroupMap.putIfAbsent(rowKey + "_" + columnKey, row);
		}
		// The parent of the merge columns; its children follow the merge map's order.
		TableColumnModel mergeColumnModel = new TableColumnModel(TableColumnModel.MERGE, "", null, TableColumnModel.MERGE);
		for (TableFieldProModel field : configModel.getMergeFieldMap().values()) {
			mergeColumnModel.getChildren().add(new TableColumnModel(field.getField(), field.getName(), field, TableColumnModel.MERGE));
		}
		TableColumnModel splitColumnModel = new TableColumnModel(SPLIT_COLUMN_ID, "", null, TableColumnModel.SPLIT);
		// setRowData runs before setSumData, so sum rows always follow the data rows and their seq
		// continues from them; both receive the column group keys in first-seen order.
		setRowData(context, mergeColumnModel, splitColumnModel, columnGroupObjMap.keySet(), rowColumnUniqueGroupMap, rowGroupObjMap);
		setSumData(context, mergeColumnModel, splitColumnModel, columnGroupObjMap.keySet(), columnGroupObjMap);
		return context.getDataModel();
	}

	/** The most rows a table reads. */
	public int getMaxSize(TableConfigModel configModel) {
		// The default cap is 10,000 rows for any config; an override can size it per config.
		return MAX_SIZE;
	}

	/** The field's value; a decimal is set to getScale places when the field has a format. */
	public Object getVal(TableFieldProModel field, DynamicObject row) {
		Object value = row.get(field.getField());
		// A blank format or a non-decimal value leaves the value as it is; with format "2", 5.875
		// becomes 5.88 (HALF_UP).
		if (value instanceof BigDecimal && StringUtils.isNotBlank(field.getFormat())) {
			return ((BigDecimal) value).setScale(getScale(field, row), RoundingMode.HALF_UP);
		}
		return value;
	}

	/** The format's number of decimal places. */
	public int getScale(TableFieldProModel field, DynamicObject row) {
		// Integer.parseInt throws NumberFormatException for a format that is not a plain integer,
		// such as a field path.
		return Integer.parseInt(field.getFormat());
	}

	/**
	 * Per split field, the columns of one table row: the merge columns, the split column named after the
	 * split field, and one group column per column group key showing that split field.
	 */
	public List<List<TableColumnModel>> getRowColumnPros(TableConfigModel configModel, TableColumnModel mergeColumnModel,
			TableColumnModel splitColumnModel, Set<String> columnGroupKeys) {
		// One list per split field, in split map order. The merge columns are copied into a new
		// list, so adding to a row leaves the merge model's children as they are, though the
		// column objects are shared. A per-line config with 3 suppliers gives 4 rows of 2 merge +
		// 1 split + 3 group = 6 columns each.
		List<List<TableColumnModel>> rows = new ArrayList<>();
		for (TableFieldProModel field : configModel.getSplitFieldMap().values()) {
			List<TableColumnModel> columns = new ArrayList<>(mergeColumnModel.getChildren());
			columns.add(new TableColumnModel(splitColumnModel.getId(), field.getName(), field, TableColumnModel.SPLIT));
			for (String key : columnGroupKeys) {
				// A group column's id and name are both the column group key, so row values are
				// keyed by that key, e.g. the supplier id.
				columns.add(new TableColumnModel(key, key, field, TableColumnModel.GROUP));
			}
			rows.add(columns);
		}
		return rows;
	}

	/** The merge columns merged over the rows of the row group at groupIndex. */
	public TableRowMergeModel getRowMergeModel(TableColumnModel mergeColumnModel, int groupIndex, int rowsPerGroup) {
		// Assumes every row group has the same number of table rows: group 2 with 4 rows per group
		// spans rows 8 to 11.
		return new TableRowMergeModel(groupIndex * rowsPerGroup, rowsPerGroup,
				mergeColumnModel.getChildren().stream().map(TableColumnModel::getId).collect(Collectors.toList()));
	}

	/**
	 * Merge and group cells both default to getVal's scaling; overriding one leaves the other as
	 * it is.
	 */
	public Object getMergeColumnVal(TableColumnModel column, DynamicObject row) {
		return getVal(column.getField(), row);
	}

	public Object getGroupVal(TableColumnModel column, DynamicObject row) {
		return getVal(column.getField(), row);
	}

	/** Per sum field one row after the data rows: each group column shows getSumVal of its rows. */
	public void setSumData(TableContext context, TableColumnModel mergeColumnModel, TableColumnModel splitColumnModel,
			Set<String> columnGoupKeySet, Map<String, List<DynamicObject>> columnGroupObjMap) {
		// Appends to the rows setRowData wrote, one row per sum field in sum map order.
		List<TableRowModel> rowDatas = context.getDataModel().getRowDatas();
		for (TableFieldProModel field : context.getConfigModel().getSumFieldMap().values()) {
			Map<String, Object> rowMap = new HashMap<>();
			// A sum row holds only the caption under the split column and one total per column
			// group; the merge columns stay empty.
			rowMap.put(splitColumnModel.getId(), field.getName());
			for (String key : columnGoupKeySet) {
				// The keys come from the same map's key set, so the bucket is never null here.
				rowMap.put(key, getSumVal(field, columnGroupObjMap.get(key)));
			}
			TableRowModel row = new TableRowModel();
			// seq is 1-based and continues after the existing rows: after 8 data rows the first
			// sum row gets 9.
			row.setSeq(rowDatas.size() + 1);
			row.setRow(rowMap);
			rowDatas.add(row);
		}
	}

	/** The total of the field over the rows, to the format's places when the field has a format. */
	public Object getSumVal(TableFieldProModel field, List<DynamicObject> rows) {
		// Null values are skipped, so 100 and null sum to 100, shown as 100.00 with format "2".
		BigDecimal sum = BigDecimal.ZERO;
		for (DynamicObject row : rows) {
			BigDecimal value = row.getBigDecimal(field.getField());
			sum = value == null ? sum : sum.add(value);
		}
		// rows.get(0) is read only for the scale; fillTable passes non-empty buckets, but an empty
		// list with a format throws IndexOutOfBoundsException.
		return StringUtils.isNotBlank(field.getFormat()) ? sum.setScale(getScale(field, rows.get(0)), RoundingMode.HALF_UP) : sum;
	}
}
