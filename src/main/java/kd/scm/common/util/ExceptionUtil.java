/*
 * Joins messages with "; ", so ["a", "b"] gives "a; b" and a single message comes back unchanged.
 */
package kd.scm.common.util;

import java.util.List;

public class ExceptionUtil {

	/**
	 * The error messages of an operation in one string.
	 */
	public static String getErrorInfoDetails(List<String> errorInfos) {
		return String.join("; ", errorInfos);
	}
}
