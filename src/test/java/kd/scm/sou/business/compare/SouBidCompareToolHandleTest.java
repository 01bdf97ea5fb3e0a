/*
 * Builds compare tables from the SouBidExample fixtures through openTable, using the whole-bid and
 * per-line compare handles, and checks the rows, merged cells and marked cells that come back.
 * Supplier cells are keyed by supplier id. supplier() and bySupplier() read a row's three supplier
 * values in a fixed order, and marked() turns the cell configs into "row:columnKey" strings that
 * compare as a set. Each call takes a params map, and the tests read it back afterwards because a
 * handle can add to it.
 */
package kd.scm.sou.business.compare;

import static kd.scm.sou.example.SouBidExample.compareConfig;
import static kd.scm.sou.example.SouBidExample.openTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableGroupModel;
import kd.scm.sou.example.SouBidExample;

public class SouBidCompareToolHandleTest {

	/**
	 * JUnit 4 makes a new instance of the class for each test method. Each test therefore gets its
	 * own example, and the quoBill changes made in one test never reach another.
	 */
	private final SouBidExample example = new SouBidExample();
	private final Object bidId = example.bid.get("id");

	private String supplier(int index) {
		return example.suppliers[index].getString("id");
	}

	/**
	 * Gives the row's cells for suppliers 0, 1 and 2, in that order. List.of throws
	 * NullPointerException if a supplier has no value in the row, so a missing cell fails the test
	 * here rather than comparing as null.
	 */
	private List<Object> bySupplier(TableDataModel table, int row) {
		Map<String, Object> values = table.getRowDatas().get(row).getRow();
		return List.of(values.get(supplier(0)), values.get(supplier(1)), values.get(supplier(2)));
	}

	/**
	 * Two configs on the same cell count once, and their order is ignored.
	 */
	private static Set<String> marked(TableDataModel table) {
		return table.getCellConfigList().stream().map(cell -> cell.getRowIndex() + ":" + cell.getColumnKey())
				.collect(Collectors.toSet());
	}

	@Test
	public void wholeBidTableMergesMaterialRowsAndMarksTheFirstRanked() {
		// A HashMap rather than Map.of, so that isWholeBid can be put into the same map later
		// without an UnsupportedOperationException.
		Map<String, Object> params = new HashMap<>(Map.of("quotemode", "1"));
		TableDataModel table = openTable(new SouWholeBidCompareToolHandle(), compareConfig(false), bidId, params);

		assertEquals(4, table.getRowDatas().size());
		Map<String, Object> first = table.getRowDatas().get(0).getRow();
		assertEquals("螺栓", first.get("entryentity.materialnametext"));
		// BigDecimal.equals compares scale as well as value, so these checks pin 10.00 with two
		// places on row 0 and 20 with no places on row 2.
		assertEquals(new BigDecimal("10.00"), first.get("entryentity.qty"));
		assertEquals(new BigDecimal("20"), table.getRowDatas().get(2).getRow().get("entryentity.qty"));
		assertEquals(List.of(new BigDecimal("100.00"), new BigDecimal("110.00"), new BigDecimal("120.00")), bySupplier(table, 0));
		assertEquals(List.of("中标", "未中标", ""), bySupplier(table, 1));
		// The four rows fall into two material groups, starting at rows 0 and 2. Each group merges
		// the material name and qty columns.
		assertEquals(List.of(0, 2), table.getRowMeregeList().stream().map(merge -> merge.getRowIndex()).collect(Collectors.toList()));
		assertEquals(List.of("entryentity.materialnametext", "entryentity.qty"), table.getRowMeregeList().get(0).getColumnKeys());
		// Only supplier 0's cells are marked, and they are marked on all four rows.
		assertEquals(Set.of("0:" + supplier(0), "1:" + supplier(0), "2:" + supplier(0), "3:" + supplier(0)), marked(table));

		// The same params with isWholeBid added give one more row, index 4, whose split field is
		// 金额合计.
		params.put("isWholeBid", true);
		table = openTable(new SouWholeBidCompareToolHandle(), compareConfig(false), bidId, params);
		assertEquals(5, table.getRowDatas().size());
		assertEquals("金额合计", table.getRowDatas().get(4).getRow().get("splitfield"));
		assertEquals(new BigDecimal("220.00"), bySupplier(table, 4).get(1));
	}

