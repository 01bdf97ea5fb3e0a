/*
 * Lists field names from the row's entity type, so every row of one type gives the same list
 * whether or not its fields are set.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {

	/**
	 * The names of the row's fields, from its type; the row id is not among them.
	 */
	public static List<String> getDynamicAllProperties(DynamicObject row) {
		return row.getDataEntityType().getProperties().stream().map(IDataEntityProperty::getName)
				.collect(Collectors.toList());
	}
}
