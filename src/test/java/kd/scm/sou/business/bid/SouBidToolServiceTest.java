/*
 * Checks SouBidToolService against the bid that SouBidExample seeds. It covers the lookups, quote
 * statistics, quote ranking by trend, price history across orgs and months, award creation per row
 * and for the whole bill, and the failure message. JUnit 4 builds a new instance for each test, so
 * each test seeds its own bid, suppliers and bills and can change them without affecting the
 * others. Several tests set fields on the seeded objects without saving them and expect the
 * service's next result to reflect the change.
 */
package kd.scm.sou.business.bid;

import static kd.scm.sou.example.SouBidExample.bill;
import static kd.scm.sou.example.SouBidExample.fill;
import static kd.scm.sou.example.SouBidExample.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.sou.example.SouBidExample;

public class SouBidToolServiceTest {

	private final SouBidExample example = new SouBidExample();
	private final SouBidToolService service = new SouBidToolService();
	/**
	 * Read during construction, after the example has saved the bid.
	 */
	private final long bidId = example.bid.getLong("id");

	/**
	 * Index 0 is the row bought in boxes, index 1 the row bought in pieces.
	 */
	private long rowId(int index) {
		return example.bid.getDynamicObjectCollection("materialentry").get(index).getLong("id");
	}

	private long supplier(int index) {
		return example.suppliers[index].getLong("id");
	}

	private static <T> List<T> each(List<DynamicObject> rows, Function<DynamicObject, T> value) {
		return rows.stream().map(value).collect(Collectors.toList());
	}

	/**
	 * Values come back as strings, so decimals are compared with their scale: "5.20" and "5.2"
	 * differ.
	 */
	private static List<String> fields(DynamicObject row, String... names) {
		return List.of(names).stream().map(row::getString).collect(Collectors.toList());
	}

	/**
	 * All four are BigDecimal, so map equality also compares scale: 6.18 does not equal 6.180.
	 */
	private static Map<String, BigDecimal> prices(String newest, String min, String max, String average) {
		return Map.of("newquoprice", new BigDecimal(newest), "minquoprice", new BigDecimal(min), "maxquoprice",
				new BigDecimal(max), "averagequoprice", new BigDecimal(average));
	}

	@Test
	public void bidLookups() {
		DynamicObjectCollection rows = service.getBidEntryData(bidId);
		assertEquals(List.of(example.material1.getLong("id"), example.material2.getLong("id")), each(rows, row -> row.getLong("material")));
		assertEquals(new BigDecimal("10"), rows.get(0).getBigDecimal("qty"));
		DynamicObjectCollection quotes = service.getQuoEntryData(bidId);
		// Seven quotes, newest first: supplier 1's row-two quote at 5 hours leads and supplier 0's
		// row-one quote at 48 hours ends the list.
		assertEquals(7, quotes.size());
		assertEquals(supplier(1), quotes.get(0).getLong("quotesupplier"));
		assertEquals(supplier(0), quotes.get(6).getLong("quotesupplier"));
		// Suppliers come back as a set of ids, each once despite several quotes.
		assertEquals(Set.of(supplier(0), supplier(1), supplier(2)), service.getQuoSupplierData(bidId));
		assertEquals(bidId, service.getSouBidBillInfo(bidId).getLong("id"));
		// The seeding creates no award, so the bid starts with none.
		assertTrue(service.getBidBillData(bidId).isEmpty());
	}

