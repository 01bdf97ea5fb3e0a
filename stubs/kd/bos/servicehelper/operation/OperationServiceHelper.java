// Stand-in for the hosting ERP platform: the save operation, into the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	private static final AtomicLong IDS = new AtomicLong();

	/**
	 * "save" gives new ids to new objects and to their entry rows, keeps ids already set and stores
	 * the objects; an object of another entity, or another operation, is an error.
	 */
	public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
			OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject object : objects) {
			if (!"save".equals(operation) || object.getDataEntityType() != EntityMetadataCache.getDataEntityType(entity)) {
				result.getAllErrorOrValidateInfo().add(operation + " of " + entity + " refused: " + object);
				continue;
			}
			// No validations or operation plugins run before storing, unlike the platform's save,
			// so a bill missing required fields is still stored.
			giveIds(object);
			BusinessDataServiceHelper.bills(entity).put(object.getString("id"), object);
			result.getSuccessPkIds().add(object.get("id"));
		}
		return result;
	}

	private static void giveIds(DynamicObject object) {
		if (object.get("id") == null) {
			object.set("id", IDS.incrementAndGet());
		}
		for (String entry : object.getDataEntityType().getEntries().keySet()) {
			object.getDynamicObjectCollection(entry).forEach(OperationServiceHelper::giveIds);
		}
	}
}
