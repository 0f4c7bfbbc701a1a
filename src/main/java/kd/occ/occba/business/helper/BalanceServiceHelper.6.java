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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.OLog;
import kd.occ.occba.common.entity.UpdateAccountParam;

/**
 * Applies and saves balance-pool changes. This method reverses earlier flow records against the
 * balance table, then writes new flow records for the reversals.
 */
public class BalanceServiceHelper {

    /** 日志 */
    private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

    /**
     * 回滚余额
     * @param updateAccountParam 回滚参数
     * @param flowRecordData 可回滚数据集
     * @param rebateAccountSet 资金体余额信息
     * @return 回滚结果
     */
    private static List<Map<String, Object>> saveRollbackRebateAccount(
            UpdateAccountParam updateAccountParam,
            DynamicObject[] flowRecordData,
            Set<DynamicObject> rebateAccountSet) {
        // flowRecordData holds the flow records to reverse. rebateAccountSet is changed in place:
        // accounts loaded here are added to it, so later calls reuse the same objects.
        long billId = updateAccountParam.getBillId();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        long balUpdateRuleId = DynamicObjectUtils.getLong(balUpdateRule, "id");
        DynamicObject balDimConfig = updateAccountParam.getBalDimConfig();
        String operateKey = updateAccountParam.getOperateKey();
        String operateName = updateAccountParam.getOperateName();
        String updateType = updateAccountParam.getUpdateType();
        long beginRollbackTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 回滚资金池余额 begin:%d", billId, balUpdateRuleId, beginRollbackTime));

        // 回滚的余额信息
        List<Map<String, Object>> checkResults = new ArrayList<>(0);

        // 是否影响 负向控制
        String negativeCtrl = DynamicObjectUtils.getString(balUpdateRule, "negativectrl");
        // 是否影响 正向控制
        String positiveCtrl = DynamicObjectUtils.getString(balUpdateRule, "positivectrl");
        // 选择的余额表标识
        String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
        // 选择的流水表标识
        String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");

        // 获取流水信息中的资金体信息
        Set<Long> rebateAccountIds = new HashSet<>(0);
        // 流水类型信息
        Set<Long> balFlowTypeIds = new HashSet<>(0);
        for (DynamicObject flowRecordItem : flowRecordData) {
            long rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            rebateAccountIds.add(rebateAccountId);
            long balFlowTypeId = DynamicObjectUtils.getPkValue(flowRecordItem, "balflowtype");
            balFlowTypeIds.add(balFlowTypeId);
        }

        // 获取需要更新的信息
        List<DynamicObject> loadRebateAccountList = new ArrayList<>(0);
        // 传入的集合中没有该资金体信息
        Set<Long> noneMatchRebateAccountIds = new HashSet<>(0);
        for (long rebateAccountId : rebateAccountIds) {
            // Accounts already in the caller's set are reused rather than reloaded. Amount changes
            // therefore land on the objects the caller holds, and they build up across calls.
            if (rebateAccountSet.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId)) {
                noneMatchRebateAccountIds.add(rebateAccountId);
            } else {
                rebateAccountSet.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst()
                        .ifPresent(loadRebateAccountList::add);
            }
        }
        // Only ids missing from the set are loaded, using the entity named by the rule's balobj.
        if (noneMatchRebateAccountIds.size() > 0) {
            MainEntityType rebateAccountType = EntityMetadataCache.getDataEntityType(balObjId);
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(noneMatchRebateAccountIds.toArray(),
                    rebateAccountType);
            if (rebateAccounts != null && rebateAccounts.length > 0) {
                loadRebateAccountList.addAll(Arrays.asList(rebateAccounts));
                rebateAccountSet.addAll(Arrays.asList(rebateAccounts));
            }
        }

        // 流水类型信息
        List<DynamicObject> flowTypes = queryBalFlowType(balFlowTypeIds);

