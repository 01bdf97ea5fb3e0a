/*
 * Configures one field. The same field path can sit in several maps of one TableConfigModel, each
 * with its own model.
 */
package kd.scm.common.tableconfig.model;

/**
 * A field of a table config: the field, the caption its split or sum row shows, its format (a number of
 * decimal places, or the name of a field that holds them) and whether it is a split field.
 */
public class TableFieldProModel {

	private final String field;
	private final String name;
	/**
	 * A null or blank format makes getVal and getSumVal leave decimals unscaled; otherwise the
	 * base getScale parses it as an integer.
	 */
	private final String format;
	private final boolean splitField;

	public TableFieldProModel(String field, String name, String format, boolean splitField) {
		this.field = field;
		this.name = name;
		this.format = format;
		this.splitField = splitField;
	}

	public String getField() {
		return field;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	public boolean isSplitField() {
		return splitField;
	}
}
