// Stand-in for the hosting ERP platform: the bills a push built, or why it failed.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

	private final List<DynamicObject> targets;
	private final String message;

	public ConvertOperationResult(List<DynamicObject> targets, String message) {
		this.targets = targets;
		this.message = message;
	}

	public boolean isSuccess() {
		return message == null;
	}

	public String getMessage() {
		return message;
	}

	/** The target bills, after the loader has loaded their references. */
	public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> loader, MainEntityType type) {
		loader.accept(targets.toArray(), type);
		return targets;
	}
}
