/*
 * Seeds a small bidding scenario and runs it from end to end. The constructor saves the base data
 * first: two units, a currency, an org, two materials and three suppliers. It then saves the bid
 * with its material, supplier and quote rows, a confirmation bill that shares the bid's id, a
 * quote bill and a purchase order, each built and stored through bill, fill and save.
 * compareConfig and openTable describe and fill a compare table over the confirmation bill. main
 * opens that table in whole-bid and per-line form, queries SouBidToolService, creates an award,
 * and print dumps each table's rows, merges and marked cells.
 */
package kd.scm.sou.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.tableconfig.PbdTableConfigHandle;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableGroupModel;
import kd.scm.sou.business.bid.SouBidToolService;
import kd.scm.sou.business.compare.SouBidCompareToolHandle;
import kd.scm.sou.business.compare.SouWholeBidCompareToolHandle;

/**
 * The start: does the host's part. It saves a small bid through the platform stand-in (two material
 * rows, three suppliers with quotes, the confirmation bill, a quo_bidbill and a purchase order), opens
 * both compare tables through the handles, calls the bid tool's service, creates an award and prints
 * what comes back. The tests reuse its seeding.
 */
public class SouBidExample {

	/**
	 * box holds 12 pieces at 2 decimal places and piece is the base unit with no decimals; the
	 * award tests rely on that coefficient, 6 boxes giving a base quantity of 72.
	 */
	public final DynamicObject box, piece, currency, org, material1, material2;
	/**
	 * Quotes and results name a supplier by its index into this array, 0 to 2.
	 */
	public final DynamicObject[] suppliers = new DynamicObject[3];
	/**
	 * cfm is given the bid's id below, so openTable's id filter on sou_bidbillcfm finds it by the
	 * bid id.
	 */
	public final DynamicObject bid, cfm, quoBill, purOrder;