	@Test
	public void quoteStatisticsTakeEachSuppliersLatestQuotePerRow() {
		Map<String, BigDecimal> row1 = service.getBidQuoEntryData(Set.of(rowId(0))).get(String.valueOf(rowId(0)));
		// effectsuppliers counts the three suppliers that quoted row one; removing it leaves only
		// the four prices to compare.
		assertEquals(new BigDecimal("3"), row1.remove("effectsuppliers"));
		// The latest quote per supplier is 5.88, 6.10 and 6.55, so newest is 6.10 (10 hours ago)
		// and the average 18.53 / 3 = 6.1767 shows as 6.18. The material-wide figure below
		// averages four quotes instead, 24.86 / 4 = 6.215, shown as 6.22.
		assertEquals(prices("6.10", "5.88", "6.55", "6.18"), row1);
		// Every quote of the material counts here, the superseded 6.33 too.
		assertEquals(prices("6.10", "5.88", "6.55", "6.22"), service.getMinQuoPriceData(Set.of(example.material1.getLong("id")), 3)
				.get(example.material1.getString("id")));

		// Tax type "2" switches to untaxed prices 5.20, 5.40 and 5.80, whose average 16.40 / 3 =
		// 5.4667 shows as 5.47; the bid is changed without a save.
		example.bid.set("taxtype", "2");
		row1 = service.getBidQuoEntryData(Set.of(rowId(0))).get(String.valueOf(rowId(0)));
		row1.remove("effectsuppliers");
		assertEquals(prices("5.40", "5.20", "5.80", "5.47"), row1);
	}

	@Test
	public void rankedQuotesFollowTheQuotationTrend() {
		// Sets the bid's trend and lists row one's suppliers in the returned order.
		Function<String, List<Long>> ranking = trend -> {
			example.bid.set("quotationtrend", trend);
			return each(service.getQuoByEntryData(Set.of(rowId(0))).get(String.valueOf(rowId(0))), row -> row.getLong("quotesupplier"));
		};
		// Trend "1" keeps newest first by each supplier's latest quote (supplier 1 at 10 hours, 0
		// at 20, 2 at 30); "2" sorts 5.88, 6.10 and 6.55 upward and "3" sorts them the other way.
		assertEquals(List.of(supplier(1), supplier(0), supplier(2)), ranking.apply("1"));
		assertEquals(List.of(supplier(0), supplier(1), supplier(2)), ranking.apply("2"));
		assertEquals(List.of(supplier(2), supplier(1), supplier(0)), ranking.apply("3"));

		example.bid.set("quotationtrend", "2");
		List<DynamicObject> wholeBill = service.getQuoByAllData(bidId);
		// Ascending by tax-inclusive pass amount over both material rows together.
		assertEquals(List.of("2.37", "2.60", "2.83", "6.10", "6.33", "6.55"), each(wholeBill, row -> row.getString("passtaxamount")));

		// One latest row per supplier across the bill; Collectors.toMap throws
		// IllegalStateException on a repeated supplier, so the map also shows there are no
		// duplicates.
		Map<Long, DynamicObject> latest = service.getAllBidEntryData(bidId).stream()
				.collect(Collectors.toMap(row -> row.getLong("quotesupplier"), row -> row));
		assertEquals(3, latest.size());
		// Supplier 0's newest quote on the whole bill is on row two, 15 hours ago: 20 × 2.60 =
		// 52.00.
		assertEquals(new BigDecimal("52.00"), latest.get(supplier(0)).getBigDecimal("quoteamount"));
	}

	/**
	 * Saves a bill of that entity, dated monthsAgo months back, with one row for material 1;
	 * bidstatus is set only when given, so orders get none.
	 */
	private DynamicObject savedWithMaterial1(String entity, String billno, DynamicObject org, int monthsAgo, String bidstatus) {
		DynamicObject bill = bill(entity, "billno", billno, "org", org, "billdate", DateUtil.addMonth(new Date(), -monthsAgo));
		if (bidstatus != null) {
			bill.set("bidstatus", bidstatus);
		}
		fill(bill.getDynamicObjectCollection("materialentry").addNew(), "material", example.material1);
		return save(bill);
	}

