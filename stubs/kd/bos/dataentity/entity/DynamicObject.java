// Stand-in for the hosting ERP platform: a data row (a bill, an entry row or a query row) over in-memory values.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

	private final MainEntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	/** A plain row with no type, such as a query row. */
	public DynamicObject() {
		this(null);
	}

	public DynamicObject(MainEntityType type) {
		this.type = type;
		if (type != null) {
			for (MainEntityType entry : type.getEntries().values()) {
				values.put(entry.getName(), new DynamicObjectCollection(entry));
			}
		}
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	/** The name as it stands first, then as a path through reference objects ("unit.precision"). */
	public Object get(String name) {
		int dot = name.indexOf('.');
		if (values.containsKey(name) || dot < 0) {
			return values.get(name);
		}
		Object head = get(name.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
	}

	/**
	 * A reference takes a row of its base data or that row's id ("material" or "material_id"); a typed
	 * row takes only the fields of its type and its id.
	 */
	public void set(String name, Object value) {
		if (type != null && type.getProperty(name) == null && name.endsWith("_id")) {
			name = name.substring(0, name.length() - 3);
		}
		IDataEntityProperty prop = type == null ? null : type.getProperty(name);
		if (type != null && prop == null && !"id".equals(name)) {
			throw new IllegalArgumentException(type.getName() + " has no field " + name);
		}
		if (prop != null && prop.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
			DynamicObject ref = BusinessDataServiceHelper.loadSingle(value, prop.getRefEntity());
			if (ref == null) {
				ref = new DynamicObject(EntityMetadataCache.getDataEntityType(prop.getRefEntity()));
				ref.set("id", value);
			}
			value = ref;
		}
		values.put(name, value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
