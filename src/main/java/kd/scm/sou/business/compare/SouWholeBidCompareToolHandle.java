/*
 * Drives a configurable bid-comparison table. It merges the context and configuration filters,
 * builds the select list from the configured field maps, and restricts that list to physical
 * fields of the entity. Combo codes are turned into display names using sou_bidbillcfm metadata,
 * and numeric scale can come from a per-row precision field. setRowData builds one block of table
 * rows per row group and highlights the best quote cells. In quote mode "2" the best cell comes
 * from the quo_bidbill quote entries, otherwise from ranking 1. setSumData adds sums only when the
 * isWholeBid param, set by the subclass's getData, is true.
 */
package kd.scm.sou.business.compare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.tableconfig.PbdTableConfigHandle;
import kd.scm.common.tableconfig.TableConfigModel;
import kd.scm.common.tableconfig.TableContext;
import kd.scm.common.tableconfig.TableDataModel;
import kd.scm.common.tableconfig.model.TableCellConfigModel;
import kd.scm.common.tableconfig.model.TableColumnModel;
import kd.scm.common.tableconfig.model.TableFieldProModel;
import kd.scm.common.tableconfig.model.TableGroupModel;
import kd.scm.common.tableconfig.model.TableRowMergeModel;
import kd.scm.common.tableconfig.model.TableRowModel;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.soucore.helper.BidInfoHelper;

public class SouWholeBidCompareToolHandle extends PbdTableConfigHandle {

	public DynamicObject[] getData(TableContext context) {
		QFilter filter = getFilter(context);
		int maxSize = getMaxSize(context.getConfigModel());
		String orderBy = StringUtils.isNotBlank(context.getConfigModel().getOrderBy()) ? context.getConfigModel().getOrderBy()
				: "entryentity1.ranking asc";
		Set<String> selectFields = getSelectFieldSet(context);
		String[] fields = selectFields.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList())
				.toArray(new String[] {});

