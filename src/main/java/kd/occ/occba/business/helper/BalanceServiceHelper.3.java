package kd.occ.occba.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.OLog;
import kd.occ.occba.common.entity.UpdateAccountParam;

/**
 * 资金池服务类
 */
public class BalanceServiceHelper {

    private final static OLog logger = OLog.getLog(BalanceServiceHelper.class);

    /**
     * 取流水记录（每批最多 5000 条）
     */
    private static DynamicObject[] loadFlowRecord(Object[] flowRecordIds, String flowObjId) {
        List<DynamicObject> flowRecords = new ArrayList<>(0);
        if (flowRecordIds == null || flowRecordIds.length == 0) {
            // Empty or null input gives an empty array, never null.
            return flowRecords.toArray(new DynamicObject[0]);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(flowObjId);
        Set<Object> flowRecordIdSet = new HashSet<>(0);
        for(Object flowRecordId : flowRecordIds) {
            flowRecordIdSet.add(flowRecordId);
            // Ids are loaded in batches of at most 5000. The set removes duplicates within a batch
            // only, so an id repeated across batches is loaded again.
            if (flowRecordIdSet.size() == 5000) {
                DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
                flowRecords.addAll(Arrays.asList(flowRecordData));
                flowRecordIdSet.clear();
            }
        }
        if (flowRecordIdSet.size() > 0) {
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), entityType);
            flowRecords.addAll(Arrays.asList(flowRecordData));
        }
        return flowRecords.toArray(new DynamicObject[0]);
    }

    /**
     * 查收支类型
     */
    private static List<DynamicObject> queryBalFlowType(Set<Long> balFlowTypeIds) {
        List<DynamicObject> flowTypes = null;
        // Returns null, not an empty list, when no ids are given.
        if (balFlowTypeIds.size() > 0) {
            final String selectFields = "id,updatetrans,rollbackflowtype,rollbacktrans";
            QFilter qFilter = new QFilter("id", "in", balFlowTypeIds);
            flowTypes = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("ocdbd_balflowtype", selectFields, qFilter.toArray()).values());
        }
        return flowTypes;
    }

    /**
     * 回滚资金池额度 Update
     */
    private static List<Map<String, Object>> rollbackRebateAccount(UpdateAccountParam updateAccountParam, Object[] flowRecordIds, Set<DynamicObject> rebateAccountSet) {
        String billNo = updateAccountParam.getBillNo();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        boolean isUpdate = updateAccountParam.getIsUpdateOp();
        String operateName = updateAccountParam.getOperateName();
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        if (isUpdate) {
            // Only update operations get the rollback suffix. The new name is written back into
            // the caller's parameter object.
            operateName = String.format(ResManager.loadKDString("%1$s回滚", "BalanceServiceHelper_1", "occ-occba-business", new Object[0]), operateName);
        }
        try {
            String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
            DynamicObject[] flowRecordData = loadFlowRecord(flowRecordIds, flowObjId);
            updateAccountParam.setOperateName(operateName);
            checkResults = saveRollbackRebateAccount(updateAccountParam, flowRecordData, rebateAccountSet);
            // Flow records are marked "B" only when at least one rollback result succeeded.
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean)x.get("success"))) {
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            // An exception becomes a fail result instead of propagating. If it came from saving
            // flow records, the earlier results are kept alongside it.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("更新资金池余额 update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;
    }

    /**
     * 回滚资金池额度
     */
    public static List<Map<String, Object>> rollbackRebateAccount(UpdateAccountParam updateAccountParam, DynamicObjectCollection flowRecordColl, Set<DynamicObject> rebateAccountSet) {
        String billNo = updateAccountParam.getBillNo();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        try {
            String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(flowObjId);
            // Duplicate ids are removed before loading. Unlike loadFlowRecord, these ids are
            // loaded in a single call with no batching.
            Object[] flowRecordIds = flowRecordColl.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIds, entityType);
            logger.info("更新资金池余额:saveRollbackRebateAccount进入回滚处理");
            // Update type "3" is set on the caller's parameter object before the rollback runs.
            updateAccountParam.setUpdateType("3");
            checkResults = saveRollbackRebateAccount(updateAccountParam, flowRecordData, rebateAccountSet);
            logger.info("更新资金池余额:saveRollbackRebateAccount回滚处理完成" + convertObjectToString(checkResults));
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean)x.get("success"))) {
                logger.info("更新资金池余额:saveFlowRecord进入保存流水处理");
                // Flow records are marked "B" only when at least one rollback result succeeded.
                saveFlowRecord(flowRecordData, "B");
            }
        }
        catch (Exception ex) {
            // An exception becomes a fail result instead of propagating. If it came from saving
            // flow records, the earlier results are kept alongside it.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            logger.error("回滚资金池余额 update---rollbackRebateAccount catch error : " + ex.getMessage());
            checkResults.add(result);
        }
        return checkResults;
    }

    /**
     * 保存返利额度
     */
    private static List<Map<String, Object>> saveRebateAccount(UpdateAccountParam updateAccountParam, Map<String, String> hasDimFieldMap, Map<String, String> hasUpdateFieldMap, Map<String, String> hasFlowFieldMap, Set<DynamicObject> rebateAccountSet) {
        long billId = updateAccountParam.getBillId();
        List<Map<String, Object>> resultList = updateAccountParam.getDataResultList();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
        DynamicObject balDimConfig = updateAccountParam.getBalDimConfig();
        String operateKey = updateAccountParam.getOperateKey();
        String operateName = updateAccountParam.getOperateName();
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");
        String positiveCtrl = DynamicObjectUtils.getString(balUpdateRule, "positivectrl");
        Map<String, Long> rebateAccountIdMap = new HashMap<>(16);
        List<DynamicObject> rebateAccountList = new ArrayList<>(10);
        Map<String, DynamicObject> rebateAccountMap = new HashMap<>(16);
        List<DynamicObject> saveFlowRecordList = new ArrayList<>(10);
        long beginUpdateTime = System.currentTimeMillis();
        Set<Long> balFlowTypeIds = new HashSet<>(0);

        logger.info(String.format("更新资金池余额:单据id:%d 规则id：%d 按维度匹配资金池 begin:%d", billId, balUpdateRuleId, beginUpdateTime));
        logger.info(String.format("更新资金池余额:单据id:%d 规则id：%d 单据数据总条数：%d", billId, balUpdateRuleId, resultList.size()));
        // 按维度查找已存在的资金池
        for (Map<String, Object> dataRow : resultList) {
            List<QFilter> qFilters = new ArrayList<>(0);
            String rebateAccountType = "";
            // 取资金池类型
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                if (dataRow.containsKey(srcFieldKey)) {
                    rebateAccountType = convertObjectToString(dataRow.get(srcFieldKey));
                }
            }

            // 维度字段
            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                // Type "A" accounts are not matched on receivechannel, and type "B" accounts are
                // not matched on org or customer. Those dimensions take no part in the filter, the
                // key or dimcolkey.
                if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel"))
                        || (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                    continue;
                }
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = convertObjectToString(dataRow.get(srcFieldKey));
                // An empty or "0" dimension value also matches accounts whose column is null. So a
                // row without that dimension can find an account that was stored without it.
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }
            // The flow type is collected before the duplicate-key skip below, so every row's type
            // is queried, not just the first row per account.
            long balFlowTypeId = stringToLong(dataRow.get("balflowtype"));
            balFlowTypeIds.add(balFlowTypeId);
            // The string form of the filter list is the cache key for both passes. Both passes
            // build it from the same hasDimFieldMap with the same skip rules, so rows with equal
            // dimension values resolve to one account. Any change to how filters are built must be
            // made in both loops, and in the new-account block, or the keys stop matching.
            String filterKey = qFilters.toString();
            if (rebateAccountIdMap.containsKey(filterKey)) {
                continue;
            }
            logger.info(String.format("更新资金池余额:单据id:%d 按维度匹配资金池 获取维度匹配条件%s", billId, filterKey));
            // 这里只取资金池id
            DynamicObject rebateAccount = QueryServiceHelper.queryOne(balObjId, "id", qFilters.toArray(new QFilter[0]));
            // No id is recorded for an unmatched key, so the second pass creates a new account for
            // it.
            if (rebateAccount == null) {
                continue;
            }
            long rebateAccountId = DynamicObjectUtils.getLong(rebateAccount, "id");
            rebateAccountIdMap.put(filterKey, rebateAccountId);
        }

        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 更新规则：%s 按维度匹配资金池 end:%d 耗时:%d ms", billId, balUpdateRuleId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
        // 从缓存中取出资金池
        Set<Long> noneMatchRebateAccountIds = new HashSet<>(0);
        // Accounts already in rebateAccountSet are reused instead of reloaded. Only ids not found
        // there are loaded below.
        for(long rebateAccountId : rebateAccountIdMap.values()) {
            if (rebateAccountSet.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId)) {
                noneMatchRebateAccountIds.add(rebateAccountId);
                continue;
            }
            rebateAccountSet.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().ifPresent(rebateAccountList::add);
        }
        if (rebateAccountIdMap.size() > 0) {
            DynamicObjectType rebateAccountType = EntityMetadataCache.getDataEntityType(balObjId);
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(noneMatchRebateAccountIds.toArray(), rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
            // Loaded accounts are added to the caller's set, so later calls sharing that set reuse
            // them.
            rebateAccountSet.addAll(Arrays.asList(rebateAccounts));
        }
        // 查收支类型
        List<DynamicObject> flowTypes = queryBalFlowType(balFlowTypeIds);
        String availableField = getAmountFieldKey("availablefield", balDimConfig, "availablebalance");
        // 记录字段变化值
        Map<String, BigDecimal> beforeAmountMap = new HashMap<>(hasUpdateFieldMap.size());
        Map<String, BigDecimal> afterAmountMap = new HashMap<>(hasUpdateFieldMap.size());
        Map<String, JSONObject> amountValueMap = new HashMap<>(hasUpdateFieldMap.size());
        // 第二次循环, 逐条匹配条件 更新分录额度 / 流水数据
        for (Map<String, Object> dataRow : resultList) {
            // 取资金池类型
            String rebateAccountType = "";
            if (hasDimFieldMap.containsKey("type")) {
                String srcFieldKey = hasDimFieldMap.get("type");
                if (dataRow.containsKey(srcFieldKey)) {
                    rebateAccountType = convertObjectToString(dataRow.get(srcFieldKey));
                }
            }
            List<QFilter> qFilters = new ArrayList<>(0);
            List<String> dimValues = new ArrayList<>(0);
            // 维度字段
            for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                String balFieldKey = dimField.getKey();
                String srcFieldKey = dimField.getValue();
                if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel"))
                        || (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                    continue;
                }
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = convertObjectToString(dataRow.get(srcFieldKey));
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                dimValues.add(dimValue);
                qFilters.add(qFilter);
            }
            boolean bIsNew = false;
            String filterKey = qFilters.toString();
            DataEntityPropertyCollection rebateAccountProperties = null;
            DynamicObject rebateAccount;
            // Later rows with the same key reuse the object built for the first row. All their
            // changes land on one in-memory account, which is written once at the end.
            if (rebateAccountMap.containsKey(filterKey)) {
                rebateAccount = rebateAccountMap.get(filterKey);
            }
            else if (rebateAccountIdMap.get(filterKey) == null) {
                // 新建资金池
                rebateAccount = BusinessDataServiceHelper.newDynamicObject(balObjId);
                rebateAccountProperties = rebateAccount.getDynamicObjectType().getProperties();
                // 资金池新增默认启用
                if (rebateAccountProperties.containsKey("enable")) {
                    rebateAccount.set("enable", "1");
                }
                if (rebateAccountProperties.containsKey("number")) {
                    rebateAccount.set("number", getRebateAccountCode(balObjId));
                }
                // 补充缺失的维度字段
                for (Map.Entry<String, String> dimField : hasDimFieldMap.entrySet()) {
                    String balFieldKey = dimField.getKey();
                    String srcFieldKey = dimField.getValue();
                    if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel"))
                            || (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                        continue;
                    }
                    Object dimValue = dataRow.get(srcFieldKey);
                    if (rebateAccountProperties.containsKey(balFieldKey)) {
                        rebateAccount.set(balFieldKey, dimValue);
                    }
                }
                bIsNew = true;  // 新建标志
            }
            else {
                long rebateAccountId = rebateAccountIdMap.get(filterKey);
                rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().orElse(null);
            }

            // A row is ignored when its account id was found but the account could not be loaded.
            // It is also ignored when every dimension was skipped, so there are no dimension
            // values.
            if (rebateAccount != null && dimValues.size() != 0) {
                if (rebateAccountProperties == null) {
                    rebateAccountProperties = rebateAccount.getDynamicObjectType().getProperties();
                }

                if (rebateAccountProperties.containsKey("dimcolkey")) {
                    // The hash covers only the dimension values that were not skipped, joined in
                    // map iteration order. For example, values "100" and "0" hash the string
                    // "100,0". Reordering the dimensions changes every stored key.
                    String dimKey = String.join(",", dimValues);
                    String dimKeyValue = getSHA256Base64Str(dimKey);
                    rebateAccount.set("dimcolkey", dimKeyValue);
                }

                // 给资金池字段赋值
                getRebateAccount(billId, balUpdateRuleId, dataRow, hasUpdateFieldMap, rebateAccount, updateType, balDimConfig, beforeAmountMap, afterAmountMap, amountValueMap);
                String billNo = convertObjectToString(dataRow.get("billno"));
                if (StringUtils.equals(negativeCtrl, "1")) {
                    if (rebateAccountProperties.containsKey(availableField)) {
                        Map<String, Object> checkResult = checkNegativeRebateAccount(rebateAccount, billNo, availableField);
                        if (checkResult != null) {
                            checkResults.add(checkResult);
                            // A failed negative-balance check stops processing all remaining rows.
                            // Accounts already collected in rebateAccountMap are still updated and
                            // their flow records saved below.
                            break;
                        }
                    }
                }
                if (StringUtils.equals(positiveCtrl, "1")) {
                    if (rebateAccountProperties.containsKey(availableField)) {
                        Map<String, Object> checkResult = checkPositiveRebateAccount(rebateAccount, billNo, availableField);
                        if (checkResult != null) {
                            checkResults.add(checkResult);
                            // A failed positive-balance check skips only this row. The account is
                            // not re-registered for it, and no flow record is built for it.
                            continue;
                        }
                    }
                }

                if (bIsNew) {
                    // A new account is saved here, before flow records that refer to it are built.
                    // It is written again by the bulk update after the loop.
                    SaveServiceHelper.save(new DynamicObject[] { rebateAccount });
                }
                // 生成流水
                List<DynamicObject> flowRecords = getFlowRecords(dataRow, balUpdateRule, hasFlowFieldMap, operateKey, operateName, flowTypes, hasUpdateFieldMap, beforeAmountMap, afterAmountMap, amountValueMap, rebateAccount);
                if (flowRecords != null) {
                    saveFlowRecordList.addAll(flowRecords);
                }
                rebateAccountMap.put(filterKey, rebateAccount);
            }
        }

        // Accounts and flow records are written only when at least one row reached an account.
        // Each saved flow record yields one success result.
        if (rebateAccountMap.size() > 0) {
            SaveServiceHelper.update(rebateAccountMap.values().toArray(new DynamicObject[0]));
            SaveServiceHelper.save(saveFlowRecordList.toArray(new DynamicObject[0]));
            Set<String> flowRecordIds = new HashSet<>(saveFlowRecordList.size());
            for (DynamicObject flowRecord : saveFlowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "BalanceServiceHelper_2", "occ-occba-business", new Object[0]));
                result.put("rebateaccountid", DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount"));
                result.put("flowtype", "new");
                long flowRecordId = DynamicObjectUtils.getPkValue(flowRecord);
                result.put("flowrecordid", flowRecordId);
                flowRecordIds.add(String.valueOf(flowRecordId));
                result.put("flowobjid", flowRecord.getDataEntityType().getName());
                checkResults.add(result);
            }
            logger.info(String.format("更新资金池余额:%d 更新规则：%s 生成流水id:%s", billId, balUpdateRuleId, String.join(",", flowRecordIds.toArray(new String[0]))));
        }

        closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("更新资金池余额:%d 更新规则：%s 更新资金池 end:%d 耗时:%d ms", billId, balUpdateRuleId, closeUpdateTime, (closeUpdateTime - beginUpdateTime)));
        return checkResults;
    }
}
