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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occba.common.entity.OLog;

/**
 * 资金池余额变更服务
 */
public class BalanceServiceHelper {

    private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

    /**
     * Reverses the amounts in each flow record's "amountvalue" JSON by subtracting them from the
     * matching balance-table row, then recomputes the available field and saves. A null or empty
     * array throws inside the try and yields false. Missing rules or dimension config also yield
     * false. Records that cannot be matched are only logged and skipped, and the method still
     * returns true.
     */
    private static boolean saveRollbackRebateAccountEx(DynamicObject[] flowRecordData) {

        try {

            // The first record's property set is used for all records, so every record is expected
            // to share one entity type.
            DataEntityPropertyCollection flowProperties = flowRecordData[0].getDynamicObjectType().getProperties();

            // If the flow type has no "balupdaterule" field, this stays empty and the method
            // returns false below.
            Object[] balUpdateRuleIds = new Object[]{};
            if (flowProperties.containsKey("balupdaterule")) {
                balUpdateRuleIds = Arrays.stream(flowRecordData)
                        .map(x -> DynamicObjectUtils.getPkValue(x, "balupdaterule")).distinct().toArray();
            }

            DynamicObject[] balUpdateRuleData = null;
            MainEntityType balUpdateRuleType = EntityMetadataCache.getDataEntityType("ocdbd_balupdaterule");
            if (balUpdateRuleIds.length > 0) {
                balUpdateRuleData = BusinessDataServiceHelper.load(balUpdateRuleIds, balUpdateRuleType);
            }

            if (balUpdateRuleData == null || balUpdateRuleData.length == 0) {
                logger.info("异常回滚资金池余额:未获取到规则数据");
                return false;
            }

            Set<String> balObjIds = new HashSet<>(0);
            Map<Long, String> balUpdateRuleMap = new HashMap<>(0);
            for (DynamicObject balUpdateRuleItem : balUpdateRuleData) {

                long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRuleItem);
                String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRuleItem, "balobj");

                // 记录余额表标识
                balObjIds.add(balObjId);
                balUpdateRuleMap.put(balUpdateRuleId, balObjId);
            }

            List<DynamicObject> balDimConfigLst = getBalDimConfig(balObjIds);
            if (balDimConfigLst.size() == 0) {
                logger.info("异常回滚资金池余额:未获取到额维度配置");
                return false;
            }

            // These hold their value across iterations. If a field is absent, a record reuses the
            // previous record's id, or 0 for the first record.
            long balUpdateRuleId = 0L;
            long rebateAccountId = 0L;
            Map<String, Set<Long>> rebateAccountMap = new HashMap<>(0);
            for (DynamicObject flowRecordItem : flowRecordData) {

                if (flowProperties.containsKey("balupdaterule")) {
                    balUpdateRuleId = DynamicObjectUtils.getPkValue(flowRecordItem, "balupdaterule");
                }
                if (flowProperties.containsKey("rebateaccount")) {
                    rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
                }

                String balObjId = balUpdateRuleMap.get(balUpdateRuleId);

                if (rebateAccountMap.containsKey(balObjId)) {
                    Set<Long> rebateAccountIds = rebateAccountMap.get(balObjId);
                    rebateAccountIds.add(rebateAccountId);
                } else {
                    Set<Long> rebateAccountIds = new HashSet<>(0);
                    rebateAccountIds.add(rebateAccountId);
                    rebateAccountMap.put(balObjId, rebateAccountIds);
                }
            }

