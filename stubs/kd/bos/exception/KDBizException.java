// Stand-in for the hosting ERP platform: a business error shown to the user.
package kd.bos.exception;

import java.util.Arrays;

public class KDBizException extends RuntimeException {

	public KDBizException(String message) {
		super(message);
	}

	/** The message is the error code's, followed by the args. */
	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode.getMessage() + " " + Arrays.toString(args));
	}
}
