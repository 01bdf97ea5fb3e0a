// Stand-in for the hosting ERP platform: a query condition ("=", "in" or ">="), joined to others with
// and / or in the order they were joined.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class QFilter {

	private record Join(boolean and, QFilter filter) {
	}

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Join> joins = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		joins.add(new Join(true, filter));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		joins.add(new Join(false, filter));
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The properties that this filter and the ones joined to it read. */
	public List<String> getProperties() {
		List<String> properties = new ArrayList<>(List.of(property));
		joins.forEach(join -> properties.addAll(join.filter.getProperties()));
		return properties;
	}

	/** Whether a row passes, reading each property's value through values. */
	public boolean test(Function<String, Object> values) {
		Object actual = values.apply(property);
		boolean passes;
		if ("=".equals(cp)) {
			passes = compare(actual, value) == 0;
		} else if (">=".equals(cp)) {
			passes = compare(actual, value) >= 0;
		} else if ("in".equals(cp)) {
			Collection<?> options = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
			passes = options.stream().anyMatch(option -> compare(actual, option) == 0);
		} else {
			// Any other operator, such as "<" or "like", throws here, though the platform's filter
			// accepts them.
			throw new UnsupportedOperationException(cp);
		}
		for (Join join : joins) {
			passes = join.and ? passes && join.filter.test(values) : passes || join.filter.test(values);
		}
		return passes;
	}

	/** Numbers by value, dates by time, anything else by its text; null comes first. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}
}