	/** Saves the base data and the bills. */
	public SouBidExample() {
		box = save(bill("bd_measureunits", "name", "箱", "precision", 2, "coefficient", new BigDecimal("12")));
		piece = save(bill("bd_measureunits", "name", "件", "precision", 0, "coefficient", BigDecimal.ONE));
		currency = save(bill("bd_currency", "name", "CNY", "priceprecision", 2));
		org = save(bill("bos_org", "name", "采购一部"));
		material1 = save(bill("bd_material", "name", "螺栓", "modelnum", "M8"));
		material2 = save(bill("bd_material", "name", "垫圈", "modelnum", "D8"));
		for (int i = 0; i < suppliers.length; i++) {
			suppliers[i] = save(bill("bd_supplier", "name", "供应商" + (i + 1)));
		}
		// Grants the org view rights on bids and orders; OrgUtil.getAllPurViewPermissionOrgs reads
		// these lists back, and the scope "A" price-history lookups in the tests expect to find
		// BID-001 and PO-001 through them.
		PermissionServiceHelper.setViewOrgs("sou_bidbill", List.of(org.getLong("id")));
		PermissionServiceHelper.setViewOrgs("pur_order", List.of(org.getLong("id")));

		// quotationtrend "2" is the value BidInfoHelper.sortSupplierQuoteRangeInfo orders cheapest
		// first, and taxtype "1" makes dealRangeInfo take the tax-inclusive price.
		bid = bill("sou_bidbill", "billno", "BID-001", "name", "紧固件竞价", "billdate", new Date(), "bidstatus", "E",
				"billstatus", "C", "quotemode", "1", "quotationtrend", "2", "totalquote", true, "taxtype", "1",
				"curr", currency, "org", org);
		DynamicObjectCollection bidRows = bid.getDynamicObjectCollection("materialentry");
		// Row one is bought in boxes with pieces as base unit and row two in pieces only, so only
		// row one's quantities scale by the box coefficient.
		DynamicObject row1 = fill(bidRows.addNew(), "material", material1, "materialnametext", "螺栓", "unit", box,
				"basicunit", piece, "qty", new BigDecimal("10"), "price", new BigDecimal("5"), "taxprice", new BigDecimal("5.65"));
		DynamicObject row2 = fill(bidRows.addNew(), "material", material2, "materialnametext", "垫圈", "unit", piece,
				"basicunit", piece, "qty", new BigDecimal("20"), "price", new BigDecimal("2"), "taxprice", new BigDecimal("2.26"));
		// One supplier row per supplier, whether or not it quotes.
		for (DynamicObject supplier : suppliers) {
			fill(bid.getDynamicObjectCollection("supquoentry").addNew(), "entrysupplier", supplier);
		}
		// This first save comes before the quote loop, which copies row1's and row2's ids into
		// materialrowid and into the confirmation rows.
		save(bid);

		cfm = bill("sou_bidbillcfm", "billno", "BID-001", "name", "紧固件竞价", "bidstatus", "E", "quotemode", "1",
				"quotationtrend", "2", "totalquote", true, "allquotemode", "2", "curr", currency, "cur", currency);
		cfm.set("id", bid.get("id"));
		quoBill = bill("quo_bidbill", "quotationtrend", "2", "taxtype", "1");
		// material row, supplier, hours ago, price, tax-inclusive price
		Object[][] quotes = { { row1, 0, 48, "5.60", "6.33" }, { row1, 0, 20, "5.20", "5.88" }, { row1, 1, 10, "5.40", "6.10" },
				{ row1, 2, 30, "5.80", "6.55" }, { row2, 0, 15, "2.30", "2.60" }, { row2, 1, 5, "2.10", "2.37" },
				{ row2, 2, 25, "2.50", "2.83" } };
		// Each quote goes into three collections with the same shared fields: the bid's quoentry
		// with the prices repeated as pass amounts, the confirmation bill's entryentity2 with an
		// amount for the row quantity (10 × 6.33 = 63.30 for the first quote), and the quote
		// bill's quoentry.
		for (Object[] quote : quotes) {
			DynamicObject row = (DynamicObject) quote[0];
			BigDecimal price = new BigDecimal((String) quote[3]);
			BigDecimal taxPrice = new BigDecimal((String) quote[4]);
			// Quote dates are now minus the hours, worked out in long arithmetic (48 hours is
			// 172,800,000 ms back); this makes supplier 1's row-two quote at 5 hours the newest
			// and supplier 0's 5.60 on row one at 48 hours the oldest.
			Object[] fields = { "materialrowid", row.get("id"), "quotesupplier", suppliers[(Integer) quote[1]], "quotedate",
					new Date(System.currentTimeMillis() - (Integer) quote[2] * 3600_000L), "quoteprice", price, "quotetaxprice", taxPrice };
			fill(fill(bid.getDynamicObjectCollection("quoentry").addNew(), fields), "quotematerial", row.get("material"),
					"passtaxamount", taxPrice, "passtuntaxamount", price);
			fill(fill(cfm.getDynamicObjectCollection("entryentity2").addNew(), fields), "quotematerial", row.get("material"),
					"quoteamount", row.getBigDecimal("qty").multiply(taxPrice));
			fill(quoBill.getDynamicObjectCollection("quoentry").addNew(), fields);
		}
		// The second save stores the quote rows added since the first.
		save(bid);
		save(quoBill);

		// The confirmation bill is the bid's own data, so its material rows keep the bid's row ids.
		DynamicObjectCollection cfmRows = cfm.getDynamicObjectCollection("entryentity");
		// Only row one names a winsupplier, which the per-line compare table shows in its win
		// column; both rows copy the bid row's price and taxprice as base prices.
		DynamicObject cfmRow1 = fill(cfmRows.addNew(), "id", row1.get("id"), "srcentryid", row1.get("id"), "material", material1, "materialnametext", "螺栓",
				"unit", box, "qty", new BigDecimal("10"), "basequoprice", new BigDecimal("5"), "basequotaxprice",
				new BigDecimal("5.65"), "winsupplier", suppliers[0]);
		DynamicObject cfmRow2 = fill(cfmRows.addNew(), "id", row2.get("id"), "srcentryid", row2.get("id"), "material", material2, "materialnametext", "垫圈",
				"unit", piece, "qty", new BigDecimal("20"), "basequoprice", new BigDecimal("2"), "basequotaxprice", new BigDecimal("2.26"));
		// per material row, the suppliers' results: supplier, result, quantity, price, tax-inclusive price, comment
		Object[][] results = { { cfmRow1, 0, "A", "6", "5.20", "5.88", "价格最低" }, { cfmRow1, 1, "A", "4", "5.40", "6.10", "分量" },
				{ cfmRow1, 2, "B", "0", "5.80", "6.55", "" }, { cfmRow2, 0, "B", "0", "2.30", "2.60", "" },
				{ cfmRow2, 1, "A", "20", "2.10", "2.37", "价格最低" }, { cfmRow2, 2, "B", "0", "2.50", "2.83", "" } };
		// Results marked "A" are the winners: suppliers 0 and 1 split row one 6 + 4 of its 10, and
		// supplier 1 takes all 20 of row two. Amounts are quantity times price, e.g. 6 × 5.20 =
		// 31.20 and 6 × 5.88 = 35.28, and losing rows with quantity 0 get zero amounts.
		for (Object[] result : results) {
			BigDecimal qty = new BigDecimal((String) result[3]);
			BigDecimal price = new BigDecimal((String) result[4]);
			BigDecimal taxPrice = new BigDecimal((String) result[5]);
			fill(((DynamicObject) result[0]).getDynamicObjectCollection("subentryentity").addNew(), "supplier",
					suppliers[(Integer) result[1]], "bidresult", result[2], "bidqty", qty, "quoprice", price, "quotaxprice", taxPrice,
					"bidamount", qty.multiply(price), "bidtaxamount", qty.multiply(taxPrice), "bidcomment", result[6]);
		}
		// Supplier i gets ranking i + 1, the status at index i and a quote amount of 100 + 10 × i
		// (100, 110 and 120), which compareConfig both shows and sums.
		String[] statuses = { "F", "G", "E" };
		for (int i = 0; i < suppliers.length; i++) {
			fill(cfm.getDynamicObjectCollection("entryentity1").addNew(), "entrysupplier", suppliers[i], "ranking", i + 1,
					"supentrystatus", statuses[i], "supamount", new BigDecimal(100 + 10 * i));
		}
		save(cfm);

		// The order's tax amount is its quantity times tax price, 8 × 5.76 = 46.08; it is dated
		// now and belongs to the seeded org, and the price-history tests expect it under both
		// scopes.
		purOrder = bill("pur_order", "billno", "PO-001", "billdate", new Date(), "supplier", suppliers[0], "curr", currency, "org", org);
		fill(purOrder.getDynamicObjectCollection("materialentry").addNew(), "material", material1, "unit", box, "qty",
				new BigDecimal("8"), "price", new BigDecimal("5.10"), "taxprice", new BigDecimal("5.76"), "taxamount", new BigDecimal("46.08"));
		save(purOrder);
	}

