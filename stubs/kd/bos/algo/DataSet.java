// Stand-in for the hosting ERP platform: the rows of a query, held in memory.
package kd.bos.algo;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable {

	private final List<DynamicObject> rows;

	public DataSet(List<DynamicObject> rows) {
		this.rows = rows;
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	public DataSet filter(FilterFunction function) {
		return new DataSet(rows.stream().filter(row -> function.test(row::getString)).collect(Collectors.toList()));
	}

	/**
	 * Does nothing in this stub, which holds its rows in memory; the platform's data set releases
	 * its query resources when closed.
	 */
	@Override
	public void close() {
	}
}
