// Stand-in for the hosting ERP platform: unit conversion from the saved measure units, each of which
// holds its size in a common unit (coefficient); the material does not change it here.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

	/** The quantity in the target unit, to that unit's precision; the same unit gives it unchanged. */
	public static BigDecimal getDesmuCount(Object materialId, Object fromUnitId, BigDecimal qty, Object toUnitId) {
		if (String.valueOf(fromUnitId).equals(String.valueOf(toUnitId))) {
			return qty;
		}
		DynamicObject from = BusinessDataServiceHelper.loadSingle(fromUnitId, "bd_measureunits");
		DynamicObject to = BusinessDataServiceHelper.loadSingle(toUnitId, "bd_measureunits");
		return qty.multiply(from.getBigDecimal("coefficient")).divide(to.getBigDecimal("coefficient"),
				to.getInt("precision"), RoundingMode.HALF_UP);
	}
}