	@Test
	public void priceHistoryKeepsRecentBidsAndOrdersOfViewableOrgs() {
		// Around BID-001 and PO-001 sit a bid from 6 months back, a current bid with status C, and
		// a bid and an order of an org that was given no view rights.
		DynamicObject otherOrg = save(bill("bos_org", "name", "采购二部"));
		savedWithMaterial1("sou_bidbill", "BID-OLD", example.org, 6, "F");
		savedWithMaterial1("sou_bidbill", "BID-OPEN", example.org, 0, "C");
		savedWithMaterial1("sou_bidbill", "BID-OTHER", otherOrg, 0, "F");
		savedWithMaterial1("pur_order", "PO-OTHER", otherOrg, 0, null);
		long material = example.material1.getLong("id");
		Function<List<DynamicObject>, List<String>> billnos = rows -> each(rows, row -> row.getString("billno"));

		// Scope "A" keeps only the viewable org, and 3 months leaves BID-OLD out; BID-OPEN with
		// status C is not listed in any of these lookups.
		assertEquals(List.of("BID-001"), billnos.apply(service.getBidBillData(material, 3, "A", 10)));
		// Scope "B" adds the other org's bill, listed first.
		assertEquals(List.of("BID-OTHER", "BID-001"), billnos.apply(service.getBidBillData(material, 3, "B", 10)));
		// Twelve months reaches BID-OLD; the bills come in the reverse of the order they were
		// saved in.
		assertEquals(List.of("BID-OTHER", "BID-OLD", "BID-001"), billnos.apply(service.getBidBillData(material, 12, "B", 10)));
		// A limit of 1 keeps only the first bill of that order.
		assertEquals(List.of("BID-OTHER"), billnos.apply(service.getBidBillData(material, 3, "B", 1)));
		// Orders follow the same scope rules as bids.
		assertEquals(List.of("PO-001"), billnos.apply(service.getPurOrderData(material, 3, "A", 10)));
		assertEquals(List.of("PO-OTHER", "PO-001"), billnos.apply(service.getPurOrderData(material, 3, "B", 10)));
	}

	/** Creates an award, finds it among the bid's awards and loads it. */
	private DynamicObject createAward() {
		List<Object> ids = service.createBidBill(bidId, example.cfm);
		DynamicObjectCollection awards = service.getBidBillData(bidId);
		// The single returned id must be the last of the bid's awards.
		assertEquals(ids, List.of(awards.get(awards.size() - 1).get("id")));
		return BusinessDataServiceHelper.loadSingle(ids.get(0), "sou_bidaward");
	}

	@Test
	public void awardPerRowHasALinePerWinningSupplierRow() {
		DynamicObject award = createAward();
		List<DynamicObject> lines = award.getDynamicObjectCollection("quoentry");
		// One line per winning "A" result, in row order: suppliers 0 and 1 on row one, supplier 1
		// on row two.
		assertEquals(List.of(supplier(0), supplier(1), supplier(1)), each(lines, line -> line.getLong("winsupplier.id")));
		DynamicObject line = lines.get(0);
		assertEquals("螺栓", line.getString("materialnametext"));
		assertEquals(example.material1.getLong("id"), line.getLong("materiel.id"));
		// 6 boxes are 6 × 12 = 72 pieces; the amounts 6 × 5.20 = 31.20 and 6 × 5.88 = 35.28 differ
		// by the tax of 4.08.
		assertEquals(List.of("6", "72", "5.20", "5.88", "31.20", "35.28", "4.08", "价格最低"), fields(line, "winqty", "winbaseqty",
				"winprice", "wintaxprice", "winamount", "wintaxamount", "winrax", "winoption"));
		// Two suppliers win, 0 and 1.
		assertEquals(2, award.getInt("quosuppliers"));
		Map<Long, DynamicObject> sums = award.getDynamicObjectCollection("quosumentry").stream()
				.collect(Collectors.toMap(row -> row.getLong("supplier.id"), row -> row));
		// Supplier 1 sums its two wins: 4 × 5.40 + 20 × 2.10 = 63.60 untaxed and 4 × 6.10 + 20 ×
		// 2.37 = 71.80 with tax, a tax of 8.20.
		assertEquals(List.of("true", "63.60", "71.80", "8.20", "63.60", "71.80"), fields(sums.get(supplier(1)), "isbid", "quoamount",
				"quotaxamount", "quotax", "bidamount", "bidtaxamount"));
		// Supplier 2 wins nothing and shows zeros.
		assertEquals(List.of("false", "0", "0"), fields(sums.get(supplier(2)), "isbid", "quoamount", "bidtax"));
	}

