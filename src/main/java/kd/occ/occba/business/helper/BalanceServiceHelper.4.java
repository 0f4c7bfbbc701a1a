package kd.occ.occba.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.common.entity.OLog;

public class BalanceServiceHelper {

    private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

    private static final List<String> _BalUpdateRuleFieldKeys = new ArrayList<>();

    private static void getDataList(Set<Long> billIds, DynamicObject[] bills, BalanceServiceParam balServiceParam,
                                    List<Map<String, Object>> results) {
        String entityKey = balServiceParam.getEntityKey();
        String operateKey = balServiceParam.getOperateKey();
        Map<Long, Map<String, Map<String, String>>> hasFieldMap = balServiceParam.getHasFieldMap();

        List<Map<String, Object>> resultList = balServiceParam.getBillResultList();
        List<DynamicObject> balUpdateRuleColl = balServiceParam.getBalUpdateRuleColl();
        Map<Long, String> fullColMap = balServiceParam.getFullColMap();
        Map<String, List<DynamicObject>> flowRecordMap = balServiceParam.getFlowRecordMap();
        // The joined bill ids serve as the bill number in failure entries and logs.
        String strBillId = StringUtils.join(billIds.toArray(), ",");
        for (DynamicObject balUpdateRule : balUpdateRuleColl) {
            try {
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
                String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                // A comma-wrapped value such as ",submit,audit," splits into "", "submit" and
                // "audit". The empty first element is harmless because operation keys are compared
                // exactly.
                List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));
                // Deletion, or a rule whose rollback operations include delete, takes its rows
                // from the loaded bill objects rather than from stored flow data. This path fills
                // the shared bill result list instead of the per-rule field maps.
                if (StringUtils.equals(operateKey, "delete") || rollbackOps.contains("delete")) { // 通过单据数据获取更新数据。
                    List<Map<String, Object>> dataList = getBillData(balUpdateRule, bills, entityKey, flowObjId);
                    if (dataList.size() > 0) {
                        resultList.addAll(dataList);
                    }
                } else {
                    boolean isUpdateOp = updateOps.contains(operateKey);
                    boolean isRollbackOp = rollbackOps.contains(operateKey) || StringUtils.equals("rollback", operateKey);
                    if (isUpdateOp || isRollbackOp) {
                        // If the operation is listed both as an update and as a rollback, it is
                        // treated as an update. The literal "rollback" operation counts as a
                        // rollback for every rule.
                        boolean isRollback = !isUpdateOp;
                        Map<String, String> hasDimFieldMap = new HashMap<>(0);
                        Map<String, String> hasUpdateFieldMap = new HashMap<>(0);
                        Map<String, String> hasUpdateFieldNameMap = new HashMap<>(0);
                        Map<String, String> hasFlowFieldMap = new HashMap<>(0);
                        Map<String, String> hasFlowFieldNameMap = new HashMap<>(0);
                        Set<Long> updateBillIds = new HashSet<>(0);
                        updateBillIds.addAll(billIds);
                        if (isRollback) {
                            List<DynamicObject> flowRecordColl = flowRecordMap.get(flowObjId);
                            if (flowRecordColl == null || flowRecordColl.size() == 0) {
                                continue;
                            }
                            // A bill is kept for rollback only if one of its flow records was
                            // written by one of this rule's update operations. Otherwise there is
                            // nothing to reverse.
                            for (Long billId : billIds) {
                                boolean isUpdate = flowRecordColl.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "sourcebillid") == billId.longValue()
                                        && updateOps.contains(DynamicObjectUtils.getString(x, "operation")));
                                if (!isUpdate) { // 没有更新流水，无需回滚
                                    updateBillIds.remove(billId);
                                }
                            }
                        }
                        if (updateBillIds.size() == 0) {
                            continue;
                        }
                        String fullColKeyStr = getBillData(balUpdateRule, operateKey, updateBillIds, hasDimFieldMap, hasUpdateFieldMap,
                                hasUpdateFieldNameMap, hasFlowFieldMap, hasFlowFieldNameMap, isRollback);
                        Map<String, Map<String, String>> hasFields = new HashMap<>(0);
                        hasFields.put("hasdimfield", hasDimFieldMap);
                        hasFields.put("hasupdatefield", hasUpdateFieldMap);
                        hasFields.put("hasupdatefieldname", hasUpdateFieldNameMap);
                        hasFields.put("hasflowfield", hasFlowFieldMap);
                        hasFields.put("hasflowfieldname", hasFlowFieldNameMap);
                        // Outputs are stored in the shared parameter maps keyed by rule id. The
                        // caller reads them back from those maps per rule.
                        hasFieldMap.put(balUpdateRuleId, hasFields);
                        fullColMap.put(balUpdateRuleId, fullColKeyStr);
                    }
                }
            } catch (Exception ex) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", false);
                result.put("billno", strBillId);
                result.put("message", ex.getMessage());
                result.put("messagetype", "fail");
                results.add(result);
                logger.error(String.format("更新资金池余额:%s update---getDataList catch error : %s", strBillId, ex.getMessage()));
            }
        }
    }

    private static List<Map<String, Object>> getBillData(DynamicObject balUpdateRule, DynamicObject[] bills, String entityKey, String flowObjId) {
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        for (DynamicObject bill : bills) {
            long billId = DynamicObjectUtils.getPkValue(bill);
            // 校验单据是否有更新流水，没有更新流水，无需回滚。
            QFilter qFilter = new QFilter("sourcebillid", "=", billId);
            // Bills with no flow record in this rule's flow table add no rows.
            boolean exists = QueryServiceHelper.exists(flowObjId, qFilter.toArray());
            if (!exists) {
                continue;
            }
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
            getBalUpdateBillData(resultList, bill, dimDataColl, entityKey, "dimvaltype", "dimbalcol", "dimbillcol", "dimfixedvalue");
            DynamicObjectCollection updateDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
            getBalUpdateBillData(resultList, bill, updateDataColl, entityKey, "updatevaltype", "updatebalcol", "updatebillcol", null);
            DynamicObjectCollection flowDataColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "flowdataentity");
            getBalUpdateBillData(resultList, bill, flowDataColl, entityKey, "flowvaltype", "flowcol", "flowbillcol", "flowfixedvalue");
            // 补充余额更新配置id
            for (Map<String, Object> result : resultList) {
                result.put("balupdateruleid", balUpdateRuleId);
            }
        }
        return resultList;
    }

    private static void getRebateAccount(long billId, long balUpdateRuleId,
                                         Map<String, Object> dataRow,
                                         Map<String, String> hasUpdateFieldMap,
                                         DynamicObject rebateAccount,
                                         String updateType,
                                         DynamicObject balDimConfig,
                                         Map<String, BigDecimal> beforeAmountMap,
                                         Map<String, BigDecimal> afterAmountMap,
                                         Map<String, JSONObject> amountValueMap) {
        // The maps are cleared first, so after the call they describe only this account.
        beforeAmountMap.clear();
        afterAmountMap.clear();
        amountValueMap.clear();
        long rebateAccountId = DynamicObjectUtils.getPkValue(rebateAccount);
        String balanceField = getAmountFieldKey("balancefield", balDimConfig, "balance");
        String occupyField = getAmountFieldKey("occupyfield", balDimConfig, "occupyamount");
        String availableField = getAmountFieldKey("availablefield", balDimConfig, "availablebalance");
        DataEntityPropertyCollection rebateAccountProperties = rebateAccount.getDynamicObjectType().getProperties();
        for (Map.Entry<String, String> updateField : hasUpdateFieldMap.entrySet()) {
            String balFieldKey = updateField.getKey();
            String srcFieldKey = updateField.getValue();
            BigDecimal balValue = DynamicObjectUtils.getBigDecimal(rebateAccount, balFieldKey);
            logger.info(String.format("更新资金池余额:单据id:%d 规则id：%s 余额id:%s 更新字段：%s，更新前字段值：%s",
                    billId, balUpdateRuleId, rebateAccountId, balFieldKey, balValue.toPlainString()));
            beforeAmountMap.put(balFieldKey, balValue);
            JSONObject amountValue = new JSONObject();
            BigDecimal value;
            BigDecimal updateValue = BigDecimal.ZERO;
            BigDecimal changeAmount;
            String option;
            if (dataRow.get(srcFieldKey) != null) {
                updateValue = (BigDecimal) dataRow.get(srcFieldKey);
            }
            // Type "0" adds and any other type subtracts. For example, a balance of 100 with a
            // source value of 30 becomes 130, or 70 with a recorded change of -30. A missing
            // source value counts as zero.
            if (StringUtils.equals(updateType, "0")) {
                value = balValue.add(updateValue);
                amountValue.put(balFieldKey, updateValue);
                changeAmount = updateValue;
                option = "1";
            } else {
                value = balValue.subtract(updateValue);
                amountValue.put(balFieldKey, BigDecimal.ZERO.subtract(updateValue));
                changeAmount = BigDecimal.ZERO.subtract(updateValue);
                option = "-1";
            }
            // If the account has no such property, the computed value is still recorded in the
            // maps but is not written to the account.
            if (rebateAccountProperties.containsKey(balFieldKey)) {
                rebateAccount.set(balFieldKey, value);
            }
            logger.info(String.format("更新资金池余额:单据id:%d 规则id:%d 余额id:%d 更新方向:%s 更新字段:%s 变更值:%s 变更后值:%s 更新后字段值：%s",
                    billId, balUpdateRuleId, rebateAccountId, option, balFieldKey, changeAmount.toPlainString(), value.toPlainString(), value.toPlainString()));
            amountValueMap.put(balFieldKey, amountValue);
            afterAmountMap.put(balFieldKey, value);
        }
        // The balance is read after the updates above, so available reflects the new values. For
        // example, a balance of 130 with 20 occupied gives 110.
        BigDecimal balance = BigDecimal.ZERO;
        if (rebateAccountProperties.containsKey(balanceField)) {
            balance = DynamicObjectUtils.getBigDecimal(rebateAccount, balanceField);
        }
        BigDecimal occupyAmount = BigDecimal.ZERO;
        if (rebateAccountProperties.containsKey(occupyField)) {
            occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, occupyField);
        }
        BigDecimal availableBalance = BigDecimal.ZERO;
        // The available amount is recomputed only when the account has that field. When the
        // balance or occupied field is absent, that side counts as zero.
        if (rebateAccountProperties.containsKey(availableField)) {
            availableBalance = balance.subtract(occupyAmount);
            rebateAccount.set(availableField, availableBalance);
        }
        logger.info(String.format("更新资金池余额:%d 规则id：%d 余额id:%d 余额字段：%s，余额值：%s 占用字段：%s，占用值：%s 可用额字段：%s，可用值：%s",
                billId, balUpdateRuleId, rebateAccountId, balanceField, balance.toPlainString(), occupyField, occupyAmount.toPlainString(), availableField, availableBalance.toPlainString()));
        if (rebateAccountProperties.containsKey("updatedatetime")) {
            rebateAccount.set("updatedatetime", TimeServiceHelper.now());
        }
    }

    private static boolean validateBalUpdateRule(DynamicObject balUpdateRule, List<Map<String, Object>> results) {
        String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
        // A rule is valid only if it names a flow table. The failure entry carries an empty bill
        // number because the error belongs to the rule, not to a bill.
        if (flowObjId != null && !flowObjId.isEmpty()) {
            return true;
        }
        Map<String, Object> checkResult = new HashMap<>(0);
        String message = String.format(ResManager.loadKDString("资金池余额更新规则：%1$s,未配置流水表", "BalanceServiceHelper_3", "occ-occba-business", new Object[0]), DynamicObjectUtils.getString(balUpdateRule, "number"));
        checkResult.put("success", false);
        checkResult.put("billno", "");
        checkResult.put("message", message);
        checkResult.put("messagetype", "error");
        results.add(checkResult);
        logger.info(message);
        return false;
    }

    private static boolean validateFlowObj(String flowObjId, List<Map<String, Object>> results) {
        Map<String, Object> checkResult = new HashMap<>(0);
        // Each missing property replaces the previous message. If several properties are missing,
        // the message names the last one in this check order.
        String message = "";
        checkResult.put("success", false);
        checkResult.put("billno", "");
        checkResult.put("messagetype", "error");
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(flowObjId);
        if(srcEntityType.findProperty("sourcebillid") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,sourcebillid不存在", "BalanceServiceHelper_4", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("flowstatus") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,flowstatus不存在", "BalanceServiceHelper_5", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("billentity") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,billentity不存在", "BalanceServiceHelper_6", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("operation") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,operation不存在", "BalanceServiceHelper_7", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("operationname") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,operationname不存在", "BalanceServiceHelper_8", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("balupdaterule") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,balupdaterule不存在", "BalanceServiceHelper_9", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("rebateaccount") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,rebateaccount不存在", "BalanceServiceHelper_10", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("balflowtype") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,balflowtype不存在", "BalanceServiceHelper_11", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(srcEntityType.findProperty("entry") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,entry不存在", "BalanceServiceHelper_12", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        // An empty message means every required property exists on the flow table.
        if(message.isEmpty()){
            return true;
        }
        logger.info(message);
        checkResult.put("message", message);
        results.add(checkResult);
        return false;
    }

    private static List<DynamicObject> getBalUpdateRule(String entityKey, String operateKey) {
        QFilter qFilter = new QFilter("srcbill", "=", entityKey);
        // With no operation key, every rule for the source bill is returned.
        if (operateKey != null && !operateKey.isEmpty()) {
            // The like patterns need the stored operation list wrapped in commas. For example
            // ",submit,audit," matches "%,audit,%", while a bare "audit" without commas never
            // matches any pattern here.
            QFilter qFilter1 = new QFilter("updateopval", "like", "%," + operateKey + ",%");
            qFilter1.or("rollbackopval", "like", "%," + operateKey + ",%");
            qFilter.and(qFilter1);
        }
        List<String> fieldsKeys = getBalUpdateRuleFieldKeys();
        String selectFields = StringUtils.join(fieldsKeys.toArray(), ",");
        // The selected fields come from the shared key list, and that list decides which rule
        // properties are loaded.
        Collection<DynamicObject> updateRules = BusinessDataServiceHelper.loadFromCache(
                "ocdbd_balupdaterule",
                selectFields,
                qFilter.toArray()).values();
        // Rules are returned in ascending priority, so they are applied in a fixed order
        // regardless of cache map ordering.
        return updateRules.stream()
                .sorted(Comparator.comparing(x -> x.getInt("priority")))
                .collect(Collectors.toList());
    }

    private static List<String> getBalUpdateRuleFieldKeys() {
        return _BalUpdateRuleFieldKeys;
    }

}
