// Stand-in for the hosting ERP platform: a row selected in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private Object primaryKeyValue;

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}
}