	@Test
	public void awardWholeBillSpreadsPricesAndSplitsQuantitiesByRate() {
		// Switches the confirmation bill to whole-bill mode, whose entryentity_all rows carry each
		// supplier's result, rate and amounts.
		example.cfm.set("allquotemode", "1");
		DynamicObjectCollection all = example.cfm.getDynamicObjectCollection("entryentity_all");
		// Supplier 0 wins everything at rate 100, for 80 untaxed and 90.40 with tax; supplier 1
		// loses.
		fill(all.addNew(), "allsupplier", example.suppliers[0], "allquoresult", "A", "allbidrate", new BigDecimal("100"),
				"allbidamount", new BigDecimal("80"), "allbidtaxamout", new BigDecimal("90.40"), "allquoamount", new BigDecimal("80"),
				"allquotaxamount", new BigDecimal("90.40"), "allbidcomment", "整单最低");
		fill(all.addNew(), "allsupplier", example.suppliers[1], "allquoresult", "B", "allbidrate", BigDecimal.ZERO, "allbidamount",
				BigDecimal.ZERO, "allbidtaxamout", BigDecimal.ZERO, "allquoamount", new BigDecimal("95"), "allquotaxamount", new BigDecimal("107.35"));
		DynamicObject award = createAward();
		List<DynamicObject> lines = award.getDynamicObjectCollection("quoentry");
		// Rows of 10 at base price 5 and 20 at 2, one winner of 80: priced by their share of the base value.
		assertEquals(List.of("10.00", "20"), each(lines, line -> line.getString("winqty")));
		// Quantities keep their unit's scale, 10.00 boxes and 20 pieces. With base values 50 and
		// 40 of 90, row one gets 80 × 50 / 90 = 44.44 over 10, giving 4.44, and row two 35.56 over
		// 20, giving 1.78; with tax, 50.22 / 10 gives 5.02 and 40.18 / 20 gives 2.01.
		assertEquals(List.of("4.44", "1.78"), each(lines, line -> line.getString("winprice")));
		assertEquals(List.of("5.02", "2.01"), each(lines, line -> line.getString("wintaxprice")));
		// Base quantities apply the unit coefficient: 10 boxes × 12 = 120, 20 pieces × 1 = 20.
		assertEquals(List.of("120", "20"), each(lines, line -> line.getString("winbaseqty")));
		// Line amounts are the spread prices times the line quantities: 44.40 + 35.60 = 80, 50.20 + 40.20 = 90.40.
		assertEquals(List.of("44.4000", "35.60"), each(lines, line -> line.getString("winamount")));
		// 5.02 × 10.00 = 50.2000 and 2.01 × 20 = 40.20; BigDecimal multiplication adds the scales,
		// hence four places on row one.
		assertEquals(List.of("50.2000", "40.20"), each(lines, line -> line.getString("wintaxamount")));
		assertEquals(1, award.getInt("quosuppliers"));
		DynamicObject sum = award.getDynamicObjectCollection("quosumentry").get(0);
		// The tax is 90.40 − 80 = 10.40 for both the award and the quote, and the win comment
		// carries over as bidnote.
		assertEquals(List.of("true", "100", "10.40", "10.40", "整单最低"), fields(sum, "isbid", "bidrate", "bidtax", "quotax", "bidnote"));

		// Two winners at 50 on a row of 1 (unit precision 0): the first gets 1, the last the remaining 0.
		all.get(1).set("allquoresult", "A");
		// Both suppliers now win at rate 50, and row two's quantity drops to one piece.
		all.get(0).set("allbidrate", new BigDecimal("50"));
		all.get(1).set("allbidrate", new BigDecimal("50"));
		example.bid.getDynamicObjectCollection("materialentry").get(1).set("qty", BigDecimal.ONE);
		lines = createAward().getDynamicObjectCollection("quoentry");
		// Lines follow row order, then supplier order: row one's 10 boxes split into 5.00 and
		// 5.00.
		assertEquals(List.of("5.00", "5.00", "1", "0"), each(lines, line -> line.getString("winqty")));
	}

	@Test
	public void awardOfAnUnsavedBidFailsWithThePushMessage() {
		try {
			// -1 names no saved bid; the expected KDBizException carries the push message with the
			// underlying reason in brackets.
			service.createBidBill(-1L, example.cfm);
			fail();
		} catch (KDBizException e) {
			assertEquals("下推发生了错误，请联系管理员。 [sou_bidbill -1 is not saved]", e.getMessage());
		}
	}
}