            // Each account is loaded once per balance table and shared by every flow record that
            // points at it. Several records on one account therefore subtract cumulatively from
            // the same object before the single save below.
            Map<String, List<DynamicObject>> rebateAccountDataMap = new HashMap<>(0);
            for (Map.Entry<String, Set<Long>> rebateAccountItem : rebateAccountMap.entrySet()) {
                MainEntityType rebateAccountType = EntityMetadataCache.getDataEntityType(rebateAccountItem.getKey());
                DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(rebateAccountItem.getValue().toArray(),
                        rebateAccountType);
                if (rebateAccountDataMap.containsKey(rebateAccountItem.getKey())) {
                    List<DynamicObject> rebateAccountList = rebateAccountDataMap.get(rebateAccountItem.getKey());
                    rebateAccountList.addAll(Arrays.asList(rebateAccounts));
                } else {
                    List<DynamicObject> rebateAccountList = new ArrayList<>(0);
                    rebateAccountList.addAll(Arrays.asList(rebateAccounts));
                    rebateAccountDataMap.put(rebateAccountItem.getKey(), rebateAccountList);
                }
            }

            DataEntityPropertyCollection properties = null;
            for (DynamicObject flowRecordItem : flowRecordData) {

                long flowRecordId = DynamicObjectUtils.getLong(flowRecordItem, "id");

                if (flowProperties.containsKey("rebateaccount")) {
                    rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
                }
                if (flowProperties.containsKey("balupdaterule")) {
                    balUpdateRuleId = DynamicObjectUtils.getPkValue(flowRecordItem, "balupdaterule");
                }

                // Lambdas need an effectively final copy of the loop variable.
                long finalBalUpdateRuleId = balUpdateRuleId;
                DynamicObject balUpdateRule = Arrays.stream(balUpdateRuleData)
                        .filter(x -> DynamicObjectUtils.getPkValue(x) == finalBalUpdateRuleId).findFirst().orElse(null);
                if (balUpdateRule == null) {
                    logger.info("异常回滚资金池余额:未获取到更新规则");
                    continue;
                }

                String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
                // 验证当前余额id是否存在记录余额表中
                boolean exist = QueryServiceHelper.exists(balObjId, rebateAccountId);
                if (!exist) {
                    logger.info(String.format("异常回滚资金池余额:未获取到余额表:%s 余额id:%d", balObjId, rebateAccountId));
                    continue;
                }

                // When several dimension configs share one balance table, the first in the cached
                // map's iteration order wins.
                DynamicObject balDimConfig = balDimConfigLst.stream()
                        .filter(x -> (DynamicObjectUtils.getStrPkValue(x, "balobj").equals(balObjId))).findFirst()
                        .orElse(null);
                if (balDimConfig == null) {
                    logger.info("异常回滚资金池余额:未获取到余额维度配置");
                    continue;
                }

                String balanceField = getAmountFieldKey("balancefield", balDimConfig, "balance");
                String occupyField = getAmountFieldKey("occupyfield", balDimConfig, "occupyamount");
                String availableField = getAmountFieldKey("availablefield", balDimConfig, "availablebalance");

                List<DynamicObject> rebateAccountList = rebateAccountDataMap.get(balObjId);
                if (rebateAccountList == null || rebateAccountList.size() == 0) {
                    logger.info(String.format("异常回滚资金池余额:未获取到余额表数据:%s", balObjIds));
                    continue;
                }

                long finalRebateAccountId = rebateAccountId;
                DynamicObject rebateAccount = rebateAccountList.stream()
                        .filter(x -> (DynamicObjectUtils.getPkValue(x) == finalRebateAccountId)).findFirst().orElse(null);
                if (rebateAccount == null) {
                    continue;
                }

                // The property set is taken from the first matched account and reused for later
                // accounts, even when they come from other balance tables.
                if (properties == null) {
                    properties = rebateAccount.getDynamicObjectType().getProperties();
                }

                if (flowProperties.containsKey("amountvalue")) {
                    String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
                    // The keys are balance-table field keys and the values are the amounts the
                    // original update applied. Keys that are not fields of the account are
                    // skipped.
                    JSONObject amountValue = JSONObject.parseObject(amountValueStr);
                    if (amountValue == null || amountValue.isEmpty()) {
                        continue;
                    }
                    for (String amountKey : amountValue.keySet()) {

                        if (!properties.containsKey(amountKey)) {
                            logger.info(String.format("异常回滚资金池余额:规则id:%d 余额id:%d 流水id:%d 余额表不存在字段标识:%s",
                                    balUpdateRuleId, rebateAccountId, flowRecordId, amountKey));
                            continue;
                        }

                        BigDecimal amount = DynamicObjectUtils.getBigDecimal(rebateAccount, amountKey);
                        // A value that is not numeric throws here. The catch then returns false
                        // before the save loop, so no account is saved.
                        BigDecimal updateAmount = new BigDecimal(convertObjectToString(amountValue.get(amountKey)));
                        // 余额减去更新值
                        BigDecimal afterAmount = amount.subtract(updateAmount);

                        rebateAccount.set(amountKey, afterAmount);

                        logger.info(String.format(
                                "异常回滚资金池余额:规则id:%d 余额id:%d 流水id:%d 更新方向：逆向 回滚字段：%s 原始值：%s 更新值：%s 更新后值：%s",
                                balUpdateRuleId, rebateAccountId, flowRecordId, amountKey, amount.toPlainString(),
                                updateAmount.toPlainString(), afterAmount.toPlainString()));
                    }
                } else {
                    logger.info(String.format("异常回滚资金池余额:流水表中不存在字段属性：%s", "amountvalue"));
                }

                // 重新计算可用余额
                BigDecimal balance = BigDecimal.ZERO;
                // A missing balance or occupy field counts as zero. The available field is written
                // only if it exists, so the log shows 0 otherwise.
                if (properties.containsKey(balanceField)) {
                    balance = DynamicObjectUtils.getBigDecimal(rebateAccount, balanceField);
                }

                BigDecimal occupyAmount = BigDecimal.ZERO;
                if (properties.containsKey(occupyField)) {
                    occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, occupyField);
                }

