/*
 * Describes one column of a table row. kind decides which of isMerge, isSplit and isGroup is true,
 * and only the merge parent built in fillTable uses children. Group columns take the column group
 * key as both id and name, so row values are keyed by it.
 */
package kd.scm.common.tableconfig.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table row: a merge column (a merged field), the split column (the caption of the row's
 * split field) or a group column (a column group's value of the split field). A merge column model
 * holds the merge columns as its children.
 */
public class TableColumnModel {

	public static final String MERGE = "merge";
	public static final String SPLIT = "split";
	public static final String GROUP = "group";

	private final String id;
	private final String name;
	private final TableFieldProModel field;
	/**
	 * A kind other than the three constants makes all three checks false.
	 */
	private final String kind;
	/**
	 * Mutable and returned live; fillTable adds the merge columns to it.
	 */
	private final List<TableColumnModel> children = new ArrayList<>();

	public TableColumnModel(String id, String name, TableFieldProModel field, String kind) {
		this.id = id;
		this.name = name;
		this.field = field;
		this.kind = kind;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The field whose value the column shows. */
	public TableFieldProModel getField() {
		return field;
	}

	public boolean isMerge() {
		return MERGE.equals(kind);
	}

	public boolean isSplit() {
		return SPLIT.equals(kind);
	}

	public boolean isGroup() {
		return GROUP.equals(kind);
	}

	public List<TableColumnModel> getChildren() {
		return children;
	}
}