	/** A new, unsaved object of the entity with the fields given as name, value pairs. */
	public static DynamicObject bill(String entity, Object... fields) {
		// The new object takes its properties from the entity's cached metadata and is not saved
		// until save is called.
		return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), fields);
	}

	/**
	 * Sets fields from alternating name and value arguments and returns the same row so calls can
	 * be chained, as the quote loop does; a non-String name throws ClassCastException and an odd
	 * count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	public static DynamicObject fill(DynamicObject row, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			row.set((String) fields[i], fields[i + 1]);
		}
		return row;
	}

	/**
	 * Runs the save operation on the single object and returns the same reference, so a seeding
	 * step can save and assign in one expression; any failure becomes an IllegalStateException
	 * with all error and validation messages, which aborts the constructor.
	 */
	public static DynamicObject save(DynamicObject object) {
		OperationResult result = OperationServiceHelper.executeOperate("save", object.getDataEntityType().getName(),
				new DynamicObject[] { object }, null);
		if (!result.isSuccess()) {
			throw new IllegalStateException(result.getAllErrorOrValidateInfo().toString());
		}
		return object;
	}

	/**
	 * The compare table config: material rows by supplier, merged on name and quantity (to the unit's
	 * precision). Per supplier the amount and the status; a per-line table shows the newest quote and
	 * the win flag too.
	 */
	public static TableConfigModel compareConfig(boolean perLine) {
		// Table rows group by the confirmation bill's material row id and columns by supplier, so
		// each supplier becomes one group column.
		TableConfigModel config = new TableConfigModel(new TableGroupModel("entryentity.id", "entryentity.materialnametext"),
				new TableGroupModel("entryentity1.entrysupplier", "entryentity1.entrysupplier.name"));
		// The maps keep put order, so the calls below fix the order of merge columns, of each row
		// group's split rows (per line: newest price, win, amount, status; whole bid: amount,
		// status) and of sum rows.
		put(config.getMergeFieldMap(), new TableFieldProModel("entryentity.materialnametext", "物料", null, false));
		// The quantity's format names the unit's precision field rather than a number of places,
		// so box rows and piece rows can show different scales.
		put(config.getMergeFieldMap(), new TableFieldProModel("entryentity.qty", "数量", "entryentity.unit.precision", false));
		if (perLine) {
			put(config.getSplitFieldMap(), new TableFieldProModel("entryentity2.quotetaxprice", "最新含税单价", "2", true));
			put(config.getSplitFieldMap(), new TableFieldProModel("entryentity.winsupplier", "中标", null, true));
		}
		put(config.getSplitFieldMap(), new TableFieldProModel("entryentity1.supamount", "报价金额", "2", true));
		// ranking sits only in the split select map, so it gets no table row of its own.
		put(config.getSplitSelectFieldMap(), new TableFieldProModel("entryentity1.ranking", "排名", null, false));
		put(config.getSplitFieldMap(), new TableFieldProModel("entryentity1.supentrystatus", "状态", null, true));
		// supamount is both a split row and a sum row; the two live in different maps, so neither
		// replaces the other.
		put(config.getSumFieldMap(), new TableFieldProModel("entryentity1.supamount", "金额合计", "2", false));
		return config;
	}

	/**
	 * Keyed by field path, so putting the same field into one map twice keeps its first position
	 * and replaces its model.
	 */
	private static void put(Map<String, TableFieldProModel> fields, TableFieldProModel field) {
		fields.put(field.getField(), field);
	}

	/** Opens a compare table of the bid through a handle, as the table-config framework does. */
	public static TableDataModel openTable(PbdTableConfigHandle handle, TableConfigModel config, Object bidId,
			Map<String, Object> params) {
		// A null bid id gives a null filter, which TableContext accepts.
		QFilter filter = bidId == null ? null : new QFilter("id", "=", bidId);
		return handle.fillTable(new TableContext("sou_bidbillcfm", filter, config, params));
	}

	public static void main(String[] args) {
		SouBidExample example = new SouBidExample();
		long bidId = example.bid.getLong("id");
		Map<String, Object> params = new HashMap<>();
		// The whole-bid handle gets isWholeBid and quotemode, the per-line handle an empty map;
		// both read the confirmation bill through the same id filter.
		params.put("isWholeBid", true);
		params.put("quotemode", "1");
		print("whole-bid compare table", openTable(new SouWholeBidCompareToolHandle(), compareConfig(false), bidId, params));
		print("per-line compare table", openTable(new SouBidCompareToolHandle(), compareConfig(true), bidId, new HashMap<>()));

		SouBidToolService service = new SouBidToolService();
		System.out.println("bid rows: " + service.getBidEntryData(bidId));
		System.out.println("quotes, newest first: " + service.getQuoEntryData(bidId));
		System.out.println("quoting suppliers: " + service.getQuoSupplierData(bidId));
		// Statistics are asked for the bid's first material row only, by its row id.
		System.out.println("quote statistics: " + service.getBidQuoEntryData(Set.of(
				example.bid.getDynamicObjectCollection("materialentry").get(0).getLong("id"))));
		// Arguments as in the price-history test: material id, months back, org scope "A" and the
		// most bills to return.
		System.out.println("bids of material 1: " + service.getBidBillData(example.material1.getLong("id"), 3, "A", 5));
		System.out.println("orders of material 1: " + service.getPurOrderData(example.material1.getLong("id"), 3, "A", 5));
		// The award is created from the bill info just loaded for the bid, so the listing that
		// follows includes it.
		System.out.println("award ids: " + service.createBidBill(bidId, service.getSouBidBillInfo(bidId)));
		System.out.println("awards of the bid: " + service.getBidBillData(bidId));
	}

	private static void print(String title, TableDataModel table) {
		System.out.println(title + ":");
		// Rows print with their 1-based seq; a merge prints as its first and last 0-based row, so
		// index 4 with count 4 prints as 4..7.
		table.getRowDatas().forEach(row -> System.out.println("  " + row.getSeq() + " " + row.getRow()));
		table.getRowMeregeList().forEach(merge -> System.out.println("  merged " + merge.getColumnKeys() + " over rows "
				+ merge.getRowIndex() + ".." + (merge.getRowIndex() + merge.getRowCount() - 1)));
		// A cell can be marked more than once, so marks are reduced to distinct row:column pairs
		// before printing.
		System.out.println("  marked cells (row:column): " + table.getCellConfigList().stream()
				.map(cell -> cell.getRowIndex() + ":" + cell.getColumnKey()).distinct().collect(Collectors.toList()));
	}
}
