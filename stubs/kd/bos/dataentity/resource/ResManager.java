// Stand-in for the hosting ERP platform: localised strings; this stand-in has the one language.
package kd.bos.dataentity.resource;

public class ResManager {

	/**
	 * Returns text unchanged, ignoring resourceId and project; the platform looks the string up
	 * for the user's language.
	 */
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}
}
