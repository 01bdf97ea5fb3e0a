// Stand-in for the hosting ERP platform: what an operation gives back.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private final List<Object> successPkIds = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();

	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	/** The error messages. */
	public List<String> getAllErrorOrValidateInfo() {
		return errors;
	}
}
