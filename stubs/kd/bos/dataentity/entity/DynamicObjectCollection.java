// Stand-in for the hosting ERP platform: the rows of an entry, or the rows a query gives.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private final MainEntityType type;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(MainEntityType type) {
		this.type = type;
	}

	/** Adds a new row of the entry's type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
