package kd.occ.occba.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.optimize.OptimizeParamsUtil;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.common.entity.OLog;
import kd.occ.occba.common.entity.UpdateAccountParam;
import kd.occ.occba.common.util.Lock;

public class BalanceServiceHelper {
    private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

    /**
     * Number of distinct bills processed per transaction in update.
     */
    private static final int batchUpdateCount = OptimizeParamsUtil.getBalanceBatchUpdateCount();
    /**
     * Rule fields, with entry fields in "entry.field" form, covering dimensions, update values and
     * flow columns.
     */
    private final static List<String> _BalUpdateRuleFieldKeys = new ArrayList<String>();

    static {
        _BalUpdateRuleFieldKeys.add("id");
        _BalUpdateRuleFieldKeys.add("number");
        _BalUpdateRuleFieldKeys.add("name");
        _BalUpdateRuleFieldKeys.add("srcbill");
        _BalUpdateRuleFieldKeys.add("balobj");
        _BalUpdateRuleFieldKeys.add("flowobj");
        _BalUpdateRuleFieldKeys.add("updatetype");
        _BalUpdateRuleFieldKeys.add("updateopval");
        _BalUpdateRuleFieldKeys.add("updateopname");
        _BalUpdateRuleFieldKeys.add("rollbackopval");
        _BalUpdateRuleFieldKeys.add("rollbackopname");
        _BalUpdateRuleFieldKeys.add("status");
        _BalUpdateRuleFieldKeys.add("enable");
        _BalUpdateRuleFieldKeys.add("negativectrl");
        _BalUpdateRuleFieldKeys.add("positivectrl");
        _BalUpdateRuleFieldKeys.add("datafilterformula");
        _BalUpdateRuleFieldKeys.add("priority");
        _BalUpdateRuleFieldKeys.add("autoreoprollback");
        //维度设置
        _BalUpdateRuleFieldKeys.add("dimdataentity.id");
        _BalUpdateRuleFieldKeys.add("dimdataentity.seq");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimbalcol");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimbalcolname");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimvaltype");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimbillcolname");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimbillcol");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimfixedvalue");
        _BalUpdateRuleFieldKeys.add("dimdataentity.dimfixedvaluetext");
        //更新值
        _BalUpdateRuleFieldKeys.add("updatedataentity.id");
        _BalUpdateRuleFieldKeys.add("updatedataentity.seq");
        _BalUpdateRuleFieldKeys.add("updatedataentity.updatebalcol");
        _BalUpdateRuleFieldKeys.add("updatedataentity.updatebalcolname");
        _BalUpdateRuleFieldKeys.add("updatedataentity.updatevaltype");
        _BalUpdateRuleFieldKeys.add("updatedataentity.updatebillcolname");
        _BalUpdateRuleFieldKeys.add("updatedataentity.updatebillcol");
        _BalUpdateRuleFieldKeys.add("updatedataentity.isrollback");
        _BalUpdateRuleFieldKeys.add("updatedataentity.iscreateflow");
        //流水表设置
        _BalUpdateRuleFieldKeys.add("flowdataentity.id");
        _BalUpdateRuleFieldKeys.add("flowdataentity.seq");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowcol");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowcolname");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowvaltype");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowbillcolname");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowbillcol");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowfixedvalue");
        _BalUpdateRuleFieldKeys.add("flowdataentity.flowfixedvaluetext");
    }

    /**
     * 尝试上锁
     *
     * @return 上锁失败时的结果，否则为 null
     */

    private static Map<String, Object> tryLock(String entityKey, String operateKey,
                                               DynamicObject balUpdateRule, List<Map<String, Object>> dataList,
                                               Lock lock, List<Map<String, Object>> resultList) {
        Map<String, Object> checkResult = null;
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        DynamicObjectCollection dimColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
        DynamicObjectCollection updateColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        List<String> localKeys = new ArrayList<>(0);
        for (Map<String, Object> dataRow : dataList) {
            String billNo = convertObjectToString(dataRow.get("billno"));
            StringBuilder dimensionValue = new StringBuilder();
            String balObject = balUpdateRule.getDynamicObject("balobj").getPkValue().toString();
            dimensionValue.append(balObject + "_");
            for (DynamicObject dimension : dimColl) {
                String dimBillCol = DynamicObjectUtils.getString(dimension, "dimbillcol");
                String dimBalCol = DynamicObjectUtils.getString(dimension, "dimbalcol");
                String dimValType = DynamicObjectUtils.getString(dimension, "dimvaltype");
                // Dimensions with value type "0" and, for the rebate account object, the
                // accounttype dimension are left out of the key. Rows differing only in those
                // values share a lock.
                if (StringUtils.equals(dimValType, "0")
                        || balObject != null && "ocdbd_rebateaccount".equalsIgnoreCase(balObject)
                        && StringUtils.equals(dimBalCol, "accounttype")) {
                    continue;//直接跳过，不做判断
                }
                // A dimension whose bill column is absent from the row is dropped from the key
                // rather than written as null, which widens the lock.
                if (dataRow.containsKey(dimBillCol)) {
                    dimensionValue.append(dimBalCol + ":" + dataRow.get(dimBillCol) + ";");
                }
            }
            StringBuilder updateValue = new StringBuilder();
            for (DynamicObject updateItem : updateColl) {
                String updateBalCol = DynamicObjectUtils.getString(updateItem, "updatebalcol");
                String updateValType = DynamicObjectUtils.getString(updateItem, "updatevaltype");
                if (StringUtils.equals(updateValType, "0")) {
                    continue;//直接跳过，不做判断
                }
                if (dataRow.containsKey(updateBalCol)) {
                    updateValue.append(updateBalCol + ":" + dataRow.get(updateBalCol) + ";");
                }
            }
            // The key ignores the update values and the bill number, so two bills touching the
            // same balance dimensions contend for one key. For example, balance object 123 with
            // dimensions customer 5 and currency 1 gives "123_customer:5;currency:1;".
            String lockKey = dimensionValue.toString();
            // A key already taken in this call is not locked again, so several rows of one bill on
            // the same balance pass through under one lock.
            if (!localKeys.contains(lockKey)) {
                if (!lock.tryLock(lockKey)) {
                    checkResult = new HashMap<>(0);
                    checkResult.put("success", false);
                    checkResult.put("billno", billNo);
                    String messageTemplate = ResManager.loadKDString("单据对应的资金池余额存在并发锁（%1$s），请稍后再试。", "BalanceServiceHelper_0", "occ-occba-business", new Object[]{});
                    checkResult.put("message", String.format(messageTemplate, lockKey));
                    logger.info("BalanceService.tryLock获取锁失败: {}", messageTemplate);
                    logger.info("BalanceService.tryLock存在并发锁，排除此单更新资金池操作--单据类型：{} , 单据编号 ：{} ", entityKey, billNo);
                    // Rows already appended to resultList stay there, but the caller ignores them
                    // once a failure result is returned.
                    return checkResult;
                }
                logger.info("BalanceService.tryLock不存在并发锁，单据信息如下：");
                logger.info("单据类型：{} ，单据编号：{} ，操作：{} ，更新方向：{} ，本次资金池更新数据：{} ", entityKey, billNo, operateKey, updateType, updateValue.toString());
                logger.info("BalanceService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(billno:dimensionvalue) ： {}:{}", billNo, lockKey);
                localKeys.add(lockKey);
            }
            resultList.add(dataRow);
        }
        return checkResult;
    }


    /**
     * 接口入口
     */
    public static List<Map<String, Object>> update(BalanceServiceParam balServiceParam) {
        long beginUpdateTime = System.currentTimeMillis();
        List<Map<String, Object>> results = new ArrayList<>(0);
        logger.info("更新资金池余额update begin:" + beginUpdateTime);
        DynamicObject[] bills = balServiceParam.getBills();
        if (bills == null || bills.length == 0) {
            return results;
        }
        Lock lock = new Lock();
        Map<String, Object> params = balServiceParam.getParams();
        try {
            if (params != null && !params.isEmpty()) {
                updateRollbackEx(params);
            } else {
                //billid去重
                Set<Long> billIds = new HashSet<>(0);
                // Bills are grouped into batches of batchUpdateCount distinct ids. A bill repeated
                // in the input counts once toward the batch size.
                Set<DynamicObject> billDataSet = new HashSet<>(0);
                for (DynamicObject bill : bills) {
                    billDataSet.add(bill);
                    billIds.add(DynamicObjectUtils.getPkValue(bill));
                    if (billIds.size() == batchUpdateCount) {
                        logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                        _update(balServiceParam, billDataSet, lock, results);
                        billIds.clear();
                        billDataSet.clear();
                    }
                }

                // Flushes the last partial batch. For example, 250 bills with a batch count of 100
                // run as 100, 100 and 50.
                if (billIds.size() > 0 && billDataSet.size() > 0) {
                    logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                    _update(balServiceParam, billDataSet, lock, results);
                }
            }
        } finally {
            // Closing in finally releases the locks even when a batch throws.
            lock.close();
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额 update-- end 耗时 ： {} ms。", closeUpdateTime - beginUpdateTime);
        }

        return results;
    }

    /**
     * 更新资金池余额
     */
    private static void _update(BalanceServiceParam balServiceParam, Set<DynamicObject> billDataSet,
                                Lock lock, List<Map<String, Object>> results) {
        long currentUpdateTime = System.currentTimeMillis();
        try {
            String entityKey = balServiceParam.getEntityKey();
            String operateKey = balServiceParam.getOperateKey();
            String operateName = getOperationItem(entityKey, operateKey);
            List<DynamicObject> balUpdateRuleColl = balServiceParam.getBalUpdateRuleColl();
            List<DynamicObject> balDimConfigLst = balServiceParam.getBalDimConfigLst();
            List<Map<String, Object>> billResultList = balServiceParam.getBillResultList();
            Map<String, List<DynamicObject>> flowRecordMap = balServiceParam.getFlowRecordMap();
            Map<Long, Map<String, Map<String, String>>> hasFieldMap = balServiceParam.getHasFieldMap();
            Set<DynamicObject> rebateAccountSet = new HashSet<>(0);
            // Each batch runs in its own new transaction. It is committed only after every bill
            // and rule succeeds. An early return below skips the commit.
            try (TXHandle handle = TX.requiresNew()) {
                for (DynamicObject bill : billDataSet) {
                    long billId = DynamicObjectUtils.getPkValue(bill);
                    String billNo = DynamicObjectUtils.getString(bill, "billno");
                    logger.info(String.format("更新资金池余额:单据编码：%s,单据ID:%d", billNo, billId));
                    //更新规则循环
                    for (DynamicObject balUpdateRule : balUpdateRuleColl) {
                        long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                        logger.info(String.format("更新资金池余额:balUpdateRuleId:%s", balUpdateRuleId));
                        String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
                        String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
                        DynamicObject balDimConfig = balDimConfigLst.stream()
                                .filter(x -> DynamicObjectUtils.getStrPkValue(x, "balobj").equals(balObjId)).findFirst()
                                .orElse(null);
                        // A rule whose balance object has no dimension configuration is skipped
                        // for this bill.
                        if (balDimConfig == null) {
                            continue;
                        }
                        String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                        List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                        String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                        List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));
                        // Source rows are matched on both bill id and rule id, so one bill can
                        // have separate row sets per rule.
                        List<Map<String, Object>> dataList = billResultList.stream()
                                .filter(x -> stringToLong(x.get("id")) == billId
                                        && stringToLong(x.get("balupdateruleid")) == balUpdateRuleId)
                                .collect(Collectors.toList());
                        if (dataList.size() == 0) {
                            logger.info("更新资金池余额: 更新规则：%s 单据编号:%s 未查询到源单符合条件的数据", balUpdateRuleId, billNo);
                            continue;
                        }
                        logger.info("更新资金池余额:源单数据共：%d条 更新规则：%s 单据编号:%s", dataList.size(), balUpdateRuleId, billNo);
                        List<Map<String, Object>> dataResultList = new ArrayList<>(0);
                        // Reset for each rule, so the elapsed time logged at the end is measured
                        // from the last lock attempt, not from the batch start.
                        currentUpdateTime = System.currentTimeMillis();
                        logger.info(String.format("更新资金池余额:%s update---tryLock begin : %s(%s)", billNo, currentUpdateTime, new Date(currentUpdateTime)));
                        Map<String, Object> checkResult = tryLock(entityKey, operateKey, balUpdateRule, dataList, lock,
                                dataResultList);
                        logger.info(String.format("更新资金池余额:%s update---tryLock end : %s", billNo, System.currentTimeMillis()));
                        if (checkResult != null) {
                            results.add(checkResult);
                            // Clearing the shared row list after a failed lock means every later
                            // rule and bill in this batch, and in any later batch of the same
                            // call, finds no rows and is skipped, so one lock conflict stops all
                            // further updates from this call.
                            billResultList.clear();
                            continue;
                        }

                        if (dataResultList.size() == 0) {
                            continue;
                        }

                        UpdateAccountParam updateAccountParam = new UpdateAccountParam();
                        updateAccountParam.setEntityKey(entityKey);
                        updateAccountParam.setFlowObjId(flowObjId);
                        updateAccountParam.setOperateKey(operateKey);
                        updateAccountParam.setOperateName(operateName);
                        updateAccountParam.setBillId(billId);
                        updateAccountParam.setBillNo(billNo);
                        updateAccountParam.setBalUpdateRule(balUpdateRule);
                        updateAccountParam.setBalDimConfig(balDimConfig);
                        // A delete operation, or a rule whose rollback operation is configured as
                        // "delete", always takes the rollback path, regardless of the rule's
                        // status or enable flag.
                        if (StringUtils.equals(operateKey, "delete") || StringUtils.equals(rollbackOpVal, "delete")) {
                            //删除操作：回滚源单数据
                            logger.info("更新资金池余额:进入删除回滚操作");
                            boolean isSuccess = deleteRollback(handle, updateAccountParam, rebateAccountSet, results);
                            logger.info("更新资金池余额:删除回滚操作完成");
                            if (!isSuccess) {
                                // Stops the whole batch without committing. Results already added
                                // by the delete rollback are kept.
                                return;
                            }
                        } else {
                            boolean isUpdateOp = updateOps.contains(operateKey);
                            boolean isRollbackOp = rollbackOps.contains(operateKey);
                            if (!isUpdateOp && !isRollbackOp) {
                                continue;
                            }
                            String status = DynamicObjectUtils.getString(balUpdateRule, "status");
                            String enable = DynamicObjectUtils.getString(balUpdateRule, "enable");
                            // Only update operations require an audited ("C") and enabled ("1")
                            // rule. Rollback operations still run on a disabled rule.
                            if (isUpdateOp && (!"C".equals(status) || !"1".equals(enable))) {
                                continue;
                            }
                            List<DynamicObject> flowRecords = new ArrayList<>(0);
                            List<DynamicObject> flowRecordColl = flowRecordMap.get(flowObjId);
                            if (flowRecordColl != null && flowRecordColl.size() > 0) {
                                // Only flow records written by this bill, entity and rule under
                                // one of the rule's update operations are passed on.
                                flowRecords = flowRecordColl.stream()
                                        .filter(x -> DynamicObjectUtils.getLong(x, "sourcebillid") == billId
                                                && updateOps.contains(DynamicObjectUtils.getString(x, "operation"))
                                                && DynamicObjectUtils.getString(x, "billentity").equals(entityKey)
                                                && DynamicObjectUtils.getLong(x, "balupdaterule") == balUpdateRuleId)
                                        .collect(Collectors.toList());
                            }
                            updateAccountParam.setDataResultList(dataResultList);
                            updateAccountParam.setFlowRecords(flowRecords);
                            updateAccountParam.setHasFieldMap(hasFieldMap);
                            updateAccountParam.setIsUpdateOp(isUpdateOp);
                            updateAccountParam.setIsRollbackOp(isRollbackOp);
                            boolean isSuccess = updateRebateAccount(handle, updateAccountParam, rebateAccountSet, results);
                            if (!isSuccess) {
                                return;
                            }
                        }
                    }
                }
                // Cleared before commit because the set only gathers accounts touched within this
                // transaction.
                rebateAccountSet.clear();
                handle.commit();
            }
        } catch (Exception ex) {
            logger.info("更新资金池余额:更新异常,异常消息：{}", ex.getMessage());
        } finally {
            // Runs after every batch, on success, early return and exception alike.
            lock.close();
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额 update-- end 耗时 ： {} ms。", closeUpdateTime - currentUpdateTime);
        }
    }

}
