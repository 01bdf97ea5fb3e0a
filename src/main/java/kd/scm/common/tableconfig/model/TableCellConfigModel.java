/*
 * Marks one cell by column id and 0-based row; one cell may be marked more than once, which is why
 * SouBidExample.print keeps only distinct pairs.
 */
package kd.scm.common.tableconfig.model;

/**
 * A marked cell: its column id and its 0-based row index.
 */
public class TableCellConfigModel {

	private String columnKey;
	private int rowIndex;

	public String getColumnKey() {
		return columnKey;
	}

	public void setColumnKey(String columnKey) {
		this.columnKey = columnKey;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
