/*
 * Bundles one table request: the handle reads the entity, filter, config and params, and writes
 * into the data model, which is created empty with the context and never replaced.
 */
package kd.scm.common.tableconfig;

import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What the host hands a table handle: the entity, the data filter (may be null), the table config, the
 * params (pkId, quotemode, isWholeBid) and the data model to fill.
 */
public class TableContext {

	private final String entityKey;
	private final QFilter dataFilter;
	private final TableConfigModel configModel;
	private final Map<String, Object> params;
	/**
	 * fillTable and setSumData append to this model, so running fillTable twice on one context
	 * adds a second set of rows; a new context starts empty.
	 */
	private final TableDataModel dataModel = new TableDataModel();

	public TableContext(String entityKey, QFilter dataFilter, TableConfigModel configModel, Map<String, Object> params) {
		this.entityKey = entityKey;
		this.dataFilter = dataFilter;
		this.configModel = configModel;
		this.params = params;
	}

	public String getEntityKey() {
		return entityKey;
	}

	public QFilter getDataFilter() {
		return dataFilter;
	}

	public TableConfigModel getConfigModel() {
		return configModel;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public TableDataModel getDataModel() {
		return dataModel;
	}
}