                BigDecimal available = BigDecimal.ZERO;
                if (properties.containsKey(availableField)) {
                    // With a balance of 70 and an occupied amount of 20, available becomes 50. Any
                    // rolled-back value of the available field itself is overwritten.
                    available = balance.subtract(occupyAmount);
                    rebateAccount.set(availableField, available);
                }

                logger.info(String.format(
                        "异常回滚资金池余额:规则id:%d 余额id:%d 流水id:%d 账户金额字段:%s-%s 占用金额字段:%s-%s 可用余额字段:%s-%s ",
                        balUpdateRuleId, rebateAccountId, flowRecordId, balanceField, balance.toPlainString(), occupyField,
                        occupyAmount.toPlainString(), availableField, available.toPlainString()));
            }

            // Saves run only after every record has been applied, one batch per balance table.
            for (Map.Entry<String, List<DynamicObject>> rebateAccountData : rebateAccountDataMap.entrySet()) {

                List<DynamicObject> rebateAccountLst = rebateAccountData.getValue();
                if (rebateAccountLst == null || rebateAccountLst.size() == 0) {
                    continue;
                }

                SaveServiceHelper.save(rebateAccountData.getValue().toArray(new DynamicObject[]{}));
            }
            return true;
        } catch (Exception ex) {
            logger.error(String.format("异常回滚资金池余额 saveRollbackRebateAccountEx ： %s", ex.getMessage()));
            return false;
        }
    }

    /**
     * A null or empty array is a no-op. The status is set on every record only when the first
     * record's type has "flowstatus". The records are then updated even if it does not.
     */
    private static void saveFlowRecord(DynamicObject[] flowRecords, String flowStatus) {

        if (flowRecords != null && flowRecords.length > 0) {

            DataEntityPropertyCollection flowProperties = flowRecords[0].getDynamicObjectType().getProperties();
            for (DynamicObject flowRecordItem : flowRecords) {
                if (flowProperties.containsKey("flowstatus")) {
                    flowRecordItem.set("flowstatus", flowStatus);
                }
            }
            SaveServiceHelper.update(flowRecords);
        }
    }

    /**
     * Returns null when the available balance is zero or more. Otherwise it returns a failure map
     * with success, billno, message and messagetype. The shortfall in the message is the negative
     * balance as stored, e.g. -15.
     */
    private static Map<String, Object> checkNegativeRebateAccount(DynamicObject rebateAccount, String billNo,
            String availableField) {

        Map<String, Object> checkResult = null;
        BigDecimal availableBalance = DynamicObjectUtils.getBigDecimal(rebateAccount, availableField);
        if (availableBalance.compareTo(BigDecimal.ZERO) < 0) {
            checkResult = new HashMap<>(0);
            checkResult.put("success", false);
            checkResult.put("billno", billNo);
            String rebateAccountNo = DynamicObjectUtils.getString(rebateAccount, "number");
            String message = String.format(
                    ResManager.loadKDString("单据：“%1$s”，资金池余额表：“%2$s”-可用余额不足，可用余额短缺：%3$s", "BalanceServiceHelper_13",
                            "occ-occba-business", new Object[]{}),
                    billNo, rebateAccountNo, availableBalance);
            checkResult.put("message", message);
            checkResult.put("messagetype", "error");

            logger.info(String.format("更新资金池余额 checkNegativeRebateAccount ： %s", message));
        }
        return checkResult;
    }

    /**
     * This mirrors the negative check. It returns null when the available balance is zero or less,
     * and a failure map when it is positive.
     */
    private static Map<String, Object> checkPositiveRebateAccount(DynamicObject rebateAccount, String billNo,
            String availableField) {

        Map<String, Object> checkResult = null;
        BigDecimal availableBalance = DynamicObjectUtils.getBigDecimal(rebateAccount, availableField);
        if (availableBalance.compareTo(BigDecimal.ZERO) > 0) {
            checkResult = new HashMap<>(0);
            checkResult.put("success", false);
            checkResult.put("billno", billNo);
            String message = ResManager.loadKDString("不允许更新后的可用余额为正数。", "BalanceServiceHelper_14",
                    "occ-occba-business", new Object[]{});
            checkResult.put("message", message);
            checkResult.put("messagetype", "error");

            logger.info(String.format("更新资金池余额 checkPositiveRebateAccount ： %s", message));
        }
        return checkResult;
    }

    private static DynamicObjectCollection getFlowRecordData(String flowObjId, Set<Long> billIds, String updateOpKey,
            String entityKey, long balUpdateRuleId) {

        // Only records with status "A" are matched, for these source bills and this bill entity.
        QFilter qFilter = new QFilter("sourcebillid", "in", billIds);
        qFilter.and("flowstatus", "=", "A");
        // 单据实体=创建时传参
        qFilter.and("billentity", "=", entityKey);

        // An empty operation key matches records of any operation.
        if (StringUtils.isNotEmpty(updateOpKey)) {
            // 操作=创建时传参
            qFilter.and("operation", "=", updateOpKey);
        }

        // A rule id of 0 or less matches any rule.
        if (balUpdateRuleId > 0L) {
            // 余额更新规则id
            qFilter.and("balupdaterule", "=", balUpdateRuleId);
        }

        String selectFields = "id,operation,operationname,sourcebillid,billentity,flowstatus,balupdaterule,rebateaccount,balflowtype,entry";

        logger.info("更新资金池余额:getFlowRecordData查询资金池流水");
        // The rows come back as query results under the selected fields only.
        return QueryServiceHelper.query(flowObjId, selectFields, qFilter.toArray());
    }

    private static List<DynamicObject> getBalDimConfig(Set<String> balObjIds) {

        QFilter qFilter = new QFilter("balobj", "in", balObjIds);
        String selectFields = String.join(",", "id", "balobj", "balancefield", "occupyfield", "availablefield");

        // Configs come from the cache keyed by primary key, so the order of the returned list
        // follows that map.
        Map<Object, DynamicObject> balDimConfigColl = BusinessDataServiceHelper.loadFromCache("ocdbd_baldimconfig",
                selectFields, qFilter.toArray());

        return balDimConfigColl.values().stream().collect(Collectors.toList());
    }
}
