// Stand-in for the hosting ERP platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {

	public static boolean isNotBlank(String text) {
		return text != null && !text.trim().isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return text != null && !text.isEmpty();
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	public static String join(Object[] items, String separator) {
		return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
