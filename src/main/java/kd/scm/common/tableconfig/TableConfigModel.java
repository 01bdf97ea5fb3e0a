/*
 * Holds one table's layout for PbdTableConfigHandle. fillTable reads the row and column groups to
 * bucket the data, the merge map to build merge columns, the split map for each row group's rows
 * and the sum map for the closing rows. The maps are returned live, so a caller builds a config by
 * putting into them, as SouBidExample.compareConfig does.
 */
package kd.scm.common.tableconfig;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableGroupModel;

/**
 * A table config: row and column group, order, filter (may be null), and the merge, split and sum
 * fields shown, each with a map of fields that are only queried beside them. The maps keep the order
 * the fields are put in.
 */
public class TableConfigModel {

	/**
	 * Its group key buckets data rows into table row groups.
	 */
	private final TableGroupModel rowGroup;
	/**
	 * Its group key values become the ids of the group columns, one per distinct value.
	 */
	private final TableGroupModel columnGroup;
	private String orderBy;
	private QFilter filter;
	private final Map<String, TableFieldProModel> mergeFieldMap = new LinkedHashMap<>();
	private final Map<String, TableFieldProModel> mergeSelectFieldMap = new LinkedHashMap<>();
	/**
	 * One table row per entry for each row group, in put order.
	 */
	private final Map<String, TableFieldProModel> splitFieldMap = new LinkedHashMap<>();
	private final Map<String, TableFieldProModel> splitSelectFieldMap = new LinkedHashMap<>();
	/**
	 * One closing row per entry, totalled per column group.
	 */
	private final Map<String, TableFieldProModel> sumFieldMap = new LinkedHashMap<>();
	private final Map<String, TableFieldProModel> sumSelectFieldMap = new LinkedHashMap<>();

	public TableConfigModel(TableGroupModel rowGroup, TableGroupModel columnGroup) {
		this.rowGroup = rowGroup;
		this.columnGroup = columnGroup;
	}

	public TableGroupModel getRowGroup() {
		return rowGroup;
	}

	public TableGroupModel getColumnGroup() {
		return columnGroup;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public Map<String, TableFieldProModel> getMergeFieldMap() {
		return mergeFieldMap;
	}

	public Map<String, TableFieldProModel> getMergeSelectFieldMap() {
		return mergeSelectFieldMap;
	}

	public Map<String, TableFieldProModel> getSplitFieldMap() {
		return splitFieldMap;
	}

	public Map<String, TableFieldProModel> getSplitSelectFieldMap() {
		return splitSelectFieldMap;
	}

	public Map<String, TableFieldProModel> getSumFieldMap() {
		return sumFieldMap;
	}

	public Map<String, TableFieldProModel> getSumSelectFieldMap() {
		return sumSelectFieldMap;
	}
}
