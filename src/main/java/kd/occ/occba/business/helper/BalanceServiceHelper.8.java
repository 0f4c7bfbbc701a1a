package kd.occ.occba.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.OLog;

public class BalanceServiceHelper {

	private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

	/**
	 * 根据余额更新规则的字段配置获取单据查询字段
	 */
	private static String getBillData(DynamicObject balUpdateRule, String operateKey, Set<Long> billIds,
			Map<String, String> hasDimFieldMap, Map<String, String> hasUpdateFieldMap,
			Map<String, String> hasUpdateFieldNameMap,

			Map<String, String> hasFlowFieldMap, Map<String, String> hasFlowFieldNameMap, boolean isRollback) {
		
		long beginUpdateLockTime = System.currentTimeMillis();
		long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
		String strBillIds = StringUtils.join(billIds.toArray(), ",");
		logger.info(String.format("更新资金余额:%s update lock begin time: %s", strBillIds, new Date(beginUpdateLockTime)));
		logger.info(String.format("更新资金余额:%s update loop rule id : %s -----本次更新操作 :%s", strBillIds, balUpdateRuleId,
				operateKey));
		DynamicObject srcBill = DynamicObjectUtils.getDynamicObject(balUpdateRule, "srcbill");
		if (srcBill == null) {
			logger.info(String.format("更新资金余额:%s srcbill is null", strBillIds));
			return null;
		}
		String srcBillKey = srcBill.getString("id");
		logger.info(String.format("更新资金池余额:%s 获取源单标识 : %s", strBillIds, srcBillKey));
		DynamicObject balObj = DynamicObjectUtils.getDynamicObject(balUpdateRule, "balobj");
		DynamicObject flowObj = DynamicObjectUtils.getDynamicObject(balUpdateRule, "flowobj");
		if (balObj == null || flowObj == null) {
			logger.info("更新资金余额 balobj is null or flowobj is null");
			return null;
		}
		String balObjKey = balObj.getString("id");// 余额表
		String flowObjKey = flowObj.getString("id");// 流水表
		logger.info(String.format("更新资金池余额 获取余额表标识: %s 获取流水表标识：%s", balObjKey, flowObjKey));

		String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
		logger.info(String.format("更新资金池余额 余额更新规则更新方向 : %s", updateType));
		QFilter[] qFilters = null;
		// On rollback the rule's data filter formula is ignored and every listed bill id is
		// queried.
		if (!isRollback) {
			String dataFilterFormula = DynamicObjectUtils.getString(balUpdateRule, "datafilterformula");
			QFilter dataFilter = BalanceServiceHelper.filterStringToQFilter(srcBillKey, dataFilterFormula);
			// 获取本次处理单据数据过滤
			QFilter billIdQFilter = new QFilter("id", "in", billIds);
			qFilters = new QFilter[] { billIdQFilter, dataFilter };
		} else {
			QFilter billIdQFilter = new QFilter("id", "in", billIds);
			qFilters = new QFilter[] { billIdQFilter };
		}
		logger.info(String.format("更新资金池余额 数据过滤条件：%s", Arrays.toString(qFilters)));
		DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
				"dimdataentity");
		if (dimDataColl == null || dimDataColl.size() == 0) {
			logger.info(String.format("更新资金池余额:%s 维度映射配置为空", strBillIds));
			return null;
		}
		MainEntityType srcEntity = EntityMetadataCache.getDataEntityType(srcBillKey);
		MainEntityType balEntity = EntityMetadataCache.getDataEntityType(balObjKey);
		MainEntityType flowEntity = EntityMetadataCache.getDataEntityType(flowObjKey);
		StringBuilder dimFullColKeys = new StringBuilder();
		// Result shape: "id,billno,<dim key> as <alias>,...", then update and flow columns, each
		// part appended only when non-empty.
		dimFullColKeys.append("id,billno");
		dimFullColKeys.append(",").append(getDimensionConfig(balEntity, srcEntity, dimDataColl, hasDimFieldMap));
		logger.info(String.format("更新资金池余额:%s 维度配置 dimFullColKeys：%s", strBillIds, dimFullColKeys));
		DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
				"updatedataentity");
		if (updateDataColl == null || updateDataColl.size() == 0) {
			logger.info(String.format("更新资金池余额:%s 更新数据配置为空", strBillIds));
			return null;
		}
		String updateFullColKeys = getUpdateFieldConfig(srcEntity, updateDataColl, hasUpdateFieldMap,
				hasUpdateFieldNameMap);
		logger.info(String.format("更新资金池余额%s 更新数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));
		DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
				"flowdataentity");
		if (flowDataColl == null || flowDataColl.size() == 0) {
			logger.info(String.format("更新资金池余额:%s 流水数据配置为空", strBillIds));
			return null;
		}
		String flowFullColKeys = getFlowFieldConfig(flowEntity, srcEntity, flowDataColl, hasFlowFieldMap,
				hasFlowFieldNameMap);
		logger.info(String.format("更新资金池余额:%s 流水数据配置 updateFullColKeys：%s", strBillIds, updateFullColKeys));
		if (StringUtils.isNotEmpty(updateFullColKeys)) {
			dimFullColKeys.append(",").append(updateFullColKeys);
		}
		if (StringUtils.isNotEmpty(flowFullColKeys)) {
			dimFullColKeys.append(",").append(flowFullColKeys);
		}
		String fullColKeyStr = dimFullColKeys.toString();
		logger.info(String.format("更新资金池余额:%s 查询字段 fullColKey：%s", fullColKeyStr, strBillIds));
		return fullColKeyStr;
	}

	/**
	* 按单据头、分录、子分录数据组装结果数据
	*/
	private static void getBillData(List<Map<String, Object>> resultList, DynamicObjectCollection cfgColl,
			Map<String, Object> mapHead, List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry,
			String valTypeKey, String balColKey, String billColKey, String fixedValueKey) {
		// Rows are keyed at the deepest level present: detailid for sub-entries, entryid for
		// entries, id for the head. A row already in resultList is filled in place, and a new row
		// is added only once with its key fields set.
		if (!mapSubEntry.isEmpty()) {
			for (Map<String, Object> mapSubItem : mapSubEntry) {
				if (!mapEntry.isEmpty()) {
					Object billId = mapSubItem.get("id");
					Object entryId = mapSubItem.get("entryid");
					Object detailId = mapSubItem.get("detailid");
					Map<String, Object> dataItem = resultList.stream()
							.filter(x -> x.get("detailid").equals(detailId)).findFirst().orElse(null);
					if (dataItem == null) {
						dataItem = new HashMap<>(0);
					}
					Map<String, Object> mapEntryItem = mapEntry.stream()
							.filter(x -> x.get("entryid").equals(entryId)).findFirst().orElse(null);
					// A sub-entry whose entryid has no matching entry row is dropped, and
					// sub-entries are ignored entirely when the entry list is empty.
					if (mapEntryItem != null) {
						setDataItem(cfgColl, dataItem,
								mapHead, mapEntryItem, mapSubItem, valTypeKey,
								balColKey, billColKey, fixedValueKey);
						if (resultList.stream().noneMatch(x -> x.get("detailid").equals(detailId))) {
							dataItem.put("id", billId);
							dataItem.put("entryid", entryId);
							dataItem.put("detailid", detailId);
							resultList.add(dataItem);
						}
					}
				}
			}
		} else if (!mapEntry.isEmpty()) {
			for (Map<String, Object> mapEntryItem : mapEntry) {
				// Empty maps stand in for the missing levels so setDataItem reads only head or
				// entry values.
				Map<String, Object> mapSubItem = new HashMap<>(0);
				Object billId = mapEntryItem.get("id");
				Object entryId = mapEntryItem.get("entryid");
				Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("entryid").equals(entryId))
						.findFirst().orElse(null);
				if (dataItem == null) {
					dataItem = new HashMap<>(0);
				}
				setDataItem(cfgColl, dataItem,
						mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey,
						billColKey, fixedValueKey);
				if (resultList.stream().noneMatch(x -> x.get("entryid").equals(entryId))) {
					dataItem.put("id", billId);
					dataItem.put("entryid", entryId);
					resultList.add(dataItem);
				}
			}
		} else if (!mapHead.isEmpty()) {
			Map<String, Object> mapEntryItem = new HashMap<>(0);
			Map<String, Object> mapSubItem = new HashMap<>(0);
			Object id = mapHead.get("id");
			Map<String, Object> dataItem = resultList.stream().filter(x -> x.get("id").equals(id))
					.findFirst().orElse(null);
			if (dataItem == null) {
				dataItem = new HashMap<>(0);
			}
			setDataItem(cfgColl, dataItem,
					mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey,
					billColKey, fixedValueKey);
			if (resultList.stream().noneMatch(x -> x.get("id").equals(id))) {
				dataItem.put("id", id);
				resultList.add(dataItem);
			}
		}
	}

	private static void setDataItem(Map<String, Object> mapData, Map<String, Object> dataItem,
			String colName, String billCol) {
		// A missing source key leaves any value already in dataItem untouched rather than
		// overwriting it with null.
		if (!mapData.isEmpty() && mapData.containsKey(billCol)) {
			dataItem.put(colName, mapData.get(billCol));
		}
	}

	/**
	 * 源单字段维度映射配置
	 */
	private static StringBuilder getDimensionConfig(MainEntityType balEntity, MainEntityType srcEntity,
			DynamicObjectCollection dimDataColl, Map<String, String> hasDimFieldMap) {
		StringBuilder dimFullColKeys = new StringBuilder();
		// 已拼接的字段别名，防止重复拼接
		List<String> dimBillCols = new ArrayList<>(0);
		for (DynamicObject dimData : dimDataColl) {
			String dimValType = DynamicObjectUtils.getString(dimData, "dimvaltype");
			// 余额表字段
			String dimBalCol = DynamicObjectUtils.getString(dimData, "dimbalcol");
			if (StringUtils.equals(dimValType, "1")) {
				// 源单字段
				String dimBillCol = DynamicObjectUtils.getString(dimData, "dimbillcol");
				if (StringUtils.isEmpty(dimBalCol)) {
					continue;
				}
				String colFullColKey = getColFullColKey(srcEntity, dimBillCol);
				// 字段全名
				if (StringUtils.isEmpty(colFullColKey)) {
					continue;
				}
				// 存储源单维度字段映射
				hasDimFieldMap.put(dimBalCol, dimBillCol);
				if (dimBillCols.contains(dimBillCol)) {
					continue;
				}
				colFullColKey = convertColKeyByMasterId(srcEntity, colFullColKey);

				// id、billno 已在查询字段中，不重复拼接；第一次拼接 不需要添加","
				if(!dimBillCol.equals("id")&&!dimBillCol.equals("billno")){
					if (StringUtils.isEmpty(dimFullColKeys)) {
						dimFullColKeys.append(colFullColKey).append(" as ").append(dimBillCol);
					} else {
						dimFullColKeys.append(",").append(colFullColKey).append(" as ").append(dimBillCol);
					}
				}
				
				// 源单维度字段
				dimBillCols.add(dimBillCol);
			} else if (StringUtils.equals(dimValType, "4")) {
				String dimFixedValue = DynamicObjectUtils.getString(dimData, "dimfixedvalue");
				if (StringUtils.isEmpty(dimFixedValue)) {
					continue;
				}
				// The fixed value is a JSON-serialized formula. Its expression is converted
				// against the balance entity and selected under the balance column's name.
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(dimFixedValue, CRFormula.class);
				String expression = formula.getExpression();

				hasDimFieldMap.put(dimBalCol, dimBalCol);
				// Source-field aliases and fixed-value aliases share one dedupe list, so a balance
				// column named like an already selected source field is mapped but not selected
				// again.
				if (dimBillCols.contains(dimBalCol)) {
					continue;
				}
				expression = convertExpression(balEntity, dimBalCol, expression);
				
				// 第一次拼接 不需要添加","
				if (StringUtils.isEmpty(dimFullColKeys)) {
					dimFullColKeys.append(expression).append(" as ").append(dimBalCol);
				} else {
					dimFullColKeys.append(",").append(expression).append(" as ").append(dimBalCol);
				}

				// 余额表维度字段
				dimBillCols.add(dimBalCol);
			}
		}
		return dimFullColKeys;
	}

	/**
	 * 获取更新字段配置
	 */
	private static String getUpdateFieldConfig(MainEntityType srcEntity, DynamicObjectCollection updateDataColl,
			Map<String, String> hasUpdateFieldMap, Map<String, String> hasUpdateFieldNameMap) {

		StringBuilder updateFullColKeys = new StringBuilder();
		// 已拼接的源单字段，防止重复拼接
		List<String> updateBillCols = new ArrayList<>(0);
		for (DynamicObject updateData : updateDataColl) {
			String updateValType = DynamicObjectUtils.getString(updateData, "updatevaltype");
			if (StringUtils.equals(updateValType, "1")) {
				String updateBalCol = DynamicObjectUtils.getString(updateData, "updatebalcol");
				String updateBalColName = DynamicObjectUtils.getString(updateData, "updatebalcolname");
				String updateBillCol = DynamicObjectUtils.getString(updateData, "updatebillcol");
				if (StringUtils.isEmpty(updateBalCol)) {
					continue;
				}
				// 余额表字段映射源单字段
				hasUpdateFieldMap.put(updateBalCol, updateBillCol);
				// 余额表字段及对应名称
				hasUpdateFieldNameMap.put(updateBalCol, updateBalColName);

				if (updateBillCols.contains(updateBillCol)) {
					continue;
				}
				// 源单字段
				String colFullColKey = getColFullColKey(srcEntity, updateBillCol);
				// The field is marked as handled before the empty-key check, so an unresolvable
				// field is tried once and its repeats are skipped. Its mappings above stay
				// recorded, but no column is selected for it.
				updateBillCols.add(updateBillCol);
				// 字段全名
				if (StringUtils.isEmpty(colFullColKey)) {
					continue;
				}
				// 第一次拼接 不需要添加","
				if (StringUtils.isEmpty(updateFullColKeys)) {
					updateFullColKeys.append(colFullColKey).append(" as ").append(updateBillCol);
				} else {
					updateFullColKeys.append(",").append(colFullColKey).append(" as ").append(updateBillCol);
				}
			}
		}
		String fullColKeyStr = updateFullColKeys.toString();
		return fullColKeyStr;
	}

	/**
	 * 获取流水字段配置
	 */
	private static String getFlowFieldConfig(MainEntityType flowEntity, MainEntityType srcEntity,
			DynamicObjectCollection flowDataColl, Map<String, String> hasFlowFieldMap,
			Map<String, String> hasFlowFieldNameMap) {

		StringBuilder flowFullColKeys = new StringBuilder();
		// 已拼接的字段别名，防止重复拼接
		List<String> flowBillCols = new ArrayList<>(0);
		for (DynamicObject flowData : flowDataColl) {
			String flowCol = DynamicObjectUtils.getString(flowData, "flowcol");
			String flowColName = DynamicObjectUtils.getString(flowData, "flowcolname");
			// 源单字段
			String flowBillCol = DynamicObjectUtils.getString(flowData, "flowbillcol");
			if (StringUtils.isEmpty(flowCol)) {
				continue;
			}
			// 流水表字段及对应名称
			hasFlowFieldNameMap.put(flowCol, flowColName);

			String flowValType = DynamicObjectUtils.getString(flowData, "flowvaltype");
			if (StringUtils.equals(flowValType, "1")) {
				String colFullColKey = getColFullColKey(srcEntity, flowBillCol);
				// 字段全名
				if (StringUtils.isEmpty(colFullColKey)) {
					continue;
				}
				// 第一次拼接 不需要添加","
				if (StringUtils.isEmpty(flowFullColKeys)) {
					// The flow column "entry" is always aliased "entry_flow" whatever source field
					// it maps to, and it skips the master-id conversion applied to other fields.
					if (StringUtils.equals(flowCol, "entry")) {
						String colKey = flowCol + "_flow";
						hasFlowFieldMap.put(flowCol, colKey);
						if (flowBillCols.contains(colKey)) {
							continue;
						}
						flowBillCols.add(colKey);
						flowFullColKeys.append(colFullColKey).append(" as ").append(colKey);

					} else {
						if(StringUtils.isEmpty(flowBillCol))
						{
							continue;
						}
						// Flow source fields are aliased "<source field>_flow" (for example
						// "amount" becomes "amount_flow"), so a field also used as a dimension or
						// update column, which keeps its bare name, does not clash. The map stores
						// flow column to alias.
						String colKey = flowBillCol + "_flow";
						hasFlowFieldMap.put(flowCol, colKey);
						if (flowBillCols.contains(colKey)) {
							continue;
						}
						flowBillCols.add(colKey);
						colFullColKey = convertColKeyByMasterId(srcEntity, colFullColKey);

						flowFullColKeys.append(colFullColKey).append(" as ").append(flowBillCol).append("_flow");

					}

				} else {

					if (StringUtils.equals(flowCol, "entry")) {
						String colKey = flowCol + "_flow";
						hasFlowFieldMap.put(flowCol, colKey);
						if (flowBillCols.contains(colKey)) {
							continue;
						}
						flowBillCols.add(colKey);

						flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(flowCol)
								.append("_flow");

					} else {
						if(StringUtils.isEmpty(flowBillCol))
						{
							continue;
						}
						String colKey = flowBillCol + "_flow";
						hasFlowFieldMap.put(flowCol, colKey);
						if (flowBillCols.contains(colKey))
						{
							continue;
						}
						flowBillCols.add(colKey);
						colFullColKey = convertColKeyByMasterId(srcEntity, colFullColKey);

						flowFullColKeys.append(",").append(colFullColKey).append(" as ").append(colKey);

					}
				}

			} else if (StringUtils.equals(flowValType, "2")) {
				String flowFixedValue = DynamicObjectUtils.getString(flowData, "flowfixedvalue");
				if (StringUtils.isEmpty(flowFixedValue)) {
					continue;
				}
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(flowFixedValue, CRFormula.class);
				String expression = formula.getExpression();
				expression = convertExpression(flowEntity, flowCol, expression);
				// The flow-type column balflowtype is the only fixed value selected under its bare
				// name and mapped to itself, so it is added at most once however many rows
				// configure it.
				if(!StringUtils.equals(flowCol, "balflowtype"))
				{
					// Other fixed values get the suffix "_fixed", so the same flow column
					// configured as both a source field and a fixed value yields two distinct
					// aliases.
					String colKey = flowCol + "_fixed";
					hasFlowFieldMap.put(flowCol, colKey);
					if (flowBillCols.contains(colKey)) {
						continue;
					}
					flowBillCols.add(colKey);
					if (StringUtils.isEmpty(flowFullColKeys)) {
						flowFullColKeys.append(expression).append(" as ").append(colKey);
					} else {
						flowFullColKeys.append(",").append(expression).append(" as ").append(colKey);
					}
				}else   //流水类型只需要处理一次
				{
					hasFlowFieldMap.put(flowCol, flowCol);
					if (flowBillCols.contains(flowCol)) {
						continue;
					}
					flowBillCols.add(flowCol);
					if(StringUtils.isEmpty(flowFullColKeys))
					{
						flowFullColKeys.append(expression).append(" as ").append(flowCol);
					}else {
						flowFullColKeys.append(",").append(expression).append(" as ").append(flowCol);
					}
				}

			}
		}
		String fullColKeyStr = flowFullColKeys.toString();
		return fullColKeyStr;

	}

}
