// Stand-in for the hosting ERP platform: entity metadata, read once from the schema resource
// /entities.schema (one line a level: "entity[.entry[.subentry]]: field field>refentity field=V:caption|V:caption").
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = load();

	public static MainEntityType getDataEntityType(String entityKey) {
		return TYPES.get(entityKey);
	}

	private static Map<String, MainEntityType> load() {
		Map<String, MainEntityType> types = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				EntityMetadataCache.class.getResourceAsStream("/entities.schema"), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				int colon = line.indexOf(':');
				if (line.startsWith("#") || colon < 0) {
					continue;
				}
				String[] path = line.substring(0, colon).trim().split("\\.");
				MainEntityType level = types.computeIfAbsent(path[0], MainEntityType::new);
				for (int i = 1; i < path.length; i++) {
					level = level.entries.computeIfAbsent(path[i], MainEntityType::new);
				}
				for (String field : line.substring(colon + 1).trim().split("\\s+")) {
					String[] combo = field.split("=", 2);
					String[] ref = combo[0].split(">", 2);
					IDataEntityProperty prop = new IDataEntityProperty(ref[0], ref.length > 1 ? ref[1] : null);
					if (combo.length > 1) {
						Map<String, String> items = new LinkedHashMap<>();
						for (String item : combo[1].split("\\|")) {
							String[] valueAndCaption = item.split(":", 2);
							items.put(valueAndCaption[0], valueAndCaption[1]);
						}
						prop = new ComboProp(combo[0], items);
					}
					level.properties.put(prop.getName(), prop);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return types;
	}
}
