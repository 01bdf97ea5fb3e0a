// Stand-in for the hosting ERP platform: a combo field with its items (value -> caption).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp extends IDataEntityProperty {

	private final Map<String, String> items;

	public ComboProp(String name, Map<String, String> items) {
		super(name, null);
		this.items = items;
	}

	/** The caption of the item with that value, null when there is none. */
	public String getItemByName(String value) {
		return items.get(value);
	}
}
