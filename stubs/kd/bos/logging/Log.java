// Stand-in for the hosting ERP platform: a logger, writing to standard error.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void error(String message) {
		System.err.println("ERROR " + name + " " + message);
	}
}
