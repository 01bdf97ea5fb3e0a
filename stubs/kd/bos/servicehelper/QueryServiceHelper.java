// Stand-in for the hosting ERP platform: queries over the bills saved in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
		return query(entity, selectors, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy) {
		return query(entity, selectors, filters, orderBy, -1);
	}

	/**
	 * Selectors are "path [alias]". Gives one row per combination of the rows of the entries that the
	 * selectors, filters and order name (an empty entry still gives one); a reference gives its id (0
	 * when empty); orderBy is "path asc|desc, ..."; top below 0 keeps all rows.
	 */
	public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy,
			int top) {
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		List<String[]> columns = Arrays.stream(selectors.split(",")).map(s -> s.trim().split("\\s+"))
				.collect(Collectors.toList());
		List<String[]> orders = orderBy == null ? Collections.emptyList()
				: Arrays.stream(orderBy.split(",")).map(s -> s.trim().split("\\s+")).collect(Collectors.toList());
		List<String> paths = new ArrayList<>();
		columns.forEach(column -> paths.add(column[0]));
		orders.forEach(order -> paths.add(order[0]));
		Arrays.stream(filters).forEach(filter -> paths.addAll(filter.getProperties()));
		List<String> entries = type.getEntries().keySet().stream()
				.filter(entry -> paths.stream().anyMatch(path -> path.startsWith(entry + ".")))
				.collect(Collectors.toList());

		Map<String, IDataEntityProperty> fields = type.getAllFields();
		List<Function<String, Object>> rows = new ArrayList<>();
		// Rows are read from the stored objects themselves, so unsaved changes to a loaded object
		// show in results, unlike the platform's database query.
		for (DynamicObject bill : BusinessDataServiceHelper.bills(entity).values()) {
			List<Map<String, DynamicObject>> combinations = List.of(new HashMap<>());
			for (String entry : entries) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				List<DynamicObject> entryRows = bill.getDynamicObjectCollection(entry);
				for (Map<String, DynamicObject> combination : combinations) {
					for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.singletonList((DynamicObject) null) : entryRows) {
						Map<String, DynamicObject> joined = new HashMap<>(combination);
						joined.put(entry, entryRow);
						next.add(joined);
					}
				}
				combinations = next;
			}
			for (Map<String, DynamicObject> combination : combinations) {
				Function<String, Object> row = path -> read(fields, bill, combination, path);
				if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
					rows.add(row);
				}
			}
		}
		Comparator<Function<String, Object>> comparator = (a, b) -> 0;
		for (String[] order : orders) {
			Comparator<Function<String, Object>> byPath = (a, b) -> QFilter.compare(a.apply(order[0]), b.apply(order[0]));
			comparator = comparator.thenComparing(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? byPath.reversed() : byPath);
		}
		rows.sort(comparator);
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (Function<String, Object> row : rows.subList(0, top < 0 ? rows.size() : Math.min(top, rows.size()))) {
			DynamicObject plain = new DynamicObject();
			columns.forEach(column -> plain.set(column[column.length - 1], row.apply(column[0])));
			result.add(plain);
		}
		return result;
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectors, QFilter[] filters,
			String orderBy, int top) {
		return new DataSet(query(entity, selectors, filters, orderBy, top));
	}

	private static Object read(Map<String, IDataEntityProperty> fields, DynamicObject bill, Map<String, DynamicObject> entryRows,
			String path) {
		int dot = path.indexOf('.');
		Object value = bill.get(path);
		if (dot > 0 && entryRows.containsKey(path.substring(0, dot))) {
			DynamicObject entryRow = entryRows.get(path.substring(0, dot));
			value = entryRow == null ? null : entryRow.get(path.substring(dot + 1));
		}
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).get("id");
		}
		IDataEntityProperty prop = fields.get(path.substring(path.lastIndexOf('.') + 1));
		return value == null && prop != null && prop.getRefEntity() != null ? (Object) 0L : value;
	}
}
