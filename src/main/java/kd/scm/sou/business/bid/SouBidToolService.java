/*
 * Loads bid, bid-confirmation, award and purchase-order data through query helpers and shapes it
 * for bid screens. It keeps each supplier's latest quote per material row, computes newest,
 * minimum, maximum and average prices, and orders quote rows by the bill's quotationtrend through
 * setSortRows. The second half builds an award bill. createBidBill pushes one bid bill to
 * sou_bidaward, and setBidInfoAndOpenForm fills the result through setBidInfo and saves it.
 * setBidInfo takes the whole-bill branch or buildBidByEntryQuote, and both fill quoentry lines
 * through buildBidInfo and quosumentry supplier totals. Apart from the logger and constant entry
 * keys and quote-mode codes, the class holds no state.
 */
package kd.scm.sou.business.bid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 竞标工具service
 *
 */
public class SouBidToolService {

	/**
	 * Written only when saving the generated award bill fails, just before the exception is
	 * thrown.
	 */
	private static final Log log = LogFactory.getLog(SouBidToolService.class);
	/**
	 * Entry keys read from the confirmation object: ENTITY is the material entry whose rows hold
	 * SUBENTITY supplier rows, and ENTITY_ALL holds one row per supplier for whole-bill quoting.
	 */
	private static String ENTITY = "entryentity";
	private static String SUBENTITY = "subentryentity";
	private static String ENTITY_ALL="entryentity_all";
	private static String QUOTEMODE_ENTRY = "2";
	/**
	 * setBidInfo and buildBidInfo compare only QUOTEMODE_ALL with the bill's allquotemode; any
	 * other value, including null, takes the per-entry path.
	 */
	private static String QUOTEMODE_ALL = "1";
	/**
	 * 获取竞价单分录数据
	 * @param bidid 竞价单id
	 * @return
	 */
	public DynamicObjectCollection getBidEntryData(long bidid) {
		// The selectors reach into materialentry, so the query yields one row per material line,
		// with header fields such as curr, billno and quotemode repeated on every row.
		QFilter qFilter=new QFilter("id", "=", bidid);
		String selectors="materialentry.basicunit.id basicunit,materialentry.material.id material,materialentry.materialnametext materialnametext,"+
				"materialentry.material.modelnum modelnum,materialentry.materialdesc materialdesc,materialentry.unit.id unit," +
				"materialentry.qty qty,taxtype,materialentry.price price,materialentry.taxprice taxprice,materialentry.entryreqorg entryreqorg,"+
				"materialentry.entryrcvorg entryrcvorg,materialentry.id,quotemode,materialentry.taxamount taxamount,materialentry.amount amount,"+
				"curr,billno,name,billdate,quotationtrend,totalquote";
		// No order is given, so rows come back in whatever order the query returns.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray());
		return souBidbills;
	}
	
	/**
	 * 商品整体报价获取供应商数据
	 * @param bidid 竞价单id
	 * @return
	 */
	public DynamicObjectCollection getAllBidEntryData(long bidid) {
		QFilter qFilter = new QFilter("id", "=", bidid);
		String selectors="entryentity2.ipaddress ipaddress,"+
				"entryentity2.quotesupplier quotesupplier,"+
				"entryentity2.quotedate quotedate,entryentity2.quoteamount quoteamount";
		// Rows are sorted by quote date ascending, so a later put for the same supplier overwrites
		// an earlier one. If supplier 7 quoted at 10:00 and 10:05, the map keeps the 10:05 row.
		DynamicObjectCollection souBidbills = QueryServiceHelper.query("sou_bidbillcfm", selectors, qFilter.toArray(),"entryentity2.quotedate ASC");
		Map<Long, DynamicObject> supplierMap = new HashMap<Long, DynamicObject>(16);
		for (DynamicObject row : souBidbills) {
			supplierMap.put(row.getLong("quotesupplier"), row);
		}
		//循环取最新ip和时间出来
		DynamicObjectCollection bills=new DynamicObjectCollection();
		for (Map.Entry<Long, DynamicObject> map : supplierMap.entrySet()) {
			bills.add(map.getValue());
		}
		return bills;
	}

	/**
	 * 获取竞价定标单数据
	 * @param bidid 竞价单id
	 * @return
	 */
	public DynamicObjectCollection getBidBillData(long bidid) {
		// Matches award bills by sourcebillid, so it finds awards generated from this bid rather
		// than the bid itself.
		QFilter qFilter=new QFilter("sourcebillid", "=", bidid);
		String selectors="billstatus,billno,id";
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidaward",selectors,qFilter.toArray());
		return souBidbills;
	}

	/**
	 * 获取报价单分录数据
	 * @param bidid 竞价单id
	 * @return
	 */
	public DynamicObjectCollection getQuoEntryData(long bidid) {
		QFilter qFilter=new QFilter("id", "=", bidid);
		String selectors="quoentry.quotesupplier quotesupplier,quoentry.quotedate quotedate,curr,billno,name,billdate";
		// Newest quotes come first, and header fields are repeated on every quote row.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray(),"quoentry.quotedate desc");
		return souBidbills;
	}

