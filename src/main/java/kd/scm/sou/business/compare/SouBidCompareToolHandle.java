/*
 * Loads bid-comparison rows and keeps only those whose quote entry belongs to the same material
 * row and supplier as the joined material and supplier entries. It then keeps one row per material
 * row and supplier pair, choosing the latest quote date. The whole-bid flag and quote mode are
 * taken from the last row read and stored in the context params, where the parent's setSumData and
 * setRowData read them. The winning-supplier split column is shown as a display name from the
 * supentrystatus combo of sou_bidbillcfm.
 */
package kd.scm.sou.business.compare;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.model.TableFieldProModel;

public class SouBidCompareToolHandle extends SouWholeBidCompareToolHandle {

	@Override
	public DynamicObject[] getData(TableContext context) {
		QFilter filter = getFilter(context);
		
		Boolean isWholeBid = null;
		String quotemode = null;
		
		int maxSize = getMaxSize(context.getConfigModel());
		String orderBy = StringUtils.isNotBlank(context.getConfigModel().getOrderBy()) ? context.getConfigModel().getOrderBy()
				: "entryentity1.ranking asc";
		// These fields are added after the parent has trimmed the set, so the filter and dedup
		// below always have the fields they need, even if the table configuration does not select
		// them.
		Set<String> selectFieldSet = getSelectFieldSet(context);
		selectFieldSet.add("entryentity2.materialrowid");
		selectFieldSet.add("entryentity.id");
		selectFieldSet.add("entryentity1.entrysupplier");
		selectFieldSet.add("entryentity2.quotesupplier");
		selectFieldSet.add("entryentity2.quotedate");
		
		String[] fields = selectFieldSet.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList())
				.toArray(new String[] {});
		
		//按 物料分录 + 供应商 分组，同一个组内只保留一行数据，取报价日期最新的报价信息
		try (
				DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), context.getEntityKey(),
						StringUtils.join(fields, ","), filter.toArray(), orderBy, maxSize);
				DataSet newRowSet = rows.filter(new FilterFunction() {
					@Override
					public boolean test(Row row) {
						// The query returns combinations of the three entries, so this filter
						// drops rows that pair a material line or supplier with a quote for
						// another one.
						return row.getString("entryentity.id").equals(row.getString("entryentity2.materialrowid")) &&
								row.getString("entryentity1.entrysupplier").equals(row.getString("entryentity2.quotesupplier"));
					}
				});
	    ) {
			
			ORM orm = ORM.create();
			Map<String, DynamicObject> maps = new LinkedHashMap<>();
			// 明细行
			for (DynamicObject col : orm.toPlainDynamicObjectCollection(newRowSet)) {
				String materialrowid = col.getString("entryentity2.materialrowid");
				String quotesupplier = col.getString("entryentity2.quotesupplier");
				Date quotedate = col.getDate("entryentity2.quotedate");
				isWholeBid = col.getBoolean("totalquote");
				quotemode = col.getString("quotemode");
				// putIfAbsent keeps the first row for a key. A later row replaces it only when
				// both dates are present and the new date is later: dates 1st then 3rd keep the
				// 3rd, while a null date keeps the earlier row. Replacing a key keeps its place in
				// the LinkedHashMap, so the query order (ranking ascending by default) is kept.
				DynamicObject dyInfo = maps.putIfAbsent(materialrowid + quotesupplier, col);
				if (dyInfo != null && quotedate != null && dyInfo.getDate("entryentity2.quotedate") != null && 
						dyInfo.getDate("entryentity2.quotedate").compareTo(quotedate) < 0) {
					//重新放入最新的报价
					maps.put(materialrowid + quotesupplier, col);
				}
				
			}
			// If no row passes the filter, both params are set to null, so setSumData skips the
			// sum rows.
			context.getParams().put("isWholeBid", isWholeBid);
			context.getParams().put("quotemode", quotemode);
			return maps.values().toArray(new DynamicObject[] {});
		}
	}

	/**
	 * Returns the first row's value rather than a total, as a String. An empty or null list gives
	 * "0".
	 */
	public Object getSumVal(TableFieldProModel tableFieldProModel, List<DynamicObject> cols) {
		Object sumVal = BigDecimal.ZERO;
		if (cols != null && !cols.isEmpty()) {
			sumVal = getVal(tableFieldProModel, cols.get(0));
		}
		return String.valueOf(sumVal);
	}
	
	/* (non-Javadoc)
	 * @see kd.scm.common.tableconfig.PbdTableConfigHandle#getVal(kd.scm.common.tableconfig.model.TableFieldProModel, kd.bos.dataentity.entity.DynamicObject)
	 * 询报价表，中选标记转换，维护多语言
	 */
	@Override
	public Object getVal(TableFieldProModel columnModel, DynamicObject obj) {
		if (columnModel == null) {
			return null;
		}
		String column = columnModel.getField();
		if ("entryentity.winsupplier".equals(column) && columnModel.isSplitField()) {
			// If the winner is this row's quote supplier the code is "F". A winner other than "0"
			// gives "G". Otherwise the code stays empty, and the lookup below usually returns "".
			String value = "";
			String winsupplier = obj.getString("entryentity.winsupplier");
			if (StringUtils.equals(winsupplier, obj.getString("entryentity2.quotesupplier"))) {
				value = "F";//中标
			} else if (!StringUtils.equals(winsupplier, "0")) {
				value = "G";//未中标
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sou_bidbillcfm");
			IDataEntityProperty iDataEntityProperty = mainEntityType.getAllFields().get("supentrystatus");
			if(iDataEntityProperty instanceof ComboProp){
				ComboProp comboPro = (ComboProp) iDataEntityProperty;
				String comboName = comboPro.getItemByName(value);
				// The display name comes from the combo item matching the code. If the property is
				// not a ComboProp, the value falls through to the parent's formatting.
				if (StringUtils.isNotEmpty(comboName)) {
					return comboName;
				}
				return "";
			}
		}
		return super.getVal(columnModel, obj);
	}
}
