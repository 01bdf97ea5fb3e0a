// Stand-in for the hosting ERP platform: pushes saved source bills to new target bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {

	/**
	 * A new target bill per selected source bill, with the source's same-named header fields and the
	 * source id in sourcebillid; a source bill that is not saved fails the push.
	 */
	public static ConvertOperationResult push(PushArgs args) {
		MainEntityType targetType = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
		List<DynamicObject> targets = new ArrayList<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			DynamicObject source = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), args.getSourceEntityNumber());
			if (source == null) {
				return new ConvertOperationResult(null,
						args.getSourceEntityNumber() + " " + row.getPrimaryKeyValue() + " is not saved");
			}
			DynamicObject target = new DynamicObject(targetType);
			// Fields are matched by name only, where the platform maps them through the conversion
			// rule set up between the two entities.
			for (IDataEntityProperty prop : targetType.getProperties()) {
				if (source.getDataEntityType().getProperty(prop.getName()) != null) {
					target.set(prop.getName(), source.get(prop.getName()));
				}
			}
			target.set("sourcebillid", row.getPrimaryKeyValue());
			targets.add(target);
		}
		return new ConvertOperationResult(targets, null);
	}
}