	/**
	 * 获取报价汇总数据
	 * @param entryIds 物料分录Id
	 * @return
	 */
	public Map<String, Map<String, BigDecimal>> getBidQuoEntryData(Set<Long> entryIds) {
		// Keyed by material row id as a string; each value holds the price statistics from
		// getQuoPriceMap plus an effectsuppliers count.
		Map<String, Map<String, BigDecimal>> allQuoPriceMap = new HashMap<>(16);
		QFilter qFilter=new QFilter("quoentry.materialrowid", "in", entryIds);
		String selectors="quoentry.quotesupplier quotesupplier,quoentry.materialrowid materialrowid,"+
				"taxtype,quoentry.id,quoentry.quotetaxprice quotetaxprice,quoentry.quoteprice quoteprice,quoentry.quotedate quodate";
		// The descending date order is what lets the de-duplication below keep each supplier's
		// newest quote.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray(),"quoentry.quotedate desc");
		//循环取最新的数据
		Map<String,List<DynamicObject>> entryMap=new HashMap<>();
		Map<String,List<Long>> quoSupplierIdMap=new HashMap<>();
		for(DynamicObject souBidbill:souBidbills) {
			String materialrowid = souBidbill.getString("materialrowid");
			long quotesupplierId = souBidbill.getLong("quotesupplier");
			// A fresh list is used only when the material row has not been seen yet; otherwise the
			// existing list is extended in place.
			List<DynamicObject> rows = new ArrayList<>(16);
			if (null != entryMap.get(materialrowid)) {
				rows = entryMap.get(materialrowid);
			}
			List<Long> quoSupplierIds = new ArrayList<>(16);
			if(null!=quoSupplierIdMap.get(materialrowid)){
				quoSupplierIds=quoSupplierIdMap.get(materialrowid);
			}
			// Rows come newest first, so only the latest quote of each supplier per material row
			// is kept.
			if(quoSupplierIds.contains(quotesupplierId)){
				continue;
			}
			rows.add(souBidbill);
			entryMap.put(materialrowid, rows);
			quoSupplierIds.add(quotesupplierId);
			quoSupplierIdMap.put(materialrowid, quoSupplierIds);
		}
		for(Map.Entry<String, List<DynamicObject>> map:entryMap.entrySet()) {
			// effectsuppliers is the number of distinct suppliers kept for the row. For example,
			// supplier A quoting twice and supplier B once gives 2.
			Map<String, BigDecimal> entryQuoPriceMap=getQuoPriceMap(map.getValue());
			entryQuoPriceMap.put("effectsuppliers",BigDecimal.valueOf(map.getValue().size()));
			allQuoPriceMap.put(map.getKey(),entryQuoPriceMap);
		}
		return allQuoPriceMap;
	}
	
	/**
	 * 计算报价的最新、最小、最大及平均价格
	 * @param souBidbills
	 * @return
	 */
	 private Map<String, BigDecimal> getQuoPriceMap(List<DynamicObject> souBidbills) {
	        // Each kept row contributes one price: quoteprice when its taxtype is "2", otherwise
	        // quotetaxprice. In this class callers only pass groups that hold at least one row, so
	        // the seed below always runs.
	        Map<String, BigDecimal> quoPriceMap = new HashMap<>();
	        BigDecimal newquoprice=BigDecimal.ZERO;
	        BigDecimal minquoprice=BigDecimal.ZERO;
	        BigDecimal maxquoprice=BigDecimal.ZERO;
	        BigDecimal sumAveragequoprice=BigDecimal.ZERO;
	        Date quodate=TimeServiceHelper.now();
			// Min, max and newest are seeded from the first row so that comparisons start from a
			// real price rather than zero. The loop then revisits that row, which changes nothing.
			if(souBidbills.size()>0) {
				String taxtype=souBidbills.get(0).getString("taxtype");
				BigDecimal price=souBidbills.get(0).getBigDecimal("quoteprice");
				if(!"2".equals(taxtype)) {
					price=souBidbills.get(0).getBigDecimal("quotetaxprice");
				}
				minquoprice=price;
				maxquoprice=price;
				newquoprice=price;
				quodate=souBidbills.get(0).getDate("quodate");
			}
			for(DynamicObject souBidbill:souBidbills) {
				String taxtype=souBidbill.getString("taxtype");
				BigDecimal price=souBidbill.getBigDecimal("quoteprice");
				Date date=souBidbill.getDate("quodate");
				if(!"2".equals(taxtype)) {
					price=souBidbill.getBigDecimal("quotetaxprice");
				}
				if(price.compareTo(minquoprice)<0) {
					minquoprice=price;
				}
				if(price.compareTo(maxquoprice)>0) {
					maxquoprice=price;
				}
				// Only a strictly later date replaces the newest price, so a tie keeps the row
				// that came earlier in the list.
				if(date.after(quodate)) {
					newquoprice=price;
					quodate=date;
				}
				// The sum covers every row; for prices 10, 8 and 12 the result is min 8, max 12
				// and sum 30.
				sumAveragequoprice=sumAveragequoprice.add(price);
			}
			// The average is rounded half-up to 2 decimals. For example, 31 divided by 3 gives
			// 10.33.
			BigDecimal averagequoprice=sumAveragequoprice.divide(BigDecimal.valueOf(souBidbills.size()),2,BigDecimal.ROUND_HALF_UP);
			quoPriceMap.put("newquoprice", newquoprice);
			quoPriceMap.put("minquoprice", minquoprice);
			quoPriceMap.put("maxquoprice", maxquoprice);
			quoPriceMap.put("averagequoprice", averagequoprice);
	        return quoPriceMap;
	 }
	
