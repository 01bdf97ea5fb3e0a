/*
 * Collects a filled table's output; the lists start empty, are returned live, and the handles
 * append to them rather than replace them.
 */
package kd.scm.common.tableconfig;

import java.util.ArrayList;
import java.util.List;

import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;

/**
 * A filled table: its rows, its merged cells and its marked cells.
 */
public class TableDataModel {

	/**
	 * Merge ranges, counted in 0-based table rows.
	 */
	private final List<TableRowMergeModel> rowMeregeList = new ArrayList<>();
	/**
	 * Rows in table order, each with a 1-based seq.
	 */
	private final List<TableRowModel> rowDatas = new ArrayList<>();
	private final List<TableCellConfigModel> cellConfigList = new ArrayList<>();

	public List<TableRowMergeModel> getRowMeregeList() {
		return rowMeregeList;
	}

	public List<TableRowModel> getRowDatas() {
		return rowDatas;
	}

	public List<TableCellConfigModel> getCellConfigList() {
		return cellConfigList;
	}
}
