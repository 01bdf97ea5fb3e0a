// Stand-in for the hosting ERP platform: an error's code and message (the stand-in keeps the message).
package kd.bos.exception;

public class ErrorCode {

	private final String message;

	public ErrorCode(String code, String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
