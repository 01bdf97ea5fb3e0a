/*
 * Pairs a key field and a name field for grouping; fillTable reads the key with getString, so
 * groups are told apart by string value.
 */
package kd.scm.common.tableconfig.model;

/**
 * A row or column group of a table config: the field whose value keys a group and the field that
 * names it.
 */
public class TableGroupModel {

	private final String groupKey;
	private final String groupName;

	public TableGroupModel(String groupKey, String groupName) {
		this.groupKey = groupKey;
		this.groupName = groupName;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getGroupName() {
		return groupName;
	}
}
