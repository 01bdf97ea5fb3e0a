/*
 * One merge range; its last row is rowIndex + rowCount - 1, so index 4 with count 4 covers rows 4
 * to 7.
 */
package kd.scm.common.tableconfig.model;

import java.util.List;

/**
 * Columns merged over rowCount table rows from rowIndex (0-based).
 */
public class TableRowMergeModel {

	private final int rowIndex;
	private final int rowCount;
	/**
	 * Ids of the merged columns, taken from the merge model's children in merge map order.
	 */
	private final List<String> columnKeys;

	public TableRowMergeModel(int rowIndex, int rowCount, List<String> columnKeys) {
		this.rowIndex = rowIndex;
		this.rowCount = rowCount;
		this.columnKeys = columnKeys;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

	public List<String> getColumnKeys() {
		return columnKeys;
	}
}
