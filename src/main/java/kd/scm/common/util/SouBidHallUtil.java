/*
 * Orders quote rows by date for newest-first or oldest-first processing, sorting the given
 * collection itself.
 */
package kd.scm.common.util;

import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class SouBidHallUtil {

	/**
	 * Sorts quote rows in place by quotedate: order 1 oldest first, -1 newest first. A row without a
	 * date counts as the oldest.
	 */
	public static void sortByQuoteDate(DynamicObjectCollection rows, int order) {
		Comparator<DynamicObject> byDate = Comparator.comparing(row -> row.getDate("quotedate"),
				Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
		// Any order of zero or more sorts oldest first; reversing the nulls-first comparator puts
		// undated rows last when sorting newest first.
		rows.sort(order < 0 ? byDate.reversed() : byDate);
	}
}
