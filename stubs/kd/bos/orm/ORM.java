// Stand-in for the hosting ERP platform: turns a data set into plain rows.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
		DynamicObjectCollection rows = new DynamicObjectCollection();
		rows.addAll(dataSet.getRows());
		return rows;
	}
}