		DynamicObjectCollection query = QueryServiceHelper.query(context.getEntityKey(), StringUtils.join(fields, ","),
				filter.toArray(), orderBy, maxSize);
		// A null query result is passed on as null, not as an empty array.
		return query == null ? null : query.toArray(new DynamicObject[] {});
	}

	public QFilter getFilter(TableContext context) {

		QFilter filter = context.getDataFilter();

		// The configuration filter is combined with the context filter by and. When only one of
		// them exists, that one is used. When neither exists, an error is thrown instead of
		// running an unfiltered query.
		QFilter configFilter = context.getConfigModel().getFilter();
		if (null != configFilter) {
			if (null != filter) {
				filter.and(configFilter);
			} else {
				filter = configFilter;
			}
		}

		if (null == filter) {
			throw new KDBizException(ResManager.loadKDString("过滤条件为空，请联系管理员。", "SouCompareToolHandle_0", "scm-sou-formplugin", new Object[]{}));
		}

		return filter;

	}

	/**
	 * Returns an empty set when the context or its configuration is null. Otherwise it returns
	 * only fields found in the entity's physical property tree, plus "id" and any field ending in
	 * ".id". A configured field that does not exist is silently dropped.
	 */
	public Set<String> getSelectFieldSet(TableContext context) {
		Set<String> selectFields = new HashSet<String>(16);
		if (context != null) {
			TableConfigModel configModel = context.getConfigModel();
			if (configModel != null) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(context.getEntityKey());
				PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
				propTreeBuildOption.setIncludeBDPropPK(true);
				propTreeBuildOption.setIncludeChildEntity(false);
				// With the entry key as prefix, tree ids take the form "entryentity.qty", which
				// matches how configured fields are named.
				propTreeBuildOption.setIncludeEntryEntityAsKeyPrefix(true);
				propTreeBuildOption.setOnlyPhysicsField(true);
				TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, propTreeBuildOption);
				Set<String> propertys = new HashSet<>();
				addPropertys(propertys, treeNode);

				TableGroupModel rowGroup = configModel.getRowGroup();
				TableGroupModel columnGroup = configModel.getColumnGroup();
				addSelectFields(selectFields, configModel.getMergeFieldMap());//聚合行
				addSelectFields(selectFields, configModel.getMergeSelectFieldMap());
				addSelectFields(selectFields, configModel.getSplitFieldMap());//分组行
				addSelectFields(selectFields, configModel.getSplitSelectFieldMap());
				addSelectFields(selectFields, configModel.getSumFieldMap());//合计行
				addSelectFields(selectFields, configModel.getSumSelectFieldMap());
				selectFields.add(rowGroup.getGroupName());
				selectFields.add(rowGroup.getGroupKey());
				selectFields.add(columnGroup.getGroupKey());
				selectFields.add(columnGroup.getGroupName());//列分组名称和key
				selectFields.add("quotemode");
				selectFields.add("totalquote");
				selectFields.add("entryentity.unit.precision");
				// 只保留实体中存在的物理字段及主键字段
				return Optional.ofNullable(selectFields).orElseGet(Collections::emptySet).stream()
						.filter(Objects::nonNull).filter(StringUtils::isNotBlank).filter(field -> {
							return propertys != null && propertys.contains(field) || field.equals("id") || field.endsWith(".id");
						}).collect(Collectors.toSet());
			}
		}
		return selectFields;
	}

	/**
	 * Walks the tree depth-first and adds every node id, including the root and inner nodes.
	 */
	private void addPropertys(Set<String> propertys, TreeNode treeNode) {
		if (treeNode == null) {
			return;
		}
		if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()) {
			for (TreeNode child : treeNode.getChildren()) {
				addPropertys(propertys, child);
			}
		}
		propertys.add(treeNode.getId());
	}

	private void addSelectFields(Set<String> selectFields, Map<String, TableFieldProModel> fieldMap) {
		if (fieldMap != null) {
			Set<Entry<String, TableFieldProModel>> entries = fieldMap.entrySet();
			for (Entry<String, TableFieldProModel> next : entries) {
				selectFields.add(next.getKey());
				TableFieldProModel value = next.getValue();
				// A format containing a dot is a field path that supplies the precision, for
				// example "entryentity.unit.precision". getScale reads it from each row, so it
				// must be selected too.
				if (value.getFormat() != null && value.getFormat().contains(".")) {
					selectFields.add(value.getFormat());
				}
			}
		}
	}

	@Override
	public Object getVal(TableFieldProModel columnModel, DynamicObject obj) {
		if (columnModel == null) {
			return null;
		}
		String column = columnModel.getField();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sou_bidbillcfm");
		// For the supentrystatus split column, only the codes "F" and "G" are shown; any other
		// status shows as empty.
		if ("entryentity1.supentrystatus".equals(column) && columnModel.isSplitField()) {
			String value = obj.getString(columnModel.getField());
			if (!("F".equals(value) || "G".equals(value))) {
				return "";
			}
		}
		if (column.contains(".")) {
			// Only the last path segment is looked up, so "entryentity1.supentrystatus" becomes
			// "supentrystatus" in the sou_bidbillcfm field list. A null cell value is looked up as
			// "null".
			String[] split = column.split("\\.");
			column = split[split.length - 1];
		}
		IDataEntityProperty iDataEntityProperty = mainEntityType.getAllFields().get(column);
		if (iDataEntityProperty instanceof ComboProp) {
			ComboProp comboPro = (ComboProp) iDataEntityProperty;
			Object value = obj.get(columnModel.getField());
			String comboName = comboPro.getItemByName(String.valueOf(value));
			if (StringUtils.isNotEmpty(comboName)) {
				return comboName;
			}
		}
		return super.getVal(columnModel, obj);
	}

	@Override
	public int getScale(TableFieldProModel columnModel, DynamicObject col) {
		String format = columnModel.getFormat();
		// Reads the scale from the row's field named by the format; other formats use the parent's
		// scale.
		if (StringUtils.isNotBlank(format) && format.contains(".")) {
			return col.getInt(format);
		}
		return super.getScale(columnModel, col);
	}

	public void setRowData(TableContext context,
			TableColumnModel mergeColumnModel,
			TableColumnModel splitColumnModel, Set<String> columnGoupKeySet,
			Map<String, DynamicObject> rowColumnUniqueGroupMap,
			Map<String, List<DynamicObject>> rowGroupObjMap) {
		TableConfigModel configModel = context.getConfigModel();
		TableDataModel dataModel = context.getDataModel();
		String quotemode = (String)context.getParams().get("quotemode");
		String quotationtrend = null;
		Long pkId = (Long) context.getParams().get("pkId");
		Map<Long, BigDecimal> newestPriceMap = new LinkedHashMap<>(16);//供应商最新报价map，key为供应商，value为报价金额
		Map<Long, Map<String, BigDecimal>> supplierDataMap = new LinkedHashMap<>(16);//物料+供应商+报价金额
		// 采购报价方式为“根据本次报价”的时候，需要获取询价数据
		if ("2".equals(quotemode)) {
			DynamicObject bidInfo = BusinessDataServiceHelper.loadSingle(pkId, "quo_bidbill");
			if (bidInfo != null) {
				DynamicObjectCollection quoteInfos = bidInfo.getDynamicObjectCollection("quoentry");
				quotationtrend =  bidInfo.getString("quotationtrend");
				//明细行由大到小排序
				SouBidHallUtil.sortByQuoteDate(quoteInfos, -1);
				if (!quoteInfos.isEmpty()) {
					for (DynamicObject quoteInfo : quoteInfos) {
						BidInfoHelper.dealRangeInfo(newestPriceMap, supplierDataMap,
								quoteInfo,
								bidInfo.getString("taxtype"));
					}
				}
			}
		}
		//每行分录对应的数据组
		List<List<TableColumnModel>> rowColumnProsForGetVal = getRowColumnPros(configModel, mergeColumnModel,
				splitColumnModel, columnGoupKeySet);

		List<TableRowMergeModel> rowMergeModelList = dataModel.getRowMeregeList();
		List<TableRowModel> rowData = dataModel.getRowDatas();

		// i is the 1-based row seq running across all groups, and rowIndex counts groups for the
		// merge models.
		int i = 1;
		int rowIndex = 0;
		int rowSize = 0;
		//最低报价的单元格背景色标亮
		List<String> minPriceColumnIdList;
		Map<String, BigDecimal> valueMap;
		List<Entry<String, BigDecimal>> supQuoAmtList;
		for (Map.Entry<String, List<DynamicObject>> rowGroupObjEntry : rowGroupObjMap.entrySet()) {
			TableRowMergeModel rowMergeModel = getRowMergeModel(mergeColumnModel, rowIndex,
					rowColumnProsForGetVal.size());
			rowMergeModelList.add(rowMergeModel);
			rowIndex++;
			minPriceColumnIdList = new ArrayList<>(5);
			// Each group produces one table row per entry in rowColumnProsForGetVal, all from the
			// same group objects.
			for (List<TableColumnModel> rowForGetVal : rowColumnProsForGetVal) {
				// 行
				TableRowModel row = new TableRowModel();
				row.setSeq(i);

				i++;
				Map<String, Object> rowMap = new HashMap<>();
				List<DynamicObject> rowlistCols = rowGroupObjEntry.getValue();
				for (TableColumnModel column : rowForGetVal) {
					if (column.isMerge()) {
						// Merge columns show values from the group's first object only.
						rowMap.put(column.getId(), getMergeColumnVal(column, rowlistCols.get(0)));
						continue;
					}
					if (column.isSplit()) {
						rowMap.put(column.getId(), column.getName());
						continue;
					}
					if (column.isGroup()) {

						// Group cells are found by row group key, "_", and column id. A missing
						// combination leaves the cell empty and never highlighted.
						DynamicObject col = rowColumnUniqueGroupMap
								.get(rowGroupObjEntry.getKey() + "_" + column.getId());
						if (col != null) {
							
							if ("2".equals(quotemode)) {
								//采购报价方式为“根据本次报价”的时候，背景色根据最新的报价金额、比例判定
								valueMap = supplierDataMap.get(Long.valueOf(col.getString("entryentity2.materialrowid")));
								if (valueMap != null) {
									//重新排序
									supQuoAmtList = new ArrayList<>(valueMap.entrySet());
									// After sorting by quotationtrend, the first entry is the best
									// quote. Its key is compared with the column id, so
									// highlighting works only when supplierDataMap's inner keys
									// match the column ids.
									BidInfoHelper.sortSupplierQuoteRangeInfo(supQuoAmtList, quotationtrend);
									//第一个数据就是背景标亮的
									Entry<String, BigDecimal> firstEntry = supQuoAmtList.get(0);
									String key = firstEntry.getKey();
									if (column.getId().equals(key)) {
										minPriceColumnIdList.add(column.getId());
			                        }
								}
							}else {
								int ranking = col.getInt("entryentity1.ranking");
								if(ranking == 1){
									minPriceColumnIdList.add(column.getId());
								}
							}
							rowMap.put(column.getId(), getGroupVal(column, col));
						}
					}

				}
				row.setRow(rowMap);
				rowData.add(row);
			}

			// 获取第一个行重复单元格的行数
			if (rowSize == 0) {
				rowSize = rowData.size();
			}
			// 单元格样式获取列ID和行下标
			int count = 0;
			// i is the next seq, so i - 2 is the 0-based index of the group's last row. The loop
			// walks back rowSize rows, adding a highlight for each best column on each row. For
			// example, with 3 rows per group, the second group has seqs 4 to 6 and i = 7, so
			// indices 5, 4 and 3 are marked.
			int seq = i - 2;
			while (count < rowSize) {
				for (String minPriceColumnId : minPriceColumnIdList) {
					TableCellConfigModel cellConfigModel = new TableCellConfigModel();
					cellConfigModel.setColumnKey(minPriceColumnId);
					cellConfigModel.setRowIndex(seq);
					dataModel.getCellConfigList().add(cellConfigModel);
				}
				count++;
				seq--;
			}
		}
	}

	@Override
	public void setSumData(TableContext context,
			TableColumnModel mergeColumnModel,
			TableColumnModel splitColumnModel, Set<String> columnGoupKeySet,
			Map<String, List<DynamicObject>> columnGroupObjMap) {
		Object isWholeBid = context.getParams().get("isWholeBid");
		// Sums are added only for a Boolean true. A null or missing flag means no sum rows.
		if(isWholeBid instanceof Boolean && (Boolean) isWholeBid){
			super.setSumData(context, mergeColumnModel, splitColumnModel, columnGoupKeySet, columnGroupObjMap);
		}
	}
}
