// Stand-in for the hosting ERP platform: one level of an entity (the bill header, an entry or a
// sub-entry), read from the schema.
package kd.bos.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType {

	private final String name;
	final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
	final Map<String, MainEntityType> entries = new LinkedHashMap<>();

	MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** This level's own fields. */
	public Collection<IDataEntityProperty> getProperties() {
		return properties.values();
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, MainEntityType> getEntries() {
		return entries;
	}

	/** Every field of this level and of its entries by bare name; the first declared wins. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> all = new LinkedHashMap<>(properties);
		for (MainEntityType entry : entries.values()) {
			entry.getAllFields().forEach(all::putIfAbsent);
		}
		return all;
	}
}
