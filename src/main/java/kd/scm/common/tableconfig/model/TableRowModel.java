/*
 * One table row; its seq is set by whoever appends it, and setSumData uses the current row count
 * plus one.
 */
package kd.scm.common.tableconfig.model;

import java.util.Map;

/**
 * A table row: its 1-based seq and its values by column id.
 */
public class TableRowModel {

	private int seq;
	private Map<String, Object> row;

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Map<String, Object> getRow() {
		return row;
	}

	public void setRow(Map<String, Object> row) {
		this.row = row;
	}
}
