package kd.occ.occba.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.OLog;

/**
 * Builds balance flow records: new flows for balance field updates, and rollback flows copied from
 * an existing flow.
 */
public class BalanceServiceHelper {

	private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

	/**
	 * 获取余额流水数据
	 *
	 * @param dataRow           操作数据，数据来源于源业务数据
	 * @param balUpdateRule     余额更新规则
	 * @param hasFlowFieldMap   资金流水映射关系
	 * @param operateKey        操作
	 * @param operateName       操作名称
	 * @param flowTypes         流水类型
	 * @param hasUpdateFieldMap 资金余额变更的键值映射关系
	 * @param beforeAmountMap   变更前的金额
	 * @param afterAmountMap    变更后的金额
	 * @param amountValueMap    变更的金额
	 * @param rebateAccount     返利账户
	 * @return 流水数据，流水对象不存在时为 null
	 */
	private static List<DynamicObject> getFlowRecords(Map<String, Object> dataRow, DynamicObject balUpdateRule, Map<String, String> hasFlowFieldMap,
			String operateKey, String operateName, List<DynamicObject> flowTypes, Map<String, String> hasUpdateFieldMap,
			Map<String, BigDecimal> beforeAmountMap, Map<String, BigDecimal> afterAmountMap, Map<String, JSONObject> amountValueMap, DynamicObject rebateAccount) {

		long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
		String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");// 返回的应该为 id
		// Returns null, not an empty list, when the flow object's metadata or its properties
		// cannot be resolved. An empty list only means every updated field was skipped.
		DynamicObjectType flowObjType = EntityMetadataCache.getDataEntityType(flowObjId);
		if (flowObjType == null) {
			return null;
		}
		DataEntityPropertyCollection flowObjProperties = flowObjType.getProperties();
		if (flowObjProperties == null) {
			return null;
		}
		// Sized for one flow per updated balance field. Fields that do not create a flow leave it
		// shorter.
		List<DynamicObject> flowRecords = new ArrayList<>(hasUpdateFieldMap.size());
		DynamicObjectCollection updateEntryColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
		DataEntityPropertyCollection properties = rebateAccount.getDataEntityType().getProperties();
		for (Map.Entry<String, String> updateField : hasUpdateFieldMap.entrySet()) {
			String balFieldKey = updateField.getKey();
			// 变更前-变更后
			BigDecimal beforeAmount = beforeAmountMap.get(balFieldKey), afterAmount = afterAmountMap.get(balFieldKey);
			JSONObject amountValue = amountValueMap.get(balFieldKey);
			//当前字段是否需要生成流水
			DynamicObject updateEntry = updateEntryColl.stream().filter(x -> balFieldKey.equals(DynamicObjectUtils.getString(x, "updatebalcol"))).findFirst().orElse(null);
			// With no matching update entry, a flow record is still built. Only an entry whose
			// iscreateflow is false skips the field.
			if (updateEntry != null) {
				boolean iscreateflow = DynamicObjectUtils.getBoolean(updateEntry, "iscreateflow");
				if (!iscreateflow) {
					logger.info(String.format("资金池更新规则中的更新数据配置字段%s未生成流水", balFieldKey));
					continue;
				}
			}
			// 流水数据
			DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject(flowObjId);
			flowRecords.add(flowRecord);
			// 余额更新规则
			if (flowObjProperties.containsKey("balupdaterule")) {
				flowRecord.set("balupdaterule", balUpdateRuleId);
			}

			// 源业务数据赋值给流水
			for (Map.Entry<String, String> flowField : hasFlowFieldMap.entrySet()) {
				String flowFieldKey = flowField.getKey();
				String srcFieldKey = flowField.getValue();
				Object flowValue = dataRow.get(srcFieldKey);
				// 属性字段的赋值没有校验，可能引起空指针异常或格式转换异常
				flowRecord.set(flowFieldKey, flowValue);
			}
			// 变更前
			if (flowObjProperties.containsKey("beforeamount")) {
				flowRecord.set("beforeamount", beforeAmount);
			}

			// 变更后
			if (flowObjProperties.containsKey("afteramount")) {
				flowRecord.set("afteramount", afterAmount);
			}

			// 余额规则变更值
			if (flowObjProperties.containsKey("amountvalue")) {
				flowRecord.set("amountvalue", amountValue.toJSONString());
			}

			// 变更金额
			if (flowObjProperties.containsKey("changeamount")) {
				flowRecord.set("changeamount", amountValue.getBigDecimal(balFieldKey));
			}

			// 流水创建时间
			if (flowObjProperties.containsKey("createtime")) {
				flowRecord.set("createtime", TimeServiceHelper.now());
			}
			// 流水创建人
			if (flowObjProperties.containsKey("creator")) {
				flowRecord.set("creator", RequestContext.get().getCurrUserId());
			}
			// 操作类型
			long balFlowTypeId = 0L;
			// A missing balflowtype stays 0, so no flow type is looked up and transaction is not
			// set.
			if (dataRow.containsKey("balflowtype")) {
				balFlowTypeId = stringToLong(dataRow.get("balflowtype"));
			}

			if (balFlowTypeId > 0 && flowTypes != null) {
				// Effectively final copy needed by the lambda.
				long finalBalFlowTypeId = balFlowTypeId;
				DynamicObject flowType = (DynamicObject) flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == finalBalFlowTypeId).findFirst()
						.orElse(null);
				if (flowType != null && flowObjProperties.containsKey("transaction")) {
					String updateTrans = convertObjectToString(flowType.get("updatetrans"));
					// 流水交易
					flowRecord.set("transaction", updateTrans);
				}
			}

			// 流水状态
			if (flowObjProperties.containsKey("flowstatus")) {
				flowRecord.set("flowstatus", "A");
			}
			// 操作归属的流水累加还是流水回冲
			if (flowObjProperties.containsKey("operation")) {
				flowRecord.set("operation", operateKey);
			}
			// 操作名称
			if (flowObjProperties.containsKey("operationname")) {
				flowRecord.set("operationname", operateName);
			}
			// 返利账户
			if (flowObjProperties.containsKey("rebateaccount")) {
				flowRecord.set("rebateaccount", DynamicObjectUtils.getPkValue(rebateAccount));
			}
			// 变更字段
			if (flowObjProperties.containsKey("updatefieldkey")) {
				flowRecord.set("updatefieldkey", balFieldKey);
			}

			// 变更字段名称
			if (flowObjProperties.containsKey("updatename")) {
				// The name is written only when the rebate account type has a property with this
				// key. The stored value is the trimmed key itself.
				if (properties.containsKey(balFieldKey)) {
					flowRecord.set("updatename", balFieldKey.trim());
				}
			}
		}
		return flowRecords;
	}

	/**
	 * 直接获取流水
	 *
	 * @param flowObjId        流水对象标识
	 * @param originFlowRecord （需要回滚的）目标流水
	 * @param rebateAccountId  返利账户
	 * @param operateKey       操作
	 * @param operateName      操作名称
	 * @param beforeAmount     变更前的金额
	 * @param afterAmount      变更后的金额
	 * @param newAmountValue   流水变更值
	 * @param flowTypes        流水类型集合
	 * @return 回冲流水
	 */
	private static DynamicObject getFlowRecord(String flowObjId, DynamicObject originFlowRecord, long rebateAccountId, String operateKey, String operateName,
			BigDecimal beforeAmount, BigDecimal afterAmount, JSONObject newAmountValue, List<DynamicObject> flowTypes) {

		DynamicObject flowRecord = BusinessDataServiceHelper.newDynamicObject(flowObjId);
		DataEntityPropertyCollection flowProperties = flowRecord.getDynamicObjectType().getProperties();
		// Copies every property of the original flow except id, so the new record keeps its own
		// key. The fields set below then replace the copied values.
		for (IDataEntityProperty flowProperty : flowProperties) {
			String colKey = flowProperty.getName();
			if (StringUtils.equals(colKey, "id"))
				continue;
			flowRecord.set(colKey, originFlowRecord.get(colKey));
		}
		// 变更前
		if (flowProperties.containsKey("beforeamount")) {
			flowRecord.set("beforeamount", beforeAmount);
		}

		// 变更后
		if (flowProperties.containsKey("afteramount")) {
			flowRecord.set("afteramount", afterAmount);
		}

		// 余额规则变更值
		if (flowProperties.containsKey("amountvalue")) {
			flowRecord.set("amountvalue", newAmountValue.toJSONString());
		}

		// 变更金额
		if (flowProperties.containsKey("changeamount")) {
			String updateFieldKey = DynamicObjectUtils.getString(flowRecord, "updatefieldkey");
			// The change amount is taken from balance first, then occupyamount, and only then from
			// the field named by updatefieldkey. That key was copied from the original flow in the
			// loop above. If none is present, the copied value stays.
			if (newAmountValue.containsKey("balance")) {
				flowRecord.set("changeamount", newAmountValue.getBigDecimal("balance"));
			} else if (newAmountValue.containsKey("occupyamount")) {
				flowRecord.set("changeamount", newAmountValue.getBigDecimal("occupyamount"));
			} else if (newAmountValue.containsKey(updateFieldKey)) {
				flowRecord.set("changeamount", newAmountValue.getBigDecimal(updateFieldKey));
			}
		}

		// 流水创建时间
		if (flowProperties.containsKey("createtime")) {
			flowRecord.set("createtime", TimeServiceHelper.now());
		}
		// 流水创建人
		if (flowProperties.containsKey("creator")) {
			flowRecord.set("creator", RequestContext.get().getCurrUserId());
		}

		// 流水类型
		long balFlowTypeId = 0L;
		if (flowProperties.containsKey("balflowtype")) {
			balFlowTypeId = DynamicObjectUtils.getPkValue(originFlowRecord, "balflowtype");
		}

		if (balFlowTypeId > 0 && flowTypes != null) {
			long finalBalFlowTypeId = balFlowTypeId;
			DynamicObject flowType = (DynamicObject) flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == finalBalFlowTypeId).findFirst()
					.orElse(null);
			if (flowType != null) {
				Object rollbackTrans = flowType.get("rollbacktrans");
				Long rollbackFlowTypeId = (Long) flowType.get("rollbackflowtype_Id");
				// The rollback flow type replaces the copied balflowtype only when it is
				// configured with an id above zero. Otherwise the original type is kept, while
				// transaction is still set to rollbacktrans.
				if (rollbackFlowTypeId > 0 && flowProperties.containsKey("balflowtype")) {
					flowRecord.set("balflowtype", rollbackFlowTypeId);
				}
				if (flowProperties.containsKey("transaction")) {
					// 流水交易
					flowRecord.set("transaction", rollbackTrans);
				}
			}
		}

		// 流水状态
		if (flowProperties.containsKey("flowstatus")) {
			// Rollback records get status B, while flows built by getFlowRecords get A.
			flowRecord.set("flowstatus", "B");
		}
		// 操作归属的流水累加还是流水回冲
		if (flowProperties.containsKey("operation")) {
			flowRecord.set("operation", operateKey);
		}
		// 操作名称
		if (flowProperties.containsKey("operationname")) {
			flowRecord.set("operationname", operateName);
		}
		// 返利账户
		if (flowProperties.containsKey("rebateaccount")) {
			flowRecord.set("rebateaccount", rebateAccountId);
		}
		return flowRecord;
	}

}
