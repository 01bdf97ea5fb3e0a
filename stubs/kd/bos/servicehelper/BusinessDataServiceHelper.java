// Stand-in for the hosting ERP platform: the bills and base data saved in memory, and their loading.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> STORE = new HashMap<>();

	/** The saved objects of an entity by id, in the order they were first saved. */
	public static Map<String, DynamicObject> bills(String entity) {
		return STORE.computeIfAbsent(entity, key -> new LinkedHashMap<>());
	}

	/** The saved object with that id, null when there is none. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		// Gives the stored instance itself, so changes to it show in later loads before any save;
		// the platform loads a fresh object instead.
		return bills(entity).get(String.valueOf(pk));
	}

	/** The first saved object that passes the filters. */
	public static DynamicObject loadSingle(String entity, String selects, QFilter[] filters) {
		// selects is ignored here and the whole saved object comes back; the platform loads only
		// the listed fields.
		DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id", filters);
		return ids.isEmpty() ? null : loadSingle(ids.get(0).get("id"), entity);
	}

	/** Sets each reference of the objects and of their entry rows to its saved base data. */
	public static void loadRefence(Object[] objects, MainEntityType type) {
		for (Object object : objects) {
			DynamicObject row = (DynamicObject) object;
			for (IDataEntityProperty prop : type.getProperties()) {
				if (prop.getRefEntity() != null && row.get(prop.getName()) != null) {
					row.set(prop.getName(), row.get(prop.getName() + ".id"));
				}
			}
			type.getEntries().forEach((entry, entryType) -> loadRefence(row.getDynamicObjectCollection(entry).toArray(), entryType));
		}
	}
}
