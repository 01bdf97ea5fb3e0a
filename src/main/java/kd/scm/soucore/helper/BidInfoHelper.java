/*
 * Gathers and ranks supplier quotes. dealRangeInfo is called once per quote row and records each
 * supplier's first price, which is its newest when rows arrive newest first.
 * sortSupplierQuoteRangeInfo then orders the supplier and price entries by the bid's quotation
 * trend.
 */
package kd.scm.soucore.helper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;

public class BidInfoHelper {

	/**
	 * Takes one quote row; rows come newest first, so the first price seen per supplier is its newest.
	 * newestPriceMap: supplier id -> newest price; supplierDataMap: material row id -> (supplier id as
	 * a string -> newest price). Tax type "2" takes the untaxed price, any other the tax-inclusive one.
	 */
	public static void dealRangeInfo(Map<Long, BigDecimal> newestPriceMap,
			Map<Long, Map<String, BigDecimal>> supplierDataMap, DynamicObject quoteRow, String taxtype) {
		long supplierId = quoteRow.getLong("quotesupplier.id");
		// For supplier 0's row-one quotes at 5.20/5.88 and 5.60/6.33, tax type "1" records 5.88
		// and tax type "2" records 5.20, whichever row comes first.
		BigDecimal price = quoteRow.getBigDecimal("2".equals(taxtype) ? "quoteprice" : "quotetaxprice");
		// newestPriceMap is keyed by supplier only, so it spans all material rows; supplierDataMap
		// keeps one price per supplier per row, in first-seen order.
		newestPriceMap.putIfAbsent(supplierId, price);
		supplierDataMap.computeIfAbsent(quoteRow.getLong("materialrowid"), key -> new LinkedHashMap<>())
				.putIfAbsent(String.valueOf(supplierId), price);
	}

	/**
	 * Orders (supplier id, price) entries by the quotation trend: "1" (by time) keeps the newest-first
	 * order, "2" cheapest first, any other dearest first; an entry without a price comes last.
	 */
	public static void sortSupplierQuoteRangeInfo(List<Entry<String, BigDecimal>> supplierPrices,
			String quotationtrend) {
		if ("1".equals(quotationtrend)) {
			return;
		}
		Comparator<BigDecimal> byPrice = "2".equals(quotationtrend) ? Comparator.naturalOrder() : Comparator.reverseOrder();
		// List.sort is stable, so suppliers with equal prices keep their incoming order; trend "2"
		// turns 6.10, 5.88, 6.55 into 5.88, 6.10, 6.55.
		supplierPrices.sort(Entry.comparingByValue(Comparator.nullsLast(byPrice)));
	}
}