	/**
	 * 按时间材料获取最小最大报价数据
	 * @param materials 物料
	 * @param months 最近几个月
	 * @return
	 */
	 public  Map<String, Map<String, BigDecimal>> getMinQuoPriceData(Set<Long> materials,int months){
		 // The cutoff is the current service time moved back by months; months 3 keeps quotes
		 // dated no earlier than three months ago.
		 Date now=TimeServiceHelper.now();
         Date date=DateUtil.addMonth(now, -months);
		 Map<String, Map<String, BigDecimal>> allQuoPriceMap = new HashMap<>(16);
		 QFilter qFilter=new QFilter("quoentry.quotematerial", "in", materials);
		 qFilter.and(new QFilter("quoentry.quotedate",">=",date));
		 String selectors="quoentry.quotematerial quotematerial,"+
							"taxtype,quoentry.id,quoentry.quotetaxprice quotetaxprice,quoentry.quoteprice quoteprice,quoentry.quotedate quodate";
		 // Unlike getBidQuoEntryData, every quote in the window counts, and several quotes from
		 // one supplier all feed min, max and average. Groups are keyed by quotematerial.
		 DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray());
		 Map<String,List<DynamicObject>> entryMap=new HashMap<>();
		 for(DynamicObject souBidbill:souBidbills) {
			 String quotematerial=souBidbill.getString("quotematerial");
			 List<DynamicObject> rows=new ArrayList<>(16);
			 if(null!=entryMap.get(quotematerial)) {
				 rows=entryMap.get(quotematerial);
			 }
			 rows.add(souBidbill);
			 entryMap.put(quotematerial, rows);
		 }
		 for(Map.Entry<String, List<DynamicObject>> map:entryMap.entrySet()) {
				Map<String, BigDecimal> entryQuoPriceMap=getQuoPriceMap(map.getValue());
				allQuoPriceMap.put(map.getKey(),entryQuoPriceMap);
			}
		 return allQuoPriceMap;
	 }
	 
	/**
	 * 根据报价分录获取报价数据
	 * @param entryIds 物料分录ids
	 * @return
	 */
	public Map<String, List<DynamicObject>> getQuoByEntryData(Set<Long> entryIds) {
		QFilter qFilter=new QFilter("quoentry.materialrowid", "in", entryIds);
		String selectors="quoentry.quotematerial quotematerial,quoentry.quotematerialnametext quotematerialnametext,quoentry.materialrowid materialrowid,"+
				"taxtype,quoentry.id,quoentry.quotetaxprice quotetaxprice,quoentry.quoteprice quoteprice,"
				+ "quoentry.quotedate quodate,quoentry.quotesupplier quotesupplier,quotationtrend,"
				+ "quoentry.quotaxrate quotaxrate,quoentry.passtaxamount passtaxamount,quoentry.passtuntaxamount passtuntaxamount,quoentry.ipaddress ipaddress";
		// Newest first, so the de-duplication below keeps each supplier's latest quote per
		// material row.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray(),"quoentry.quotedate desc");
		Map<String,List<DynamicObject>> entryMap=new HashMap<>();
		// With no rows the trend defaults to "1" (time order). Otherwise the first row's
		// quotationtrend applies to every material row's list.
		String quotationtrend="1";
		if(souBidbills.size()>0) {
			quotationtrend=souBidbills.get(0).getString("quotationtrend");
		}
		//循环取最新的数据
		Map<String,List<Long>> quoSupplierIdMap=new HashMap<>();
		for(DynamicObject souBidbill:souBidbills) {
			String materialrowid = souBidbill.getString("materialrowid");
			long quotesupplierId = souBidbill.getLong("quotesupplier");
			List<DynamicObject> rows = new ArrayList<>(16);
			if (null != entryMap.get(materialrowid)) {
				rows = entryMap.get(materialrowid);
			}
			List<Long> quoSupplierIds = new ArrayList<>(16);
			if(null!=quoSupplierIdMap.get(materialrowid)){
				quoSupplierIds=quoSupplierIdMap.get(materialrowid);
			}
			if(quoSupplierIds.contains(quotesupplierId)){
				continue;
			}
			rows.add(souBidbill);
			// The list is re-sorted after each add, so it always stays in trend order. The
			// comparator uses the sort field chosen from the taxtype of the row just added.
			String taxtype=souBidbill.getString("taxtype");
			String sortField="quotetaxprice";
			if("2".equals(taxtype)) {
				sortField="quoteprice";
			}
			setSortRows(rows,quotationtrend,sortField);
			entryMap.put(materialrowid, rows);
			quoSupplierIds.add(quotesupplierId);
			quoSupplierIdMap.put(materialrowid, quoSupplierIds);
		}
		return entryMap;
	}
	
	/**
	 * 商品整体报价获取报价数据
	 * @param soubid 竞价单id
	 * @return
	 */
	public List<DynamicObject> getQuoByAllData(Long soubid) {
		// An "in" filter with a single id, so only one bid bill's quotes are read.
		QFilter qFilter=new QFilter("id", "in", soubid);
		String selectors="quoentry.materialrowid materialrowid,"+
				"taxtype,quoentry.id,quoentry.quotetaxprice quotetaxprice,quoentry.quoteprice quoteprice,"
				+ "quoentry.quotedate quodate,quoentry.quotesupplier quotesupplier,quoentry.quoteamount quoteamount,"
				+ "quoentry.ipaddress ipaddress,quotationtrend,"
				+ "quoentry.passtaxamount passtaxamount,quoentry.passtuntaxamount passtuntaxamount";
		// No order is requested, so the de-duplication keeps the first row the query returns for
		// each supplier and material row.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray());
		Map<String,List<DynamicObject>> entryMap=new HashMap<>();
		String quotationtrend="1";
		if(souBidbills.size()>0) {
			quotationtrend=souBidbills.get(0).getString("quotationtrend");
		}
		//循环取最新的数据
		Map<String,List<Long>> quoSupplierIdMap=new HashMap<>();
		// entryMap is never filled in this method, so the lookup below always misses. rows stays
		// one list that gathers the kept row of every supplier across all material rows, and the
		// whole list is returned.
		List<DynamicObject> rows = new ArrayList<>(16);
		for(DynamicObject souBidbill:souBidbills) {
			String materialrowid = souBidbill.getString("materialrowid");
			long quotesupplierId = souBidbill.getLong("quotesupplier");
			if (null != entryMap.get(materialrowid)) {
				rows = entryMap.get(materialrowid);
			}
			List<Long> quoSupplierIds = new ArrayList<>(16);
			if(null!=quoSupplierIdMap.get(materialrowid)){
				quoSupplierIds=quoSupplierIdMap.get(materialrowid);
			}
			if(quoSupplierIds.contains(quotesupplierId)){
				continue;
			}
			rows.add(souBidbill);
			String taxtype=souBidbill.getString("taxtype");
			// Ordering uses the pass amounts: passtuntaxamount when taxtype is "2", otherwise
			// passtaxamount.
			String sortField="passtaxamount";
			if("2".equals(taxtype)) {
				sortField="passtuntaxamount";
			}
			setSortRows(rows,quotationtrend,sortField);
			quoSupplierIds.add(quotesupplierId);
			quoSupplierIdMap.put(materialrowid, quoSupplierIds);
		}
		return rows;
	}
	
	/**
	 * 按照排序选项排序
	 * @param rows
	 * @param quotationtrend
	 * @param sortfield
	 */	
	private void setSortRows(List<DynamicObject> rows,String quotationtrend,String sortfield) {
		//1：按时间排序；2：按价格从低到高；3价格从高到低
		if("1".equals(quotationtrend)) {
			//按时间
			rows.sort((obj1,obj2)->{
				  // In every branch a null key sorts after non-null keys, and two nulls compare
				  // equal.
				  Date date1=obj1.getDate("quodate");
				  Date date2=obj2.getDate("quodate");
				  if(date1==null&&date2==null) {
					  return 0;
				  }
				  if(date1==null) {
					  return 1;
				  }
				  if(date2==null) {
					  return -1;
				  }
				  // The arguments are reversed, so the newest quote date comes first.
				  return date2.compareTo(date1);
			});
			
		}else if("2".equals(quotationtrend)) {
			//按价格从低到高
			rows.sort((obj1,obj2)->{
				  BigDecimal amount1=obj1.getBigDecimal(sortfield);
				  BigDecimal amount2=obj2.getBigDecimal(sortfield);
				  if(amount1==null&&amount2==null) {
					  return 0;
				  }
				  if(amount1==null) {
					  return 1;
				  }
				  if(amount2==null) {
					  return -1;
				  }
				  // Ascending order: for amounts 30, 10 and 20 the list becomes 10, 20, 30.
				  return amount1.compareTo(amount2);
			});
		}else{
			//按价格从高到低
			rows.sort((obj1,obj2)->{
				  BigDecimal amount1=obj1.getBigDecimal(sortfield);
				  BigDecimal amount2=obj2.getBigDecimal(sortfield);
				  if(amount1==null&&amount2==null) {
					  return 0;
				  }
				  if(amount1==null) {
					  return 1;
				  }
				  if(amount2==null) {
					  return -1;
				  }
				  // The arguments are reversed, so 30, 10 and 20 become 30, 20, 30's neighbours in
				  // descending order: 30, 20, 10.
				  return amount2.compareTo(amount1);
			});
		}
	}

	/**
	 * 获取最近交易价格
	 * @param materialId 物料
	 * @param months 最近几个月
	 * @param comparescope 比较范围
	 * @param queryNum 查询条数
	 * @return
	 */
	public DynamicObjectCollection getBidBillData(long materialId,int months,String comparescope,int queryNum) {
		// The window starts months before the current service time and is applied to billdate.
		Date now=TimeServiceHelper.now();
         Date date=DateUtil.addMonth(now, -months);
		QFilter qFilter=new QFilter("materialentry.material.id", "=", materialId);
		// Only comparescope "A" narrows the bills to the orgs returned by OrgUtil for sou_bidbill;
		// any other value leaves the org unfiltered.
		if("A".equals(comparescope)) {
			qFilter.and("org.id", "in", OrgUtil.getAllPurViewPermissionOrgs("sou_bidbill"));
		}
		qFilter.and(new QFilter("billdate",">=",date));
		// The two status conditions are ORed together before being ANDed with the rest, so a bill
		// with either status passes.
		QFilter bidstatusQf = new QFilter("bidstatus", "=", "E");
        bidstatusQf.or(new QFilter("bidstatus", "=", "F"));
        qFilter.and(bidstatusQf);
		String selectors="billno,materialentry.material material,materialentry.winprice winprice," 
				+ "materialentry.wintaxprice wintaxprice,materialentry.winsupplier winsupplier," 
				+ "materialentry.unit unit,billdate,materialentry.qty qty," +
				"curr,materialentry.taxrate taxrate," + 
				"materialentry.taxrateid taxrateid," + 
				"materialentry.winamount winamount";
		// Ordered by id descending and capped at queryNum rows; a row appears per matching
		// material line.
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray(),"id desc",queryNum);
		return souBidbills;
	}
	
	/**
	 * 获取采购订单数据
	 * @param materialId 物料
	 * @param months 几个月内
	 * @param comparescope 比较范围
	 * @param queryNum 查询条数
	 * @return
	 */
	public DynamicObjectCollection getPurOrderData(long materialId,int months,String comparescope,int queryNum) {
		Date now=TimeServiceHelper.now();
        Date date=DateUtil.addMonth(now, -months);
        // Same window and scope logic as the bid query, against pur_order and with no status
        // filter.
        QFilter qFilter=new QFilter("materialentry.material.id", "=", materialId);
        qFilter.and(new QFilter("billdate",">=",date));
        if("A".equals(comparescope)) {
			qFilter.and("org.id", "in", OrgUtil.getAllPurViewPermissionOrgs("pur_order"));
		}
		String selectors="billno,supplier,billdate,materialentry.taxamount taxamount,"+
					"materialentry.material.id material,materialentry.unit.id unit,materialentry.qty qty,"+
					"materialentry.price price,materialentry.taxprice taxprice,"+
					"materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,curr";
		// Ordered by id descending and capped at queryNum rows.
		DynamicObjectCollection purOrders=QueryServiceHelper.query("pur_order",selectors,qFilter.toArray(),"id desc",queryNum);
		return purOrders;
	}

	/**
	 * 获取竞价单报价供应商数据
	 * @param soubid 竞价单id
	 * @return
	 */
	public Set<Long> getQuoSupplierData(long soubid) {
		QFilter qFilter = new QFilter("id", "=", soubid);
		String selectors="supquoentry.entrysupplier entrysupplier";
		DynamicObjectCollection souBidbills=QueryServiceHelper.query("sou_bidbill",selectors,qFilter.toArray());
		// A set is used, so a supplier listed on several supplier-entry rows appears once.
		Set<Long> supplierIds=new HashSet<>(16);
		for(DynamicObject row:souBidbills) {
			supplierIds.add(row.getLong("entrysupplier"));
		}
		return supplierIds;
	}
	/**
	 * 查询出竞价单信息
	 * @param soubid
	 * @return
	 */
	public DynamicObject getSouBidBillInfo(long soubid) {
		String selects = "id,billno,name,bidstatus,billstatus,curr,bidamount,bidprofit,sumtaxamount,decidedate,"
				+ "entryentity.material,entryentity.entryid,entryentity.qty,entryentity.price,entryentity.taxprice,entryentity.unit,"
				+ "entryentity.winsupplier,entryentity.winprice,entryentity.wintaxprice,entryentity.winamount,entryentity.winoption,"
				+ "entryentity2.quotematerial,"
				+ "entryentity2.quotesupplier," 
				+ "entryentity2.quotedate," 
				+"entryentity2.materialrowid,"
				+ "entryentity2.quoteprice," 
				+ "entryentity2.quotetaxprice,"
				+ "entryentity2.quoteamount," 
				+ "entryentity1.supamount,"
				+ "entryentity1.entrysupplier,"
				+ "entryentity.materialnametext,quotationtrend";
		// Loads one confirmation object holding only the listed header and entry fields; this
		// returns the loaded entity as is.
		DynamicObject dataEntity = BusinessDataServiceHelper
				.loadSingle("sou_bidbillcfm", selects, new QFilter[] {
						new QFilter("id", "=", soubid) });
		return dataEntity;
	}
	
	/**
	 * 下推生产竞标定标单
	 * @param bidbillid
	 * @return
	 */
	public List<Object> createBidBill(Object bidbillid,DynamicObject curInfo) {
		String srcEntityKey="sou_bidbill";
		String targetEntityKey="sou_bidaward";
		// Builds a conversion push from sou_bidbill to sou_bidaward for a single selected bill,
		// with the conversion report turned off.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityKey);
		pushArgs.setTargetEntityNumber(targetEntityKey);
		pushArgs.setBuildConvReport(false);
		List<ListSelectedRow> selectedRowList=new ArrayList<>(16);
		ListSelectedRow row=new ListSelectedRow();
		row.setPrimaryKeyValue(bidbillid);
		selectedRowList.add(row);
		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result=ConvertServiceHelper.push(pushArgs);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
		if (result.isSuccess()) {
			// Only one source row is pushed, so only the first target object is taken and filled
			// in.
			List<DynamicObject> targetData = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,mainType);
			DynamicObject bidInfo=targetData.get(0);
			List<Object> objects=setBidInfoAndOpenForm(bidInfo,curInfo,bidbillid);
			return objects;
		}else {
			// A failed push raises a business exception whose arguments carry the conversion
			// result message.
			throw new KDBizException(new ErrorCode("push error",ResManager.loadKDString("下推发生了错误，请联系管理员。", "BOTPUtil_0", "scm-common", new Object[0])), 
					new Object[] { result.getMessage() });
		}
	}
	
	/**
	 * 维护竞标定标信息并保存
	 * @param bidInfo 定标单
	 * @param curInfo 竞价确认数据
	 * @return
	 */
	public List<Object> setBidInfoAndOpenForm(DynamicObject bidInfo, DynamicObject curInfo,Object bidbillid) {
		// The award must be filled before it is saved. The options are passed as string variables
		// "false", "true" and "true".
		setBidInfo(bidInfo,curInfo,bidbillid);
		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", String.valueOf(false));
		option.setVariableValue("ishasright", String.valueOf(true));
		option.setVariableValue("ignoreValidation", String.valueOf(true));
		OperationResult saveResult = OperationServiceHelper.executeOperate("save", "sou_bidaward", new DynamicObject[] { bidInfo }, option);
		// On failure the detailed errors are logged and then thrown, so the caller gets no ids.
		if (!saveResult.isSuccess()) {
			log.error("@@@sou_bidaward:保存异常，异常原因" + ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
			throw new KDBizException("save error"+ ExceptionUtil.getErrorInfoDetails(saveResult.getAllErrorOrValidateInfo()));
		}
		 // These are the primary keys of the saved award bill, returned to the caller as the
		 // result of createBidBill.
		 List<Object> successPkIds=saveResult.getSuccessPkIds();
		return successPkIds;
	}

	/**
	 * 维护竞标定标数据
	 * @param bidInfo
	 * @param dataEntity
	 */
	private void setBidInfo(DynamicObject bidInfo, DynamicObject dataEntity,Object bidbillid) {
		// The pushed quoentry lines are cleared so that the award holds only the winner lines
		// built below.
		DynamicObjectCollection entryentity = bidInfo.getDynamicObjectCollection("quoentry");
		Object quotemode=dataEntity.get("allquotemode");
		DynamicObjectCollection mainentry = dataEntity.getDynamicObjectCollection(ENTITY);
		entryentity.clear();
		//先查询竞价单的信息
		DynamicObject souBidBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(String.valueOf(bidbillid)), "sou_bidbill");
		DynamicObjectCollection souBidBillEntry=souBidBill.getDynamicObjectCollection("materialentry");
		// Bid entries are indexed by id so confirmation rows can find their source line through
		// srcentryid.
		Map<Long,DynamicObject> souBidBillEntryMap=new HashMap<>(16);
		for(DynamicObject row:souBidBillEntry) {
			souBidBillEntryMap.put(row.getLong("id"),row);
		}
		// The copyable property list comes from the first bid entry, so the bid bill must have at
		// least one material entry or this line fails.
		List<String> souBidBillAllProperties = DynamicObjectUtil.getDynamicAllProperties(souBidBillEntry.get(0));
		if(QUOTEMODE_ALL.equals(quotemode)) {
			//整体报价
			DynamicObjectCollection allEntrys = dataEntity.getDynamicObjectCollection(ENTITY_ALL);
			//先把中标的插入
			for (DynamicObject row : mainentry) {
				// Winners are counted again for every material row, then counted down. With 3 rows
				// marked "A" the count goes 3, 2, 1, so the third winner gets isLastRow and
				// absorbs the rounding remainder.
				int bidEntryCount=0;
				for(DynamicObject allRow:allEntrys) {
					if("A".equals(allRow.getString("allquoresult"))) {
						bidEntryCount++;
					}
				}
				for (DynamicObject allRow : allEntrys) {
					if("A".equals(allRow.getString("allquoresult"))) {
						boolean isLastRow=false;
						//剩余中标数量为1表示是最后一行
						if(bidEntryCount==1) {
							isLastRow=true;
						}
						DynamicObject bidEntryInfo = entryentity.addNew();
						List<String> bidEntryInfoAllProperties = DynamicObjectUtil.getDynamicAllProperties(bidEntryInfo);
						// Each winner line for this material row copies the bid-bill entry matched
						// by the row's srcentryid.
						DynamicObject souBidBillRow=souBidBillEntryMap.get(row.getLong("srcentryid"));
						buildBidInfo(bidEntryInfo,allRow,souBidBillRow,souBidBillAllProperties,
								bidEntryInfoAllProperties,quotemode,dataEntity,isLastRow);
						bidEntryCount--;
					}
				}
				
			}
			//以及报价供应商分录
			DynamicObjectCollection quosumentry=bidInfo.getDynamicObjectCollection("quosumentry");
			quosumentry.clear();
			int quoSupplierCount=0;
			//循环报价循环
			for (DynamicObject allRow : allEntrys) {
				DynamicObject dynamicObject=quosumentry.addNew();
				if("A".equals(allRow.getString("allquoresult"))) {
					dynamicObject.set("isbid", true);
					quoSupplierCount++;
				}else {
					dynamicObject.set("isbid", false);
				}
				dynamicObject.set("supplier", allRow.getLong("allsupplier.id"));
				dynamicObject.set("bidrate", allRow.getBigDecimal("allbidrate"));
				dynamicObject.set("bidtaxamount", allRow.getBigDecimal("allbidtaxamout"));
				dynamicObject.set("bidamount", allRow.getBigDecimal("allbidamount"));
				dynamicObject.set("bidtax", allRow.getBigDecimal("allbidtaxamout").subtract(allRow.getBigDecimal("allbidamount")));
				dynamicObject.set("quotaxamount", allRow.getBigDecimal("allquotaxamount"));
				dynamicObject.set("quoamount", allRow.getBigDecimal("allquoamount"));
				dynamicObject.set("quotax", allRow.getBigDecimal("allquotaxamount").subtract(allRow.getBigDecimal("allquoamount")));
				dynamicObject.set("bidnote", allRow.getString("allbidcomment"));
			}
			// quosuppliers counts only the rows marked "A", not all quoting suppliers.
			bidInfo.set("quosuppliers", quoSupplierCount);
		}else {
			//按分录报价
			buildBidByEntryQuote(bidInfo,souBidBillAllProperties,souBidBillEntryMap,dataEntity);
		}
	}

	/**
	 * 按分录维护定标数据
	 * @param bidInfo
	 * @param souBidBillAllProperties
	 * @param souBidBillEntryMap
	 * @param dataEntity
	 */
	private void buildBidByEntryQuote(DynamicObject bidInfo, List<String> souBidBillAllProperties,
			Map<Long, DynamicObject> souBidBillEntryMap, DynamicObject dataEntity) {
		// Same clearing as setBidInfo, so calling this directly also starts from an empty
		// quoentry.
		DynamicObjectCollection entryentity = bidInfo.getDynamicObjectCollection("quoentry");
		Object quotemode=dataEntity.get("allquotemode");
		DynamicObjectCollection mainentry = dataEntity.getDynamicObjectCollection(ENTITY);
		entryentity.clear();
		//计算每个人的总金额和中标供应商
		Map<Long, Map<String, BigDecimal>> supplierQuoAmountMap=new HashMap<>(16);
		for(DynamicObject row:mainentry) {
			DynamicObjectCollection subRows = row.getDynamicObjectCollection(SUBENTITY);
			for(DynamicObject subRow:subRows) {
				long supplierId=subRow.getLong("supplier.id");
				//如果是中标，就把信息插入到记录里，如果不是就不处理
				if("A".equals(subRow.getString("bidresult"))) {
					DynamicObject bidEntryInfo = entryentity.addNew();
					List<String> bidEntryInfoAllProperties = DynamicObjectUtil.getDynamicAllProperties(bidEntryInfo);
					DynamicObject souBidBillRow=souBidBillEntryMap.get(row.getLong("srcentryid"));
					buildBidInfo(bidEntryInfo,subRow,souBidBillRow,souBidBillAllProperties,
										bidEntryInfoAllProperties,quotemode,dataEntity,false);
					//然后记录他的总金额,先获取原始的数据
					BigDecimal sumQuoAmount=BigDecimal.ZERO;
					BigDecimal sumQuoTaxAmount=BigDecimal.ZERO;
					BigDecimal sumBidTaxAmount=BigDecimal.ZERO;
					BigDecimal sumBidAmount=BigDecimal.ZERO;
					Map<String, BigDecimal> amountMap=new HashMap<>(16);
					if(null!=supplierQuoAmountMap.get(supplierId)) {
						Map<String, BigDecimal> quoAmountMap=supplierQuoAmountMap.get(supplierId);
						sumQuoAmount=quoAmountMap.get("quoAmount");
						sumQuoTaxAmount=quoAmountMap.get("quoTaxAmount");
						sumBidTaxAmount=quoAmountMap.get("bidtaxamount");
						sumBidAmount = quoAmountMap.get("bidamount");
					}
					// Quoted amounts are rebuilt as price times bidqty, while bid amounts are
					// summed as stored. For example, quoprice 10 with bidqty 5 adds 50.
					sumQuoAmount=sumQuoAmount.add(subRow.getBigDecimal("quoprice").multiply(subRow.getBigDecimal("bidqty")));
					sumQuoTaxAmount=sumQuoTaxAmount.add(subRow.getBigDecimal("quotaxprice").multiply(subRow.getBigDecimal("bidqty")));
					sumBidTaxAmount=sumBidTaxAmount.add(subRow.getBigDecimal("bidtaxamount"));
					sumBidAmount = sumBidAmount.add(subRow.getBigDecimal("bidamount"));
					amountMap.put("quoAmount",sumQuoAmount);
					amountMap.put("quoTaxAmount",sumQuoTaxAmount);
					amountMap.put("bidtaxamount", sumBidTaxAmount);
					amountMap.put("bidamount", sumBidAmount);
					supplierQuoAmountMap.put(supplierId, amountMap);
				}else {
					// Null is stored only when the key is absent, so a supplier's earlier totals
					// are never wiped. A later win replaces the null because totals then restart
					// from zero.
					if(null==supplierQuoAmountMap.get(supplierId)) {
						supplierQuoAmountMap.put(supplierId, null);
					}
				}
			}
		}
		DynamicObjectCollection quosumentry=bidInfo.getDynamicObjectCollection("quosumentry");
		quosumentry.clear();
		//然后把供应商中标维护到报价供应商分录中
		int quoSupplierCount=0;
		// One summary line is made per distinct supplier, in HashMap order. Suppliers without a
		// win get zero amounts.
		for(Map.Entry<Long, Map<String, BigDecimal>> entry : supplierQuoAmountMap.entrySet()) {
			Map<String, BigDecimal> quoAmountMap=entry.getValue();
			DynamicObject dynamicObject=quosumentry.addNew();
			dynamicObject.set("supplier", entry.getKey());
			BigDecimal quoAmount=BigDecimal.ZERO;
			BigDecimal quoTaxAmount=BigDecimal.ZERO;
			BigDecimal bidtaxamount=BigDecimal.ZERO;
			BigDecimal bidamount=BigDecimal.ZERO;
			// Only suppliers with totals count toward quosuppliers and are flagged isbid.
			if(null!=quoAmountMap) {
				quoSupplierCount++;
				dynamicObject.set("isbid", true);
				quoAmount=quoAmountMap.get("quoAmount");
				quoTaxAmount=quoAmountMap.get("quoTaxAmount");
				bidtaxamount=quoAmountMap.get("bidtaxamount");
				bidamount=quoAmountMap.get("bidamount");
			}else {
				dynamicObject.set("isbid", false);
			}
			dynamicObject.set("bidtaxamount", bidtaxamount);
			dynamicObject.set("bidamount", bidamount);
			dynamicObject.set("bidtax", bidtaxamount.subtract(bidamount));
			dynamicObject.set("quotaxamount", quoTaxAmount);
			dynamicObject.set("quoamount", quoAmount);
			dynamicObject.set("quotax", quoTaxAmount.subtract(quoAmount));
		}
		bidInfo.set("quosuppliers", quoSupplierCount);
	}

	/**
	 * 维护数据内容
	 * @param bidEntryInfo 定标单行数据
	 * @param subRow 供应商分录数据
	 * @param row 物料分录数据
	 * @param souBidBillAllProperties 
	 * @param bidEntryInfoAllProperties
	 * @param quotemode 报价模式
	 * @param dataEntity 竞价单数据
	 * @param isLastRow 是否是最后一行，如果是最后一行重新计算分摊的数量
	 */
	private void buildBidInfo(DynamicObject bidEntryInfo, DynamicObject subRow, DynamicObject row,
			List<String> souBidBillAllProperties, List<String> bidEntryInfoAllProperties,
			Object quotemode, DynamicObject dataEntity,boolean isLastRow) {
		// Copies every property whose name exists on both the bid-bill entry and the award line,
		// so shared fields match the source. Winner-specific fields are set after this copy.
		for(String srcProperty:souBidBillAllProperties) {
			if(bidEntryInfoAllProperties.contains(srcProperty)) {
				//先对应赋值
				bidEntryInfo.set(srcProperty,row.get(srcProperty));
			}
		}
		// With no supplier row only the copied source fields are kept.
		if(null==subRow) {
			return;
		}
		if(QUOTEMODE_ALL.equals(quotemode)){
			//整体报价
			bidEntryInfo.set("winsupplier_id",subRow.getLong("allsupplier.id"));
			//中标数量 = 物料行数量 * 中标比例
			// 获取单位 获取精度
			DynamicObject unit = row.getDynamicObject("unit");
			// Quantity precision comes from the entry's unit and falls back to 6 when the unit is
			// empty.
			int scale = 6;
			if(null!=unit) { scale = unit.getInt("precision"); }
			BigDecimal qty=BigDecimal.ZERO;
			//如果是最后一行，原数量减去计算过的数量
			if(isLastRow) {
				 BigDecimal oneHundred=new BigDecimal("100");
				 qty=row.getBigDecimal("qty").subtract(row.getBigDecimal("qty").multiply(oneHundred.subtract(subRow.getBigDecimal("allbidrate"))).divide(oneHundred,scale,BigDecimal.ROUND_HALF_UP));
			}else {
				qty = row.getBigDecimal("qty").multiply(subRow.getBigDecimal("allbidrate")).divide(new BigDecimal("100"),scale,BigDecimal.ROUND_HALF_UP);
			}
			bidEntryInfo.set("winqty",qty);
			long materialId=row.getLong("material.id");
			long baseId=row.getLong("basicunit.id");
			long srcUnitId = row.getLong("unit.id");
			bidEntryInfo.set("materiel_id",materialId);
			// Converts the won quantity from the entry's unit to the material's base unit through
			// getDesmuCount.
			BigDecimal winbaseqty = BaseDataServiceHelper.getDesmuCount(materialId,srcUnitId,qty,baseId);
			bidEntryInfo.set("winbaseqty",winbaseqty);
			// Both prices are derived from the supplier's whole-bill totals: first the taxed pair
			// of fields, then the untaxed pair.
			BigDecimal wintaxprice=getPriceByAllQuote(subRow,row,"basequotaxprice","allbidtaxamout",dataEntity,isLastRow);
			BigDecimal winPrice=getPriceByAllQuote(subRow,row,"basequoprice","allbidamount",dataEntity,isLastRow);
			bidEntryInfo.set("winprice",winPrice);
			bidEntryInfo.set("wintaxprice",wintaxprice);
			// Line amounts are the spread prices times this line's quantity, so a supplier's lines
			// add up to its allotted share of the whole-bill totals.
			bidEntryInfo.set("wintaxamount",wintaxprice.multiply(qty));	
			bidEntryInfo.set("winamount",winPrice.multiply(qty));
			// winrax is the taxed line amount minus the untaxed line amount.
			bidEntryInfo.set("winrax", wintaxprice.multiply(qty).subtract(winPrice.multiply(qty)));
		}else {
			// Per-entry mode takes quantity, prices, amounts and comment directly from the
			// supplier's winning row, with no re-spreading.
			bidEntryInfo.set("winsupplier_id",subRow.getLong("supplier.id"));
			bidEntryInfo.set("winqty",subRow.getBigDecimal("bidqty"));
			long materialId=row.getLong("material.id");
			long baseId=row.getLong("basicunit.id");
			long srcUnitId = row.getLong("unit.id");
			bidEntryInfo.set("materiel_id",materialId);
			// In per-row mode the base quantity is converted from the supplier's bidqty, the same
			// quantity as winqty.
			BigDecimal winbaseqty = BaseDataServiceHelper.getDesmuCount(materialId,srcUnitId,subRow.getBigDecimal("bidqty"),baseId);
			bidEntryInfo.set("winbaseqty",winbaseqty);
			bidEntryInfo.set("winprice",subRow.getBigDecimal("quoprice"));	
			bidEntryInfo.set("wintaxprice",subRow.getBigDecimal("quotaxprice"));
			bidEntryInfo.set("wintaxamount",subRow.getBigDecimal("bidtaxamount"));
			bidEntryInfo.set("winamount",subRow.getBigDecimal("bidamount"));
			bidEntryInfo.set("winrax", subRow.getBigDecimal("bidtaxamount").subtract(subRow.getBigDecimal("bidamount")));
			bidEntryInfo.set("winoption",subRow.getString("bidcomment"));
		}
	}
	
	/**
	 * 按整单报价计算定标单的价格
	 * @param subRow 报价供应商分录行
	 * @param currRow 当前的行
	 * @param basePriceField 基本数量单价字段（含税或不含税）
	 * @param allAmountField 整单报价总价字段（含税或不含税）
	 * @param dataEntity 竞价单
	 * @param isLastRow 是否是最后一行
	 * @return
	 */
	private BigDecimal getPriceByAllQuote(DynamicObject subRow, DynamicObject currRow, String basePriceField,
			String allAmountField, DynamicObject dataEntity,boolean isLastRow) {
		// The caller passes the taxed pair of fields and the untaxed pair in turn.
		DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection(ENTITY);
		BigDecimal sumAmount=BigDecimal.ZERO;
		BigDecimal curAmount=BigDecimal.ZERO;
		BigDecimal qty=BigDecimal.ZERO;
		BigDecimal curQty=BigDecimal.ZERO;
		DynamicObject unit = currRow.getDynamicObject("unit");
		int unitscale = 6;
		if(null!=unit) { unitscale = unit.getInt("precision"); }
		for(DynamicObject row:entryentity) {
			//如果是最后一行，原数量减去计算过的数量
			if(isLastRow) {
				BigDecimal oneHundred=new BigDecimal("100");
				qty=row.getBigDecimal("qty").subtract(row.getBigDecimal("qty").multiply(oneHundred.subtract(subRow.getBigDecimal("allbidrate"))).divide(oneHundred,unitscale,BigDecimal.ROUND_HALF_UP));
			}else {
				qty=row.getBigDecimal("qty").multiply(subRow.getBigDecimal("allbidrate")).divide(new BigDecimal("100"), unitscale, BigDecimal.ROUND_HALF_UP);
			}
			sumAmount=sumAmount.add(qty.multiply(row.getBigDecimal(basePriceField)));
			// Only the row whose srcentryid equals the current bid entry id sets curAmount and
			// curQty.
			if(row.getLong("srcentryid")==currRow.getLong("id")) {
				curAmount=qty.multiply(row.getBigDecimal(basePriceField));
				curQty=qty;
			}
		}
		// 获取币种 获取精度
		int scale = 6 ;
		// Price precision comes from the bill's cur field and falls back to 6.
		DynamicObject cur = dataEntity.getDynamicObject("cur");
		if(null!=cur) { scale = cur.getInt("priceprecision"); }
		// The supplier's share of the whole-bill total is computed with no rounding scale; for
		// example, a total of 1000 at rate 50 gives 500.
		BigDecimal bidAmount = subRow.getBigDecimal(allAmountField).multiply(subRow.getBigDecimal("allbidrate")).divide(new BigDecimal("100"));
		// Worked example: rows with qty 10 at base price 5 and qty 20 at base price 10, rate 50.
		// This gives allotted quantities 5 and 10 and a sumAmount of 125. For the first row,
		// curAmount is 25 and allAmount is 625, so the price is 25×500/625 = 20. The line amount
		// 20×5 = 100 and the second row's 400 add up to 500.
		BigDecimal allAmount=sumAmount.multiply(curQty);
		// The price is this row's value at base quote price, times the supplier's allotted amount,
		// divided by allAmount (the whole bill's value times this row's allotted quantity), rounded to
		// the currency price precision (default 6 when "cur" is empty). A zero allAmount makes this
		// divide throw.
		BigDecimal price=curAmount.multiply(bidAmount).divide(allAmount, scale, BigDecimal.ROUND_HALF_UP);
		return price;
	}
}