        // 要生成的流水
        List<DynamicObject> flowRecordList = new ArrayList<>(0);
        DynamicObjectCollection updateEntryColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule,
                "updatedataentity");
        String sourceBillNo = "";
        // 余额表 金额字段标识
        String balanceField = getAmountFieldKey("balancefield", balDimConfig, "balance");
        String occupyField = getAmountFieldKey("occupyfield", balDimConfig, "occupyamount");
        String availableField = getAmountFieldKey("availablefield", balDimConfig, "availablebalance");
        // Several flow records can point at the same account. Each one changes the same in-memory
        // object, so the amounts accumulate before the single save at the end.
        for (DynamicObject flowRecordItem : flowRecordData) {
            DataEntityPropertyCollection flowProperties = flowRecordItem.getDynamicObjectType().getProperties();
            // 资金体信息
            long rebateAccountId = 0L;
            long flowRecordId = DynamicObjectUtils.getLong(flowRecordItem, "id") ;
            if (flowProperties.containsKey("rebateaccount")) {
                rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
            }
            long finalRebateAccountId = rebateAccountId;
            DynamicObject rebateAccount = loadRebateAccountList.stream()
                    .filter(x -> DynamicObjectUtils.getPkValue(x) == finalRebateAccountId).findFirst().orElse(null);
            if (rebateAccount == null) {
                return checkResults;
            }

            DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();

            // 需要回滚的金额字段
            String updateFiledKey = flowRecordItem.getString("updatefieldkey");
            if (StringUtils.isEmpty(updateFiledKey)) {
                // 流水数据中无更新字段信息,不更新账户金额
                logger.info(String.format("回滚资金池余额，流水数据无更新字段标识，单据id:%d ,流水id:%d", billId, flowRecordId));
                continue;
            }
            // The before amount is read before any field of this record is changed. The after
            // amount is read further down, after the changes, so the two reads must stay on either
            // side of the loop.
            BigDecimal beforeAmount = BigDecimal.ZERO;
            // 更新前的金额
            if (properties.containsKey(updateFiledKey)) {
                beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, updateFiledKey);
            }
            // 需要更新金额值信息
            String amountValueStr = "";
            if (flowProperties.containsKey("amountvalue")) {
                amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
                logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新金额值：%s", billId, balUpdateRuleId, rebateAccountId,
                        flowRecordId, amountValueStr));
            }
            // When the flow has no amountvalue field the string stays empty. Null and {} are both
            // treated as nothing to reverse.
            JSONObject amountValue = JSONObject.parseObject(amountValueStr);
            JSONObject newAmountValue = new JSONObject();
            if (amountValue == null || amountValue.isEmpty()) {
                // 金额值为空
                logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新金额值为空", billId, balUpdateRuleId,
                        rebateAccountId, flowRecordId));
                continue;
            }

            for (String amountKey : amountValue.keySet()) {
                if (!properties.containsKey(amountKey)) {
                    logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 余额表不存在字段标识:%s", billId, balUpdateRuleId,
                            rebateAccountId, flowRecordId, amountKey));
                    continue;
                }

                // Only update type "2" checks the per-column isrollback flag. A column with no
                // entry in the rule's updatedataentity is still reversed.
                if (updateType.equals("2")) {
                    // 更新规则中该字段不允许回滚时跳过
                    DynamicObject updateEntry = updateEntryColl.stream()
                            .filter(x -> amountKey.equals(DynamicObjectUtils.getString(x, "updatebalcol"))).findFirst()
                            .orElse(null);
                    if (updateEntry != null) {
                        boolean isRollback = DynamicObjectUtils.getBoolean(updateEntry, "isrollback");
                        if (!isRollback) {
                            logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d %s不支持回滚", billId, balUpdateRuleId, amountKey));
                            continue;
                        }
                    }
                }

                // 账户当前金额
                BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                // 回滚金额值
                BigDecimal updateAmount = new BigDecimal(convertObjectToString(amountValue.get(amountKey)));
                // 增加or减少余额 1:减少,-1:增加
                String option;
                BigDecimal afterAmount ;
                // A zero or positive flow amount is subtracted and recorded as its negative. For
                // example, 500 with a flow of 100 becomes 400, and the new flow stores -100. A
                // negative amount is added back: 500 with -30 becomes 530, storing 30. Zero takes
                // the first branch and stores 0, so the key still counts as reversed.
                if (updateAmount.compareTo(BigDecimal.ZERO) >= 0) {
                    // 流水金额为正数时，回滚时应减少金额
                    afterAmount = amount.subtract(updateAmount.abs() );
                    rebateAccount.set(amountKey, afterAmount);
                    newAmountValue.put(amountKey, BigDecimal.ZERO.subtract(updateAmount.abs()));
                    option = "1";
                } else {
                    // 流水金额为负数时，回滚时应增加金额
                    afterAmount = amount.add(updateAmount.abs());
                    rebateAccount.set(amountKey, afterAmount);
                    newAmountValue.put(amountKey, updateAmount.abs());
                    option = "-1";
                }
                logger.info(String.format(
                        "回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 回滚字段:%s 原始值:%s 更新值:%s 更新方向:%s 更新后值:%s", billId,
                        balUpdateRuleId, rebateAccountId, flowRecordId, amountKey, amount.toPlainString(),
                        updateAmount.toPlainString(), option, afterAmount.toPlainString()));
            }

            // This is reached when every amount key was skipped. No availability recalculation and
            // no new flow are made for this record.
            if (newAmountValue.isEmpty()) {
                logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新金额后金额值为空", billId,
                        balUpdateRuleId, rebateAccountId, flowRecordId));
                continue;
            }

            // 更新账户表的可用金额
            // 账户金额
            BigDecimal balance = BigDecimal.ZERO;
            if (properties.containsKey(balanceField)) {
                balance = DynamicObjectUtils.getBigDecimal(rebateAccount, balanceField);
            }

            // 账户占用金额
            BigDecimal occupyAmount = BigDecimal.ZERO;
            if (properties.containsKey(occupyField)) {
                occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, occupyField);
            }

            // 可用金额
            BigDecimal available = BigDecimal.ZERO;
            // Available is recomputed only after the amount fields above are changed, so it
            // reflects the reversed values. For example, balance 400 minus occupy 150 gives 250.
            // It is written only when the account has the available field; otherwise the log shows
            // 0.
            if (properties.containsKey(availableField)) {
                available = balance.subtract(occupyAmount);
                rebateAccount.set(availableField, available);
            }
            logger.info(
                    String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 账户金额字段:%s-%s 占用金额字段:%s-%s 可用余额字段:%s-%s"
                            , billId, balUpdateRuleId, rebateAccountId, flowRecordId,
                            balanceField, balance.toPlainString(), occupyField, occupyAmount.toPlainString(),
                            availableField, available.toPlainString()));

            BigDecimal afterAmount = BigDecimal.ZERO;
            if (properties.containsKey(updateFiledKey)) {
                afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, updateFiledKey);
                // 更新后值
                logger.info(String.format(
                        "回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新后余字段:%s 计算后获取的更新后余额:%s", billId,
                        balUpdateRuleId, rebateAccountId, flowRecordId, updateFiledKey, afterAmount.toPlainString()));
            }
            if (properties.containsKey("updatedatetime")) {
                // 更新时间
                rebateAccount.set("updatedatetime", TimeServiceHelper.now());
            }
            // sourceBillNo is kept from earlier iterations when this flow record has no
            // sourcebillno field.
            if (flowProperties.containsKey("sourcebillno")) {
                // 来源单据
                sourceBillNo = DynamicObjectUtils.getString(flowRecordItem, "sourcebillno");
            }

            // A record that returns a check result from the negative or positive control gets no
            // reversal flow; its result is returned instead. These checks run only when the rule
            // flag is "1" and the account has the available field.
            if (StringUtils.equals(negativeCtrl, "1") && properties.containsKey(availableField)) {
                Map<String, Object> checkResult = checkNegativeRebateAccount(rebateAccount, sourceBillNo,
                        availableField);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    continue;
                }
            }

            if (StringUtils.equals(positiveCtrl, "1") && properties.containsKey(availableField)) {
                Map<String, Object> checkResult = checkPositiveRebateAccount(rebateAccount, sourceBillNo,
                        availableField);
                if (checkResult != null) {
                    checkResults.add(checkResult);
                    continue;
                }
            }

            // 生成回滚流水数据
            DynamicObject flowRecord = getFlowRecord(flowObjId, flowRecordItem, rebateAccountId, operateKey,
                    operateName, beforeAmount, afterAmount, newAmountValue, flowTypes);
            flowRecordList.add(flowRecord);

        }
        // Saving happens only when at least one account was matched. Accounts are updated first,
        // then the new flow records are saved.
        if (loadRebateAccountList.size() > 0) {
            SaveServiceHelper.update(loadRebateAccountList.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(flowRecordList.toArray(new DynamicObject[0]));
            Set<String> rollbackFlowRecordIds = new HashSet<>(0);
            for (DynamicObject flowRecord : flowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                long rollbackFlowRecordId = 0;
                long rebateAccountId = 0L;
                DataEntityPropertyCollection flowProperties = flowRecord.getDynamicObjectType().getProperties();
                if (flowProperties.containsKey("rebateaccount")) {
                    rebateAccountId = DynamicObjectUtils.getPkValue(flowRecord, "rebateaccount");
                }
                // The reversed flow is found by matching "entry" against the input records.
                // rollbackflowrecordid stays 0 when the field is absent or nothing matches.
                if (flowProperties.containsKey("entry")) {
                    long entryId = DynamicObjectUtils.getLong(flowRecord, "entry");
                    DynamicObject rollbackFlowRecord = Arrays.stream(flowRecordData)
                            .filter(x -> DynamicObjectUtils.getLong(x, "entry") == entryId).findFirst().orElse(null);
                    if (rollbackFlowRecord != null) {
                        rollbackFlowRecordId = DynamicObjectUtils.getLong(rollbackFlowRecord, "id");
                    }
                }
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "BalanceServiceHelper_2", "occ-occba-business"));
                result.put("rebateaccountid", rebateAccountId);
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                result.put("rollbackflowrecordid", rollbackFlowRecordId);
                // The set removes duplicate ids from the log line only. Each flow record still
                // gets its own result map.
                rollbackFlowRecordIds.add(String.valueOf(rollbackFlowRecordId));
                result.put("flowobjid", flowObjId);
                checkResults.add(result);
            }
            logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 回滚流水id:%s", billId, balUpdateRuleId,
                    String.join(",", rollbackFlowRecordIds.toArray(new String[0]))));
        }
        long closeUpdateTime = System.currentTimeMillis();
        logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d end:%d 耗时:%d ms", billId, balUpdateRuleId, closeUpdateTime,
                (closeUpdateTime - beginRollbackTime)));
        return checkResults;
    }

}