	@Test
	public void tableNeedsADataOrConfigFilter() {
		TableConfigModel config = compareConfig(false);
		try {
			// With no data id, no filter on the config and empty params, the handle refuses to
			// build the table.
			openTable(new SouWholeBidCompareToolHandle(), config, null, new HashMap<>());
			fail();
		} catch (KDBizException e) {
			assertEquals("过滤条件为空，请联系管理员。", e.getMessage());
		}
		// With the config's filter standing in for the id, the same four rows come back.
		config.setFilter(new QFilter("id", "=", bidId));
		assertEquals(4, openTable(new SouWholeBidCompareToolHandle(), config, null, new HashMap<>()).getRowDatas().size());
	}

	@Test
	public void quoteModeTwoMarksTheBestNewestQuoteOfTheQuoBill() {
		// Rows are grouped by the quote entry's material row id and columns by quote supplier. The
		// keys from marked() are therefore the material rows crossed with supplier ids.
		TableConfigModel config = new TableConfigModel(new TableGroupModel("entryentity2.materialrowid", "entryentity2.quotematerial.name"),
				new TableGroupModel("entryentity2.quotesupplier", "entryentity2.quotesupplier.name"));
		config.getSplitFieldMap().put("entryentity2.quotetaxprice", new TableFieldProModel("entryentity2.quotetaxprice", "含税单价", "2", true));
		config.setOrderBy("entryentity2.quotedate desc");
		Map<String, Object> params = Map.of("quotemode", "2", "pkId", example.quoBill.get("id"));
		// The newest quote comes first, so row 0 is material row 2 and row 1 material row 1.
		assertEquals(Set.of("0:" + supplier(1), "1:" + supplier(0)), marked(openTable(new SouWholeBidCompareToolHandle(), config, bidId, params)));
		// Changing the quo bill's quotationtrend moves the mark. With the example's starting
		// value, supplier 1 is marked on row 0 and supplier 0 on row 1. With "3", supplier 2 is
		// marked on both rows, and with "1", supplier 1 is.
		example.quoBill.set("quotationtrend", "3");
		assertEquals(Set.of("0:" + supplier(2), "1:" + supplier(2)), marked(openTable(new SouWholeBidCompareToolHandle(), config, bidId, params)));
		example.quoBill.set("quotationtrend", "1");
		assertEquals(Set.of("0:" + supplier(1), "1:" + supplier(1)), marked(openTable(new SouWholeBidCompareToolHandle(), config, bidId, params)));
	}

	@Test
	public void perLineTableShowsNewestQuotesWinFlagsAndTheFirstRowAsSum() {
		// Left empty and mutable, because the handle fills it in and a put into Map.of would
		// throw.
		Map<String, Object> params = new HashMap<>();
		TableDataModel table = openTable(new SouBidCompareToolHandle(), compareConfig(true), bidId, params);

		// The handle has written its defaults into params: quotemode "1" and isWholeBid true.
		assertEquals(Map.of("isWholeBid", true, "quotemode", "1"), params);
		assertEquals(9, table.getRowDatas().size());
		assertEquals(List.of(new BigDecimal("5.88"), new BigDecimal("6.10"), new BigDecimal("6.55")), bySupplier(table, 0));
		assertEquals(List.of("中标", "未中标", "未中标"), bySupplier(table, 1));
		assertEquals(List.of("", "", ""), bySupplier(table, 5));
		// Row 8 holds the amounts as strings, not BigDecimal, so they compare as text.
		assertEquals(List.of("100.00", "110.00", "120.00"), bySupplier(table, 8));
	}
}
