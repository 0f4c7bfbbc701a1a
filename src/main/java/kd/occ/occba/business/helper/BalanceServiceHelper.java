/*
 * Keeps balance-table rows (fund pools) in step with business bills. queryBillData reads each
 * bill's rows under the matching balance update rules into a BalanceServiceParam, and update then
 * reads the rules, field maps, stored flows and rows from that param. For each bill and rule,
 * update locks the row's dimension key, adds or subtracts the configured amounts, and writes flow
 * records per updated field. Rollbacks replay stored flows in reverse, set them to flow status 'B'
 * and write reversing flows, while updateRollbackEx reverses flows listed by id in a params map.
 * Each batch of bills runs in its own new transaction, which is marked for rollback on the first
 * failing result, and every outcome is reported as a result map.
 */
package kd.occ.occba.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.optimize.OptimizeParamsUtil;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.common.entity.OLog;
import kd.occ.occba.common.entity.UpdateAccountParam;
import kd.occ.occba.common.util.Lock;

/**
 * Updates fund pool balances from bills according to balance update rules, writing flow records,
 * and rolls balances back from those flow records. Failures are reported as result maps with
 * success, billno, message and messagetype.
 *
 * 资金池服务类
 *
 * Builds balance flow records: new flows for balance field updates, and rollback flows copied from
 * an existing flow.
 *
 * Applies and saves balance-pool changes. This method reverses earlier flow records against the
 * balance table, then writes new flow records for the reversals.
 *
 * 资金池余额变更服务
 */
public class BalanceServiceHelper {
    private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

    /**
     * Number of distinct bills processed per transaction in update.
     * Bills are handled in groups of this size. For example, 250 bills with a size of 100 run as
     * 100, 100 and 50. A value of 0 or less never matches, so all bills go into the final group.
     */
    private static final int batchUpdateCount = OptimizeParamsUtil.getBalanceBatchUpdateCount();
    /**
     * getBalUpdateRule passes this list, joined with commas, as the select fields of the rule
     * query, so every rule field read later in this class has to appear here. Entry fields use the
     * 'entry.field' form so the dimension, update and flow entries arrive with the rule.
     */
    private final static List<String> _BalUpdateRuleFieldKeys = new ArrayList<String>();

    static {
        // Header fields: rule identity, the source bill, the balance and flow objects, the comma
        // lists of update and rollback operations, status and enable, the negative and positive
        // controls, the data filter formula, priority for ordering, and the auto rollback flag.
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
        // Stays null while every row gets its lock; the first failure builds this map and returns
        // it at once, so the scan stops there.
        Map<String, Object> checkResult = null;
        String updateType = DynamicObjectUtils.getString(balUpdateRule, "updatetype");
        DynamicObjectCollection dimColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
        DynamicObjectCollection updateColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
        // Keys already locked by this call for this rule, so rows that share a dimension key ask
        // the Lock only once.
        List<String> localKeys = new ArrayList<>(0);
        for (Map<String, Object> dataRow : dataList) {
            String billNo = convertObjectToString(dataRow.get("billno"));
            StringBuilder dimensionValue = new StringBuilder();
            // The key is the balance object id, an underscore, then one 'column:value;' pair per
            // dimension, e.g. balance object X with customer 101 and org 5 gives
            // 'X_customer:101;org:5;'.
            String balObject = balUpdateRule.getDynamicObject("balobj").getPkValue().toString();
            dimensionValue.append(balObject + "_");
            for (DynamicObject dimension : dimColl) {
                String dimBillCol = DynamicObjectUtils.getString(dimension, "dimbillcol");
                String dimBalCol = DynamicObjectUtils.getString(dimension, "dimbalcol");
                String dimValType = DynamicObjectUtils.getString(dimension, "dimvaltype");
                // Dimensions of value type '0', and the accounttype dimension when the balance
                // object is ocdbd_rebateaccount, are left out of the key, so rows that differ only
                // there share one lock.
                if (StringUtils.equals(dimValType, "0")
                        || balObject != null && "ocdbd_rebateaccount".equalsIgnoreCase(balObject)
                        && StringUtils.equals(dimBalCol, "accounttype")) {
                    continue;//直接跳过，不做判断
                }
                // A dimension whose bill column is not a key of the row adds nothing, so rows
                // missing different dimensions can still produce the same key.
                if (dataRow.containsKey(dimBillCol)) {
                    dimensionValue.append(dimBalCol + ":" + dataRow.get(dimBillCol) + ";");
                }
            }
            // updateValue only feeds the log line below; it plays no part in the lock key or the
            // result.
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
            String lockKey = dimensionValue.toString();
            // The Lock instance is shared by the whole batch and closed in _update's finally, so
            // keys taken for an earlier rule or bill stay held while later rules of the same batch
            // run.
            if (!localKeys.contains(lockKey)) {
                if (!lock.tryLock(lockKey)) {
                    // The failure entry has success, billno and message but no messagetype; the
                    // caller adds it to results and skips this rule for the bill.
                    checkResult = new HashMap<>(0);
                    checkResult.put("success", false);
                    checkResult.put("billno", billNo);
                    String messageTemplate = ResManager.loadKDString("单据对应的资金池余额存在并发锁（%1$s），请稍后再试。", "BalanceServiceHelper_0", "occ-occba-business", new Object[]{});
                    checkResult.put("message", String.format(messageTemplate, lockKey));
                    logger.info("BalanceService.tryLock获取锁失败: {}", messageTemplate);
                    logger.info("BalanceService.tryLock存在并发锁，排除此单更新资金池操作--单据类型：{} , 单据编号 ：{} ", entityKey, billNo);
                    return checkResult;
                }
                logger.info("BalanceService.tryLock不存在并发锁，单据信息如下：");
                logger.info("单据类型：{} ，单据编号：{} ，操作：{} ，更新方向：{} ，本次资金池更新数据：{} ", entityKey, billNo, operateKey, updateType, updateValue.toString());
                logger.info("BalanceService.tryLock构造lockkey用于判断是否存在并发锁，lockkey(billno:dimensionvalue) ： {}:{}", billNo, lockKey);
                localKeys.add(lockKey);
            }
            // Only rows whose key was locked reach the caller's list; when the method returns a
            // failure, rows added before it are left in the list but the caller ignores them.
            resultList.add(dataRow);
        }
        return checkResult;
    }


    /**
     * 接口入口
     */
    public static List<Map<String, Object>> update(BalanceServiceParam balServiceParam) {
        // Elapsed time is measured from here to the finally, across every batch of this call.
        long beginUpdateTime = System.currentTimeMillis();
        List<Map<String, Object>> results = new ArrayList<>(0);
        logger.info("更新资金池余额update begin:" + beginUpdateTime);
        DynamicObject[] bills = balServiceParam.getBills();
        // No bills means an empty result list, even when params are supplied, because this check
        // comes before the params branch.
        if (bills == null || bills.length == 0) {
            return results;
        }
        // One Lock serves every batch; the finally closes it even when a batch throws, and _update
        // also closes it after each batch.
        Lock lock = new Lock();
        Map<String, Object> params = balServiceParam.getParams();
        try {
            // A non-empty params map switches to id-driven reversal of flow records and skips all
            // bill batching; that path adds nothing to the returned results.
            if (params != null && !params.isEmpty()) {
                updateRollbackEx(params);
            } else {
                //billid去重
                Set<Long> billIds = new HashSet<>(0);
                // Batches are cut by the number of distinct bill ids, so a repeated id does not
                // advance the count; the bill objects themselves are kept in a separate set.
                Set<DynamicObject> billDataSet = new HashSet<>(0);
                for (DynamicObject bill : bills) {
                    billDataSet.add(bill);
                    // Each bill is added before the size test, so the bill that fills a batch is
                    // part of it.
                    billIds.add(DynamicObjectUtils.getPkValue(bill));
                    if (billIds.size() == batchUpdateCount) {
                        logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                        _update(balServiceParam, billDataSet, lock, results);
                        // _update has finished with both sets when it returns, so the same set
                        // objects are cleared and reused for the next batch.
                        billIds.clear();
                        billDataSet.clear();
                    }
                }

                // Runs the last partial batch; when the bill count was an exact multiple of the
                // batch size the sets were just cleared and this is skipped.
                if (billIds.size() > 0 && billDataSet.size() > 0) {
                    logger.info("更新资金池余额 update billIds: {}", StringUtils.join(billIds.toArray(), ","));
                    _update(balServiceParam, billDataSet, lock, results);
                }
            }
        } finally {
            // Closing again after _update's own close; the log then reports the total time of the
            // whole call.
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
        // Reset again before each tryLock, so the finally reports time since the last lock attempt
        // rather than since the batch began.
        long currentUpdateTime = System.currentTimeMillis();
        try {
            String entityKey = balServiceParam.getEntityKey();
            String operateKey = balServiceParam.getOperateKey();
            String operateName = getOperationItem(entityKey, operateKey);
            List<DynamicObject> balUpdateRuleColl = balServiceParam.getBalUpdateRuleColl();
            List<DynamicObject> balDimConfigLst = balServiceParam.getBalDimConfigLst();
            // Rows from queryBillData for all bills and rules of this call; each row carries the
            // bill id under 'id' and its rule under 'balupdateruleid', which pick this bill's rows
            // below.
            List<Map<String, Object>> billResultList = balServiceParam.getBillResultList();
            Map<String, List<DynamicObject>> flowRecordMap = balServiceParam.getFlowRecordMap();
            Map<Long, Map<String, Map<String, String>>> hasFieldMap = balServiceParam.getHasFieldMap();
            // Balance rows loaded or saved while handling this batch, shared with the rollback and
            // save steps so a later rule or bill reuses the in-memory object with its current
            // amounts instead of loading it again.
            Set<DynamicObject> rebateAccountSet = new HashSet<>(0);
            // One new transaction spans the whole batch: all bills and rules commit together, and
            // a markRollback from any step undoes every change made in the batch.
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
                        // A rule whose balance object has no dimension config is skipped for this
                        // bill without any result entry.
                        DynamicObject balDimConfig = balDimConfigLst.stream()
                                .filter(x -> DynamicObjectUtils.getStrPkValue(x, "balobj").equals(balObjId)).findFirst()
                                .orElse(null);
                        if (balDimConfig == null) {
                            continue;
                        }
                        String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                        List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                        String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                        List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));
                        // Ids are compared through stringToLong, so Long and String forms of the
                        // same id match, and a missing id becomes 0.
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
                        currentUpdateTime = System.currentTimeMillis();
                        logger.info(String.format("更新资金池余额:%s update---tryLock begin : %s(%s)", billNo, currentUpdateTime, new Date(currentUpdateTime)));
                        // Locks each distinct dimension key of this bill's rows; dataResultList
                        // receives the rows that passed.
                        Map<String, Object> checkResult = tryLock(entityKey, operateKey, balUpdateRule, dataList, lock,
                                dataResultList);
                        logger.info(String.format("更新资金池余额:%s update---tryLock end : %s", billNo, System.currentTimeMillis()));
                        // A lock failure is reported and the rule is skipped for this bill;
                        // billResultList is also emptied, so every later rule and bill handled
                        // from this param finds no rows and is skipped.
                        if (checkResult != null) {
                            results.add(checkResult);
                            billResultList.clear();
                            continue;
                        }

                        // When tryLock succeeds it passes every row of dataList through, so this
                        // list matches dataList here.
                        if (dataResultList.size() == 0) {
                            continue;
                        }

                        // Carries the bill, rule and config to the rollback or save step; those
                        // steps also write into it, setting the update type and, for an auto
                        // rollback, a changed operate name.
                        UpdateAccountParam updateAccountParam = new UpdateAccountParam();
                        updateAccountParam.setEntityKey(entityKey);
                        updateAccountParam.setFlowObjId(flowObjId);
                        updateAccountParam.setOperateKey(operateKey);
                        updateAccountParam.setOperateName(operateName);
                        updateAccountParam.setBillId(billId);
                        updateAccountParam.setBillNo(billNo);
                        updateAccountParam.setBalUpdateRule(balUpdateRule);
                        updateAccountParam.setBalDimConfig(balDimConfig);
                        // A delete run, or a rule whose rollback operation is 'delete', reverses
                        // the bill's stored flows without checking the rule's status, enable flag
                        // or operation lists.
                        if (StringUtils.equals(operateKey, "delete") || StringUtils.equals(rollbackOpVal, "delete")) {
                            //删除操作：回滚源单数据
                            logger.info("更新资金池余额:进入删除回滚操作");
                            boolean isSuccess = deleteRollback(handle, updateAccountParam, rebateAccountSet, results);
                            logger.info("更新资金池余额:删除回滚操作完成");
                            // A failed step has already added its results and marked the
                            // transaction; returning skips commit, and bills later in this batch
                            // are neither processed nor reported.
                            if (!isSuccess) {
                                return;
                            }
                        } else {
                            // A rule that lists this operation as neither update nor rollback does
                            // nothing for this bill.
                            boolean isUpdateOp = updateOps.contains(operateKey);
                            boolean isRollbackOp = rollbackOps.contains(operateKey);
                            if (!isUpdateOp && !isRollbackOp) {
                                continue;
                            }
                            String status = DynamicObjectUtils.getString(balUpdateRule, "status");
                            String enable = DynamicObjectUtils.getString(balUpdateRule, "enable");
                            // Only update operations need status 'C' and enable '1'; a rollback
                            // operation still runs under a rule that is disabled or in another
                            // status.
                            if (isUpdateOp && (!"C".equals(status) || !"1".equals(enable))) {
                                continue;
                            }
                            // Stored flows of this bill made by one of the rule's update
                            // operations on this entity and rule, taken from the flows
                            // _queryBillData queried with status 'A'; these are what a rollback or
                            // auto rollback reverses.
                            List<DynamicObject> flowRecords = new ArrayList<>(0);
                            List<DynamicObject> flowRecordColl = flowRecordMap.get(flowObjId);
                            if (flowRecordColl != null && flowRecordColl.size() > 0) {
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
                rebateAccountSet.clear();
                // Reached only when every bill and rule step of the batch returned success.
                handle.commit();
            }
        } catch (Exception ex) {
            // Any exception fails the whole batch with one entry whose billno lists every bill
            // number of the batch, comma-joined.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billDataSet.stream().map(x -> DynamicObjectUtils.getString(x, "billno")).collect(Collectors.joining(",")));
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.info("更新资金池余额:更新异常,异常消息：{}", ex.getMessage());
        } finally {
            // Releases every key taken in this batch, on success or failure, so the next batch
            // starts without them; update closes the same Lock once more at the end.
            lock.close();
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额 update-- end 耗时 ： {} ms。", closeUpdateTime - currentUpdateTime);
        }
    }

    /**
     * Handles one bill under one rule for an update or rollback operation: first reverses matching
     * earlier flows when needed, then applies and saves new amounts for update operations. A
     * missing field configuration returns false without a result entry or markRollback, so the
     * caller ends the batch with nothing reported for it.
     */
    private static boolean updateRebateAccount(TXHandle handle, UpdateAccountParam updateAccountParam, Set<DynamicObject> rebateAccountSet, List<Map<String, Object>> results) {
        String billNo = updateAccountParam.getBillNo();
        List<DynamicObject> flowRecords = updateAccountParam.getFlowRecords();
        Map<Long, Map<String, Map<String, String>>> hasFieldMap = updateAccountParam.getHasFieldMap();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        boolean isUpdateOp = updateAccountParam.getIsUpdateOp();
        boolean isRollbackOp = updateAccountParam.getIsRollbackOp();

        try {
            long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            // Field maps are built per rule by getDataList; when getBillData returned early for
            // the rule, its maps stay empty and this step stops here.
            Map<String, Map<String, String>> hasFields = hasFieldMap.get(balUpdateRuleId);
            if (hasFields == null || hasFields.isEmpty()) {
                logger.info(String.format("更新资金池余额:%s 获取字段配置失败", billNo));
                return false;
            }

            // hasdimfield maps a balance column to the row key holding its value; the update and
            // flow maps below work the same way, and all three must be non-empty to go on.
            Map<String, String> hasDimFieldMap = hasFields.getOrDefault("hasdimfield", new HashMap<>(0));
            if (hasDimFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasdimfield获取维度字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasUpdateFieldMap = hasFields.getOrDefault("hasupdatefield", new HashMap<>(0));
            if (hasUpdateFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasupdatefield获取更新数据字段配置失败", billNo));
                return false;
            }

            Map<String, String> hasFlowFieldMap = hasFields.getOrDefault("hasflowfield", new HashMap<>(0));
            if (hasFlowFieldMap.size() == 0) {
                logger.info(String.format("更新资金池余额:%s hasflowfield获取流水字段配置失败", billNo));
                return false;
            }

            //回滚操作或开启自动回滚的更新操作，先按已有流水回滚
            boolean autoReOpRollback = DynamicObjectUtils.getBoolean(balUpdateRule, "autoreoprollback");
            // Earlier flows are reversed for a rollback operation, or for an update operation when
            // autoreoprollback is set, so an update run again on the same bill first undoes the
            // amounts its previous flows recorded; with no earlier flows nothing is reversed.
            if (flowRecords != null && flowRecords.size() > 0 && (isRollbackOp || (isUpdateOp && autoReOpRollback))) {
                logger.info(String.format("更新资金池余额:%s 更新规则：%s 回滚流水条数:%d", billNo, balUpdateRuleId, flowRecords.size()));
                // Duplicate flow ids are removed before loading, so each flow is reversed at most
                // once here.
                Object[] flowRecordIds = flowRecords.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();

                String updateType;
                // Update type '1' marks a reversal before re-updating and '2' a rollback
                // operation; only '2' makes saveRollbackRebateAccount honour each field's
                // isrollback flag.
                if (isUpdateOp && autoReOpRollback) {
                    updateType = "1";
                } else  {
                    updateType = "2";
                }

                logger.info(String.format("更新资金池余额:%s 更新规则：%s updateType:%s", billNo, balUpdateRuleId, updateType));

                updateAccountParam.setUpdateType(updateType);
                List<Map<String, Object>> checkResults = rollbackRebateAccount(updateAccountParam, flowRecordIds, rebateAccountSet);
                results.addAll(checkResults);
                // An empty list fails too: rollbackRebateAccount produces success entries only for
                // reversal flows it saved, so reversing nothing aborts the batch.
                if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(boolean)x.get("success"))) {
                    handle.markRollback();
                    return false;
                }
            }

            // Rollback operations stop after the reversal; only update operations write new
            // amounts and flows.
            if (isUpdateOp) {
                List<Map<String, Object>> checkResults = saveRebateAccount(updateAccountParam, hasDimFieldMap, hasUpdateFieldMap, hasFlowFieldMap, rebateAccountSet);
                results.addAll(checkResults);
                // saveRebateAccount gives success entries only for flows it saved, so a bill whose
                // rows produced no flow also aborts the batch.
                if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(boolean)x.get("success"))) {
                    handle.markRollback();
                    return false;
                }
            }
        } catch (Exception ex) {
            // An unexpected error becomes a failure entry for this bill and marks the whole batch
            // transaction for rollback.
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("更新资金池余额:%s update---updateRebateAccount catch error :%s", billNo, ex.getMessage()));
            //回滚本次事务
            handle.markRollback();
            return false;
        }
        return true;
    }

    /**
     * 资金流水回滚
     */
    public static void updateRollbackEx(Map<String, Object> params) {
        // params is keyed by flow object id; each value is a map holding an optional
        // 'flowrecordids' set of flows to reverse and then delete, and an optional
        // 'rollbackflowrecordids' set of flows whose status is set to 'A'. Each flow object gets
        // its own new transaction, committed before the next one starts.
        if (params == null) {
            return;
        }

        // Both sets are reused and cleared at the start of each flow object.
        Set<Long> flowRecordIdSet = new HashSet<>(0);
        Set<Long> rollbackFlowRecordIdSet = new HashSet<>(0);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            flowRecordIdSet.clear();
            rollbackFlowRecordIdSet.clear();
            String flowObjId = param.getKey();
            // Unchecked cast; a value of another shape fails here with an exception before any
            // transaction for this flow object opens.
            Map<String, Set<Long>> flowRecordMap = (Map<String, Set<Long>>) param.getValue();
            if (flowRecordMap.containsKey("flowrecordids")) {
                Set<Long> flowRecordIds = flowRecordMap.get("flowrecordids");
                flowRecordIdSet.addAll(flowRecordIds);
            }

            if (flowRecordMap.containsKey("rollbackflowrecordids")) {
                Set<Long> rollbackFlowRecordIds = flowRecordMap.get("rollbackflowrecordids");
                rollbackFlowRecordIdSet.addAll(rollbackFlowRecordIds);
            }

            //valid FlowDatas
            if (flowRecordIdSet.size() > 0 || rollbackFlowRecordIdSet.size() > 0) {
                //获取事务处理
                try (TXHandle handle = TX.requiresNew()) {
                    MainEntityType flowRecordType = EntityMetadataCache.getDataEntityType(flowObjId);

                    // Reversal and deletion below run only when this load returns rows; the
                    // reversal itself is done by saveRollbackRebateAccountEx, not by the
                    // bill-driven rollback code.
                    DynamicObject[] newFlowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), flowRecordType);

                    if (newFlowRecordData != null && newFlowRecordData.length > 0) {
                        //根据流水记录回滚
                        boolean isSuccess = saveRollbackRebateAccountEx(newFlowRecordData);
                        // A failed reversal rolls back this flow object's transaction and returns,
                        // so flow objects later in the map are not processed while earlier ones
                        // stay committed.
                        if (!isSuccess) {
                            //回滚本次事务
                            handle.markRollback();
                            return;
                        }

                        // Reversed flows are deleted outright instead of being given a new status.
                        if (flowRecordIdSet.size() > 0) {
                            //回滚后直接删除
                            QFilter qFilter = new QFilter("id", "in", flowRecordIdSet.toArray());
                            DeleteServiceHelper.delete(flowObjId, qFilter.toArray());
                        }
                    }

                    // Runs whether or not any flow was reversed above; the listed flows are
                    // loaded, given status 'A' and saved in the same transaction.
                    if (rollbackFlowRecordIdSet.size() > 0) {
                        DynamicObject[] rollbackFlowRecords = BusinessDataServiceHelper.load(rollbackFlowRecordIdSet.toArray(), flowRecordType);
                        saveFlowRecord(rollbackFlowRecords, "A");
                    }

                    handle.commit();
                }
            }

        }
    }

    /**
     * 查询单据数据
     */
    public static Map<String,Object> queryBillData(DynamicObject[] bills, String operateKey) {
        long beginUpdateTime = System.currentTimeMillis();
        Map<String, Object> params = new HashMap<>(0);
        List<Map<String, Object>> results = new ArrayList<>(0);

        logger.info("更新资金池余额"+"update begin:"+beginUpdateTime);

        // Empty bills return an empty map, so none of the keys written below are present.
        if (bills == null || bills.length == 0) {
            return params;
        }

        // The entity type comes from the first bill, and every bill is treated as that type.
        String entityKey = bills[0].getDataEntityType().getName();
        BalanceServiceParam balServiceParam = new BalanceServiceParam();
        balServiceParam.setEntityKey(entityKey);
        balServiceParam.setOperateKey(operateKey);
        balServiceParam.setBills(bills);

        // Rules of this entity whose update or rollback list contains operateKey, ordered by
        // priority; an empty list is handled for delete in _queryBillData.
        List<DynamicObject> balUpdateRuleColl = getBalUpdateRule(entityKey, operateKey);
        balServiceParam.setBalUpdateRuleColl(balUpdateRuleColl);

        try {
            Set<Long> billIds = new HashSet<>(0);
            Set<DynamicObject> billDataSet = new HashSet<>(0);
            // Batched like update, by distinct bill ids; each batch appends to the same param's
            // flow map and row list, so the returned collections cover all batches.
            for(DynamicObject bill : bills) {
                billDataSet.add(bill);
                billIds.add(DynamicObjectUtils.getPkValue(bill));

                //按批量条数分批处理
                if (billIds.size() == batchUpdateCount) {
                    logger.info("更新资金池余额"+" update billIds: {}", StringUtils.join(billIds.toArray(),","));

                    //执行更新
                    _queryBillData(billIds, billDataSet, balServiceParam, results);
                    billIds.clear();
                    billDataSet.clear();

                }
            }

            if (billIds.size() > 0 && billDataSet.size() > 0) {
                logger.info("更新资金池余额"+" update billIds: {}", StringUtils.join(billIds.toArray(),","));

                //执行更新
                _queryBillData(billIds, billDataSet, balServiceParam, results);
            }

            params.put("entityKey", balServiceParam.getEntityKey());
            params.put("operateKey", balServiceParam.getOperateKey());
            params.put("bills", balServiceParam.getBills());
            params.put("balUpdateRuleColl", balServiceParam.getBalUpdateRuleColl());
            params.put("hasFieldMap", balServiceParam.getHasFieldMap());
            params.put("flowRecordMap", balServiceParam.getFlowRecordMap());
            params.put("balDimConfigLst", balServiceParam.getBalDimConfigLst());
            params.put("fullColMap", balServiceParam.getFullColMap());
            params.put("billResultList", balServiceParam.getBillResultList());
            // results gathers the failure entries raised while validating rules and flow objects
            // and while loading rows.
            params.put("results", results);
        } finally {
            // 记录本次执行耗时
            long closeUpdateTime = System.currentTimeMillis();
            logger.info("更新资金池余额"+" update-- end 耗时 ： {} ms。", (closeUpdateTime - beginUpdateTime));
        }

        return params;
    }

    /**
     * An exception becomes a fail entry in results, and the caller gets whatever the param holds
     * at that point.
     */
    private static void _queryBillData(Set<Long> billIds, Set<DynamicObject> billDataSet, BalanceServiceParam balServiceParam, List<Map<String, Object>> results) {
        try {
            // 记录本次开始时间
            long currentUpdateTime = System.currentTimeMillis();

            logger.info("更新资金池余额:获取资金池余额更新规则 begin：{}", currentUpdateTime);

            String entityKey = balServiceParam.getEntityKey();
            String operateKey = balServiceParam.getOperateKey();
            Set<String> balObjIdSet = new HashSet<>(0);
            Set<String> flowObjIdSet = new HashSet<>(0);
            List<DynamicObject> balUpdateRuleColl = balServiceParam.getBalUpdateRuleColl();
            List<DynamicObject> balDimConfigLst = balServiceParam.getBalDimConfigLst();
            Map<String, List<DynamicObject>> flowRecordMap = balServiceParam.getFlowRecordMap();

            //删除时余额更新规则为空，再根据单据类型获取余额更新规则
            if (balUpdateRuleColl.size() == 0 && StringUtils.equals(operateKey, "delete")) {
                // With no rule matching 'delete', every rule whose source bill is this entity is
                // taken, whatever its operation lists; getBalUpdateRule applies no status filter
                // either.
                balUpdateRuleColl = getBalUpdateRule(entityKey, null);
                // Stored on the param, so later batches find a non-empty list and skip this
                // lookup.
                balServiceParam.setBalUpdateRuleColl(balUpdateRuleColl);
            }

            for (DynamicObject balUpdateRule : balUpdateRuleColl) {
                String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
                String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");

                // A rule without a flow object ends this batch's query after adding an error
                // entry, so no flows or rows are collected for the batch.
                if (!validateBalUpdateRule(balUpdateRule, results)) {
                    return;
                }

                balObjIdSet.add(balObjId);
                flowObjIdSet.add(flowObjId);
            }

            //valid balanceDimConfig
            if (balObjIdSet.size() > 0 && (balDimConfigLst == null || balDimConfigLst.size() == 0)) {
                // Loaded once, on the first batch that needs them, for all balance objects of the
                // rules; later batches reuse the list stored on the param.
                balDimConfigLst = getBalDimConfig(balObjIdSet);
                balServiceParam.setBalDimConfigLst(balDimConfigLst);
            }

            // Without any dimension config nothing more is collected for this batch and no failure
            // entry is added.
            if (balDimConfigLst.size() == 0) {
                logger.info("更新资金池余额"+":余额维度配置为空");
                return;
            }

            //valid FlowObjIds
            for (String flowObjId : flowObjIdSet) {
                // Each flow object must carry every field this class reads or writes; the first
                // one that fails stops the batch.
                if (!validateFlowObj(flowObjId, results)) {
                    return;
                }

                //getFlowRecordData
                DynamicObjectCollection flowRecordColl = getFlowRecordData(flowObjId, billIds, "", entityKey, 0);

                // Flows with status 'A' for these bills and this entity, across all operations and
                // rules (the empty operation and rule id 0 add no filter); flows from several
                // batches accumulate under one flow object key.
                if (flowRecordMap.containsKey(flowObjId)) {
                    List<DynamicObject> flowRecordValue = flowRecordMap.get(flowObjId);
                    flowRecordValue.addAll(flowRecordColl);
                } else {
                    flowRecordMap.put(flowObjId, flowRecordColl);
                }
            }

            //getDataList
            getDataList(billIds, billDataSet.toArray(new DynamicObject[0]), balServiceParam, results);
            // By here getDataList has filled the param's row list and per-rule field maps; its own
            // failures were added to results per rule.
            int billRowCount = 0;
            if (balServiceParam.getBillResultList() != null) {
                billRowCount = balServiceParam.getBillResultList().size();
            }
            logger.info(String.format("更新资金池余额:按照余额更新规则获取源单数据共：%d条", billRowCount));
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            // The failure entry's billno holds the comma-joined bill ids of the batch, not bill
            // numbers.
            result.put("billno", StringUtils.join(billIds.toArray(), ","));
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.info("更新资金池余额:更新异常,异常消息：{}", ex.getMessage());
        }
    }

    /**
     * 获取选择器
     */
    public static Set<String> getSelectors(String entityKey) {
        // Returns billno plus every source column named by one rule's dimension, update and flow
        // entries; blank columns are left out and the set drops duplicates.
        Set<String> selectors = new HashSet<>(0);
        selectors.add("billno");

        // Only a rule in status C and enabled is considered, and the operate key plays no part,
        // unlike getBalUpdateRule.
        QFilter qFilter = new QFilter("srcbill", "=", entityKey);
        qFilter.and("status", "=", BillStatus.C);
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Only the single rule returned by loadSingle contributes columns; with no rule the set
        // holds just billno.
        DynamicObject balUpdateRule = BusinessDataServiceHelper.loadSingle("ocdbd_balupdaterule", qFilter.toArray());
        if (balUpdateRule != null) {
            DynamicObjectCollection dimDataEntities = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "dimdataentity");
            if (dimDataEntities != null && dimDataEntities.size() > 0) {
                for(DynamicObject dimDataEntry : dimDataEntities) {
                    String dimBillCol = dimDataEntry.getString("dimbillcol");
                    if (StringUtils.isNotEmpty(dimBillCol)) {
                        selectors.add(dimBillCol);
                    }
                }
            }

            DynamicObjectCollection updateDataEntities = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
            if (updateDataEntities != null && updateDataEntities.size() > 0) {
                for(DynamicObject updateDataEntry : updateDataEntities) {
                    String updateBillCol = updateDataEntry.getString("updatebillcol");
                    if (StringUtils.isNotEmpty(updateBillCol)) {
                        selectors.add(updateBillCol);
                    }
                }
            }

            DynamicObjectCollection flowDataEntities = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "flowdataentity");
            if (flowDataEntities != null && flowDataEntities.size() > 0) {
                for(DynamicObject flowDataEntry : flowDataEntities) {
                    String flowBillCol = flowDataEntry.getString("flowbillcol");
                    if (StringUtils.isNotEmpty(flowBillCol)) {
                        selectors.add(flowBillCol);
                    }
                }
            }
        }

        return selectors;
    }

    /**
     * 删除的时候根据流水回滚
     */
    private static boolean deleteRollback(TXHandle handle,
                                          UpdateAccountParam updateAccountParam,
                                          Set<DynamicObject> rebateAccountSet,
                                          List<Map<String, Object>> results) {
        // On delete the flows are queried fresh from the database by bill, entity and rule, rather
        // than taken from the flowRecordMap filled during the query phase.
        String entityKey = updateAccountParam.getEntityKey();
        String flowObjId = updateAccountParam.getFlowObjId();
        long billId = updateAccountParam.getBillId();
        String billNo = updateAccountParam.getBillNo();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        try {

            // With no rule the id stays 0 and the flow query adds no rule filter.
            long balUpdateRuleId = 0;
            if (balUpdateRule != null) {
                balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            }

            // No operation filter is passed, so flows of every operation with status 'A' are
            // reversed.
            DynamicObjectCollection flowRecordColl = getFlowRecordData(flowObjId, Collections.singleton(billId), null, entityKey, balUpdateRuleId);
            // A bill with no status-'A' flows for this rule has nothing to reverse and counts as
            // success.
            if (flowRecordColl == null || flowRecordColl.size() <= 0) {
                return true;
            }

            logger.info("更新资金池余额:rollbackRebateAccount进入回滚处理");

            List<Map<String, Object>> checkResults = rollbackRebateAccount(updateAccountParam, flowRecordColl, rebateAccountSet);
            // An empty result list counts as success here, and successful entries are not added to
            // the caller's results; only failures are reported.
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> !(boolean) x.get("success"))) {
                results.addAll(checkResults);

                //回滚本次事务
                handle.markRollback();
                return false;
            }
        } catch (Exception ex) {
            Map<String, Object> result = new HashMap<>(0);
            result.put("success", false);
            result.put("billno", billNo);
            result.put("message", ex.getMessage());
            result.put("messagetype", "fail");
            results.add(result);
            logger.error(String.format("更新资金池余额:%s update---deleteRollback catch error : %s", billNo, ex.getMessage()));

            //回滚本次事务
            handle.markRollback();
            return false;
        }

        return true;
    }

    /**
     * 取流水记录（每批最多 5000 条）
     */
    private static DynamicObject[] loadFlowRecord(Object[] flowRecordIds, String flowObjId) {
        List<DynamicObject> flowRecords = new ArrayList<>(0);
        if (flowRecordIds == null || flowRecordIds.length == 0) {
            return flowRecords.toArray(new DynamicObject[0]);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(flowObjId);
        // Ids are de-duplicated within one chunk only, so an id repeated across two chunks is
        // loaded twice.
        Set<Object> flowRecordIdSet = new HashSet<>(0);
        for(Object flowRecordId : flowRecordIds) {
            flowRecordIdSet.add(flowRecordId);
            // Full chunks load as they fill; e.g. 12,000 ids load as 5,000, 5,000 and then 2,000
            // in the final step below.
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
        // Returns null, not an empty list, when no ids were given; getFlowRecords and
        // getFlowRecord check for null before using it.
        List<DynamicObject> flowTypes = null;
        if (balFlowTypeIds.size() > 0) {
            final String selectFields = "id,updatetrans,rollbackflowtype,rollbacktrans";
            QFilter qFilter = new QFilter("id", "in", balFlowTypeIds);
            // Loads only the fields used when writing flows: the update transaction for new flows,
            // and the rollback flow type and transaction for reversals.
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
        // For an update operation (a reversal before re-updating) the operate name is formatted
        // with resource BalanceServiceHelper_1; it is written back into updateAccountParam, so the
        // new flows of the following save step carry this name too.
        if (isUpdate) {
            operateName = String.format(ResManager.loadKDString("%1$s回滚", "BalanceServiceHelper_1", "occ-occba-business", new Object[0]), operateName);
        }
        try {
            String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
            DynamicObject[] flowRecordData = loadFlowRecord(flowRecordIds, flowObjId);
            updateAccountParam.setOperateName(operateName);
            checkResults = saveRollbackRebateAccount(updateAccountParam, flowRecordData, rebateAccountSet);
            // The reversed flows move to status 'B' when at least one entry succeeded, even if
            // others failed; those failures still abort the batch in updateRebateAccount.
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean)x.get("success"))) {
                saveFlowRecord(flowRecordData, "B");
            }
        } catch (Exception ex) {
            // The failure entry is appended to whatever results were already gathered, so the
            // caller sees both.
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
        // Delete-path overload: flow ids come from a queried collection and update type '3'
        // reverses every field of each flow without checking isrollback; the operate name is left
        // unchanged.
        String billNo = updateAccountParam.getBillNo();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        List<Map<String, Object>> checkResults = new ArrayList<>(0);
        try {
            String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(flowObjId);
            // All flows are loaded in one call, without the 5,000-id chunks of loadFlowRecord.
            Object[] flowRecordIds = flowRecordColl.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();
            DynamicObject[] flowRecordData = BusinessDataServiceHelper.load(flowRecordIds, entityType);
            logger.info("更新资金池余额:saveRollbackRebateAccount进入回滚处理");
            updateAccountParam.setUpdateType("3");
            checkResults = saveRollbackRebateAccount(updateAccountParam, flowRecordData, rebateAccountSet);
            logger.info("更新资金池余额:saveRollbackRebateAccount回滚处理完成" + convertObjectToString(checkResults));
            if (checkResults.size() > 0 && checkResults.stream().anyMatch(x -> (Boolean)x.get("success"))) {
                logger.info("更新资金池余额:saveFlowRecord进入保存流水处理");
                saveFlowRecord(flowRecordData, "B");
            }
        }
        catch (Exception ex) {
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
        // Applies one bill's rows under one rule: a first pass finds existing balance rows by
        // dimension filters, a second pass updates or creates them, checks the negative and
        // positive controls and builds flows, and the touched rows and flows are saved at the end,
        // each saved flow becoming one success entry.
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
        // Maps a filter key to the id of an existing balance row; the filter list's toString
        // serves as the dimension key, so both passes must build the filters in the same order.
        Map<String, Long> rebateAccountIdMap = new HashMap<>(16);
        List<DynamicObject> rebateAccountList = new ArrayList<>(10);
        // Maps a filter key to the balance row handled in this call, so several rows with the same
        // dimensions add up on one object before the final update.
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
                // The row's 'type' dimension value decides which dimensions are ignored: type 'A'
                // drops receivechannel and type 'B' drops org and customer, both from the filter
                // and from a new row.
                if ((rebateAccountType.equals("A") && balFieldKey.equals("receivechannel"))
                        || (rebateAccountType.equals("B") && (balFieldKey.equals("org") || balFieldKey.equals("customer")))) {
                    continue;
                }
                QFilter qFilter = new QFilter(balFieldKey, "=", dataRow.get(srcFieldKey));
                String dimValue = convertObjectToString(dataRow.get(srcFieldKey));
                // An empty or '0' value also matches rows where the column is null, e.g. customer
                // 0 matches customer = 0 or customer is null; a missing value reads as the text
                // 'null' and gets no such alternative.
                if (StringUtils.isEmpty(dimValue) || StringUtils.equals(dimValue, "0")) {
                    qFilter.or(balFieldKey, "is null", null);
                }
                qFilters.add(qFilter);
            }
            // Flow type ids are collected for every row, including rows whose balance row is
            // already known, since each row's flow looks up its own type.
            long balFlowTypeId = stringToLong(dataRow.get("balflowtype"));
            balFlowTypeIds.add(balFlowTypeId);
            String filterKey = qFilters.toString();
            // Rows sharing a dimension key are queried once.
            if (rebateAccountIdMap.containsKey(filterKey)) {
                continue;
            }
            logger.info(String.format("更新资金池余额:单据id:%d 按维度匹配资金池 获取维度匹配条件%s", billId, filterKey));
            // 这里只取资金池id
            DynamicObject rebateAccount = QueryServiceHelper.queryOne(balObjId, "id", qFilters.toArray(new QFilter[0]));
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
        // Rows already in rebateAccountSet, from an earlier rule or reversal of this batch, are
        // reused with their in-memory amounts; the rest are loaded below and added to the set.
        for(long rebateAccountId : rebateAccountIdMap.values()) {
            if (rebateAccountSet.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId)) {
                noneMatchRebateAccountIds.add(rebateAccountId);
                continue;
            }
            rebateAccountSet.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().ifPresent(rebateAccountList::add);
        }
        // Loads whenever any id was found, even when every row was already in the set and the id
        // array is empty.
        if (rebateAccountIdMap.size() > 0) {
            DynamicObjectType rebateAccountType = EntityMetadataCache.getDataEntityType(balObjId);
            DynamicObject[] rebateAccounts = BusinessDataServiceHelper.load(noneMatchRebateAccountIds.toArray(), rebateAccountType);
            rebateAccountList.addAll(Arrays.asList(rebateAccounts));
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
            // The second pass rebuilds the same filters so filterKey matches the first pass;
            // dimValues keeps the values in the map's iteration order for the dimcolkey hash.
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
            // Lookup order: a balance row already handled in this call, else a new row when the
            // first pass found none, else the loaded existing row.
            if (rebateAccountMap.containsKey(filterKey)) {
                rebateAccount = rebateAccountMap.get(filterKey);
            }
            else if (rebateAccountIdMap.get(filterKey) == null) {
                // 新建资金池
                rebateAccount = BusinessDataServiceHelper.newDynamicObject(balObjId);
                // A new row is enabled when the table has 'enable', numbered by the table's code
                // rule (getRebateAccountCode throws when none exists), and filled with this row's
                // dimension values.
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
                // Null when the id was found but the row is missing from the loaded list; such a
                // row is skipped and gets no flow.
                rebateAccount = rebateAccountList.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst().orElse(null);
            }

            // Skipped when the type rule excluded every dimension, leaving no dimension values.
            if (rebateAccount != null && dimValues.size() != 0) {
                if (rebateAccountProperties == null) {
                    rebateAccountProperties = rebateAccount.getDynamicObjectType().getProperties();
                }

                if (rebateAccountProperties.containsKey("dimcolkey")) {
                    // dimcolkey is the Base64 SHA-256 of the comma-joined dimension values, e.g.
                    // values '101' and '5' hash the text '101,5'.
                    String dimKey = String.join(",", dimValues);
                    String dimKeyValue = getSHA256Base64Str(dimKey);
                    rebateAccount.set("dimcolkey", dimKeyValue);
                }

                // 给资金池字段赋值
                getRebateAccount(billId, balUpdateRuleId, dataRow, hasUpdateFieldMap, rebateAccount, updateType, balDimConfig, beforeAmountMap, afterAmountMap, amountValueMap);
                // By here getRebateAccount has changed the update fields in place and recomputed
                // available as balance minus occupy, e.g. balance 100, occupy 30 and update type
                // '0' with 20 on balance give balance 120 and available 90.
                String billNo = convertObjectToString(dataRow.get("billno"));
                // A negative available amount fails the negative control and ends the loop, so no
                // later row of this bill is handled; rows handled before it are still saved below,
                // and the failure entry then makes the caller roll the batch back.
                if (StringUtils.equals(negativeCtrl, "1")) {
                    if (rebateAccountProperties.containsKey(availableField)) {
                        Map<String, Object> checkResult = checkNegativeRebateAccount(rebateAccount, billNo, availableField);
                        if (checkResult != null) {
                            checkResults.add(checkResult);
                            break;
                        }
                    }
                }
                // A positive available amount fails the positive control; unlike the negative
                // check it only skips this row, which then gets no flow, and a new row is neither
                // saved nor recorded.
                if (StringUtils.equals(positiveCtrl, "1")) {
                    if (rebateAccountProperties.containsKey(availableField)) {
                        Map<String, Object> checkResult = checkPositiveRebateAccount(rebateAccount, billNo, availableField);
                        if (checkResult != null) {
                            checkResults.add(checkResult);
                            continue;
                        }
                    }
                }

                // A new row is saved here, before the flows that reference its id are built; it is
                // saved again with the other rows at the end.
                if (bIsNew) {
                    SaveServiceHelper.save(new DynamicObject[] { rebateAccount });
                }
                // 生成流水
                List<DynamicObject> flowRecords = getFlowRecords(dataRow, balUpdateRule, hasFlowFieldMap, operateKey, operateName, flowTypes, hasUpdateFieldMap, beforeAmountMap, afterAmountMap, amountValueMap, rebateAccount);
                if (flowRecords != null) {
                    saveFlowRecordList.addAll(flowRecords);
                }
                // Recorded for existing rows too, so the next row with the same key reuses this
                // object with its updated amounts.
                rebateAccountMap.put(filterKey, rebateAccount);
            }
        }

        // All touched rows are updated and all flows saved in one call each; when no row was
        // handled nothing is written and the empty list fails the step in updateRebateAccount.
        if (rebateAccountMap.size() > 0) {
            SaveServiceHelper.update(rebateAccountMap.values().toArray(new DynamicObject[0]));
            SaveServiceHelper.save(saveFlowRecordList.toArray(new DynamicObject[0]));
            Set<String> flowRecordIds = new HashSet<>(saveFlowRecordList.size());
            for (DynamicObject flowRecord : saveFlowRecordList) {
                Map<String, Object> result = new HashMap<>(0);
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "BalanceServiceHelper_2", "occ-occba-business", new Object[0]));
                // Each success entry names the balance row and the new flow record with its flow
                // object, so callers can tie results to flows.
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

    /**
     * For each rule, either reads delete rows from the loaded bill objects or queries the source
     * bill and stores the rule's field maps and query column list on the param; exceptions are
     * caught per rule, so later rules still run.
     */
    private static void getDataList(Set<Long> billIds, DynamicObject[] bills, BalanceServiceParam balServiceParam,
                                    List<Map<String, Object>> results) {
        String entityKey = balServiceParam.getEntityKey();
        String operateKey = balServiceParam.getOperateKey();
        Map<Long, Map<String, Map<String, String>>> hasFieldMap = balServiceParam.getHasFieldMap();

        List<Map<String, Object>> resultList = balServiceParam.getBillResultList();
        List<DynamicObject> balUpdateRuleColl = balServiceParam.getBalUpdateRuleColl();
        Map<Long, String> fullColMap = balServiceParam.getFullColMap();
        Map<String, List<DynamicObject>> flowRecordMap = balServiceParam.getFlowRecordMap();
        String strBillId = StringUtils.join(billIds.toArray(), ",");
        for (DynamicObject balUpdateRule : balUpdateRuleColl) {
            try {
                long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
                String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
                String updateOpVal = DynamicObjectUtils.getString(balUpdateRule, "updateopval");
                List<String> updateOps = Arrays.asList(updateOpVal.split(","));
                String rollbackOpVal = DynamicObjectUtils.getString(balUpdateRule, "rollbackopval");
                List<String> rollbackOps = Arrays.asList(rollbackOpVal.split(","));
                // Deletion, or a rule whose rollback operation is configured as "delete" (the same
                // test as in _update), takes its rows from the loaded bill objects rather than
                // from stored flow data. This path fills the shared bill result list instead of the
                // per-rule field maps.
                if (StringUtils.equals(operateKey, "delete") || StringUtils.equals(rollbackOpVal, "delete")) { // 通过单据数据获取更新数据。
                    List<Map<String, Object>> dataList = getBillData(balUpdateRule, bills, entityKey, flowObjId);
                    if (dataList.size() > 0) {
                        resultList.addAll(dataList);
                    }
                } else {
                    // The operate key 'rollback' counts as a rollback for every rule here, even
                    // when the rule does not list it; _update tests the rule's own list alone.
                    boolean isUpdateOp = updateOps.contains(operateKey);
                    boolean isRollbackOp = rollbackOps.contains(operateKey) || StringUtils.equals("rollback", operateKey);
                    if (isUpdateOp || isRollbackOp) {
                        // An operation listed both as update and rollback is treated as an update.
                        boolean isRollback = !isUpdateOp;
                        Map<String, String> hasDimFieldMap = new HashMap<>(0);
                        Map<String, String> hasUpdateFieldMap = new HashMap<>(0);
                        Map<String, String> hasUpdateFieldNameMap = new HashMap<>(0);
                        Map<String, String> hasFlowFieldMap = new HashMap<>(0);
                        Map<String, String> hasFlowFieldNameMap = new HashMap<>(0);
                        Set<Long> updateBillIds = new HashSet<>(0);
                        updateBillIds.addAll(billIds);
                        // For a rollback, bills without an earlier update flow in flowRecordMap
                        // are dropped, and a rule with no stored flows at all is skipped.
                        if (isRollback) {
                            List<DynamicObject> flowRecordColl = flowRecordMap.get(flowObjId);
                            if (flowRecordColl == null || flowRecordColl.size() == 0) {
                                continue;
                            }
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
                        // Appends query rows straight into the param's shared row list and fills
                        // the field maps passed in; it returns null when the rule lacks a needed
                        // part.
                        String fullColKeyStr = getBillData(balUpdateRule, operateKey, updateBillIds, hasDimFieldMap, hasUpdateFieldMap,
                                hasUpdateFieldNameMap, hasFlowFieldMap, hasFlowFieldNameMap, isRollback, resultList);
                        Map<String, Map<String, String>> hasFields = new HashMap<>(0);
                        hasFields.put("hasdimfield", hasDimFieldMap);
                        hasFields.put("hasupdatefield", hasUpdateFieldMap);
                        hasFields.put("hasupdatefieldname", hasUpdateFieldNameMap);
                        hasFields.put("hasflowfield", hasFlowFieldMap);
                        hasFields.put("hasflowfieldname", hasFlowFieldNameMap);
                        // Replaces any maps stored for this rule by an earlier batch; they are
                        // rebuilt from the rule's configuration each time.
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

    /**
     * Builds delete rows from the in-memory bills instead of a query: for each bill with a stored
     * flow, dimension, update and flow values are merged into rows keyed by bill, entry or
     * subentry id.
     */
    private static List<Map<String, Object>> getBillData(DynamicObject balUpdateRule, DynamicObject[] bills, String entityKey, String flowObjId) {
        List<Map<String, Object>> resultList = new ArrayList<>(0);
        for (DynamicObject bill : bills) {
            long billId = DynamicObjectUtils.getPkValue(bill);
            // 校验单据是否有更新流水，没有更新流水，无需回滚。
            QFilter qFilter = new QFilter("sourcebillid", "=", billId);
            // The existence check uses the bill id only, regardless of flow status, entity or
            // rule.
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
                // Stamps the rule id on every row collected so far, including rows of earlier
                // bills; all of them belong to this rule.
                result.put("balupdateruleid", balUpdateRuleId);
            }
        }
        return resultList;
    }

    /**
     * Applies one row's update fields to a balance row and records, per field, the value before,
     * the value after and the signed change, which getFlowRecords writes into the flows.
     */
    private static void getRebateAccount(long billId, long balUpdateRuleId,
                                         Map<String, Object> dataRow,
                                         Map<String, String> hasUpdateFieldMap,
                                         DynamicObject rebateAccount,
                                         String updateType,
                                         DynamicObject balDimConfig,
                                         Map<String, BigDecimal> beforeAmountMap,
                                         Map<String, BigDecimal> afterAmountMap,
                                         Map<String, JSONObject> amountValueMap) {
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
            // A missing source value counts as zero; any present value must be a BigDecimal for
            // the cast.
            if (dataRow.get(srcFieldKey) != null) {
                updateValue = (BigDecimal) dataRow.get(srcFieldKey);
            }
            // Update type '0' adds and any other type subtracts: balance 100 with 20 becomes 120
            // under '0' and 80 otherwise, and amountValue stores the signed change, +20 or -20,
            // that a reversal later negates.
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
            // A field the balance table lacks still gets before and after entries, so a flow is
            // still written for it.
            if (rebateAccountProperties.containsKey(balFieldKey)) {
                rebateAccount.set(balFieldKey, value);
            }
            logger.info(String.format("更新资金池余额:单据id:%d 规则id:%d 余额id:%d 更新方向:%s 更新字段:%s 变更值:%s 变更后值:%s 更新后字段值：%s",
                    billId, balUpdateRuleId, rebateAccountId, option, balFieldKey, changeAmount.toPlainString(), value.toPlainString(), value.toPlainString()));
            amountValueMap.put(balFieldKey, amountValue);
            afterAmountMap.put(balFieldKey, value);
        }
        // available is recomputed once after all fields change; when the table has no available
        // column it is left alone and logged as 0.
        BigDecimal balance = BigDecimal.ZERO;
        if (rebateAccountProperties.containsKey(balanceField)) {
            balance = DynamicObjectUtils.getBigDecimal(rebateAccount, balanceField);
        }
        BigDecimal occupyAmount = BigDecimal.ZERO;
        if (rebateAccountProperties.containsKey(occupyField)) {
            occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, occupyField);
        }
        BigDecimal availableBalance = BigDecimal.ZERO;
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

    /**
     * A rule passes only when it names a flow object; billno is blank in the failure because the
     * check runs before any bill is handled.
     */
    private static boolean validateBalUpdateRule(DynamicObject balUpdateRule, List<Map<String, Object>> results) {
        String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");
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

    /**
     * Checks the flow object for nine fields; each missing one overwrites the message, so only the
     * last missing field in this order is reported.
     */
    private static boolean validateFlowObj(String flowObjId, List<Map<String, Object>> results) {
        Map<String, Object> checkResult = new HashMap<>(0);
        String message = "";
        checkResult.put("success", false);
        checkResult.put("billno", "");
        checkResult.put("messagetype", "error");
        MainEntityType flowEntityType = EntityMetadataCache.getDataEntityType(flowObjId);
        if(flowEntityType.findProperty("sourcebillid") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,sourcebillid不存在", "BalanceServiceHelper_4", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("flowstatus") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,flowstatus不存在", "BalanceServiceHelper_5", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("billentity") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,billentity不存在", "BalanceServiceHelper_6", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("operation") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,operation不存在", "BalanceServiceHelper_7", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("operationname") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,operationname不存在", "BalanceServiceHelper_8", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("balupdaterule") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,balupdaterule不存在", "BalanceServiceHelper_9", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("rebateaccount") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,rebateaccount不存在", "BalanceServiceHelper_10", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("balflowtype") == null){
            message =  String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,balflowtype不存在", "BalanceServiceHelper_11", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
        if(flowEntityType.findProperty("entry") == null){
            message = String.format(ResManager.loadKDString("更新资金池余额:流水表：%1$s,entry不存在", "BalanceServiceHelper_12", "occ-occba-business",
                    new Object[0]), flowObjId);
        }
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
        // The operate key must sit between commas in updateopval or rollbackopval, e.g. 'audit'
        // matches ',save,audit,' but not 'audit,submit'; no status or enable filter is applied
        // here.
        if (operateKey != null && !operateKey.isEmpty()) {
            QFilter operateKeyFilter = new QFilter("updateopval", "like", "%," + operateKey + ",%");
            operateKeyFilter.or("rollbackopval", "like", "%," + operateKey + ",%");
            qFilter.and(operateKeyFilter);
        }
        List<String> fieldsKeys = getBalUpdateRuleFieldKeys();
        String selectFields = StringUtils.join(fieldsKeys.toArray(), ",");
        Collection<DynamicObject> updateRules = BusinessDataServiceHelper.loadFromCache(
                "ocdbd_balupdaterule",
                selectFields,
                qFilter.toArray()).values();
        // Sorted by ascending priority, so lower numbers are applied first in _update.
        return updateRules.stream()
                .sorted(Comparator.comparing(x -> x.getInt("priority")))
                .collect(Collectors.toList());
    }

    private static List<String> getBalUpdateRuleFieldKeys() {
        return _BalUpdateRuleFieldKeys;
    }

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
		DynamicObjectType flowObjType = EntityMetadataCache.getDataEntityType(flowObjId);
		// Null only when the flow object's metadata cannot be found; saveRebateAccount then adds
		// no flows for this row.
		if (flowObjType == null) {
			return null;
		}
		DataEntityPropertyCollection flowObjProperties = flowObjType.getProperties();
		if (flowObjProperties == null) {
			return null;
		}
		List<DynamicObject> flowRecords = new ArrayList<>(hasUpdateFieldMap.size());
		DynamicObjectCollection updateEntryColl = DynamicObjectUtils.getDynamicObjectCollection(balUpdateRule, "updatedataentity");
		DataEntityPropertyCollection properties = rebateAccount.getDataEntityType().getProperties();
		// One flow per update field, built from the maps getRebateAccount filled for this same
		// row.
		for (Map.Entry<String, String> updateField : hasUpdateFieldMap.entrySet()) {
			String balFieldKey = updateField.getKey();
			// 变更前-变更后
			BigDecimal beforeAmount = beforeAmountMap.get(balFieldKey), afterAmount = afterAmountMap.get(balFieldKey);
			JSONObject amountValue = amountValueMap.get(balFieldKey);
			//当前字段是否需要生成流水
			DynamicObject updateEntry = updateEntryColl.stream().filter(x -> balFieldKey.equals(DynamicObjectUtils.getString(x, "updatebalcol"))).findFirst().orElse(null);
			// A field with no matching update entry still gets a flow; only an entry with
			// iscreateflow off suppresses it.
			if (updateEntry != null) {
				boolean isCreateFlow = DynamicObjectUtils.getBoolean(updateEntry, "iscreateflow");
				if (!isCreateFlow) {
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
				// Copies the mapped row values, e.g. an 'entry' mapping to 'entry_flow' puts the
				// queried entry id into the flow's entry field, which reversal later uses to match
				// flows.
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
				// amountvalue holds a one-key JSON object of field to signed change, e.g.
				// {"balance":-20}, which reversal reads back.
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
			// The flow's transaction comes from the row's flow type; a row without one leaves the
			// transaction unset.
			if (dataRow.containsKey("balflowtype")) {
				balFlowTypeId = stringToLong(dataRow.get("balflowtype"));
			}

			if (balFlowTypeId > 0 && flowTypes != null) {
				long finalBalFlowTypeId = balFlowTypeId;
				DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == finalBalFlowTypeId).findFirst()
						.orElse(null);
				if (flowType != null && flowObjProperties.containsKey("transaction")) {
					String updateTrans = convertObjectToString(flowType.get("updatetrans"));
					// 流水交易
					flowRecord.set("transaction", updateTrans);
				}
			}

			// 流水状态
			if (flowObjProperties.containsKey("flowstatus")) {
				// New flows start in status 'A', the status getFlowRecordData queries for
				// reversal.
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
				// updatename receives the trimmed field key itself, and only when the balance
				// table has that field.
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
		// Starts as a copy of every property of the flow being reversed except id, so the reversal
		// keeps its source bill, entry, rule and update field.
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
			// changeamount takes the 'balance' key first, then 'occupyamount', then the flow's own
			// update field; with the usual one-key amount value the single key is used.
			String updateFieldKey = DynamicObjectUtils.getString(flowRecord, "updatefieldkey");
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
			// The reversed flow's type selects the reversal's flow type and transaction from
			// flowTypes.
			balFlowTypeId = DynamicObjectUtils.getPkValue(originFlowRecord, "balflowtype");
		}

		if (balFlowTypeId > 0 && flowTypes != null) {
			long finalBalFlowTypeId = balFlowTypeId;
			DynamicObject flowType = flowTypes.stream().filter(x -> DynamicObjectUtils.getLong(x, "id") == finalBalFlowTypeId).findFirst()
					.orElse(null);
			if (flowType != null) {
				Object rollbackTrans = flowType.get("rollbacktrans");
				Long rollbackFlowTypeId = (Long) flowType.get("rollbackflowtype_Id");
				// The rollback flow type replaces the copied one only when its id is above 0,
				// while the transaction is always replaced with the rollback transaction, which
				// may be null.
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
			// Reversal flows carry status 'B'.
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
        // The first pass collects account and flow-type ids so each is loaded once.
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
        // Accounts already in rebateAccountSet are reused with their in-memory amounts; the others
        // are loaded and added to the set for later steps of the batch.
        for (long rebateAccountId : rebateAccountIds) {
            if (rebateAccountSet.stream().noneMatch(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId)) {
                noneMatchRebateAccountIds.add(rebateAccountId);
            } else {
                rebateAccountSet.stream().filter(x -> DynamicObjectUtils.getPkValue(x) == rebateAccountId).findFirst()
                        .ifPresent(loadRebateAccountList::add);
            }
        }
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
                continue;
            }

            DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();

            // 需要回滚的金额字段
            String updateFieldKey = flowRecordItem.getString("updatefieldkey");
            // A flow without updatefieldkey is skipped and gets no reversal.
            if (StringUtils.isEmpty(updateFieldKey)) {
                // 流水数据中无更新字段信息,不更新账户金额
                logger.info(String.format("回滚资金池余额，流水数据无更新字段标识，单据id:%d ,流水id:%d", billId, flowRecordId));
                continue;
            }
            // The current value of the flow's own update field, read before any change, becomes
            // the reversal's before amount.
            BigDecimal beforeAmount = BigDecimal.ZERO;
            // 更新前的金额
            if (properties.containsKey(updateFieldKey)) {
                beforeAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, updateFieldKey);
            }
            // 需要更新金额值信息
            String amountValueStr = "";
            if (flowProperties.containsKey("amountvalue")) {
                amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
                logger.info(String.format("回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新金额值：%s", billId, balUpdateRuleId, rebateAccountId,
                        flowRecordId, amountValueStr));
            }
            // amountvalue is the JSON written by getFlowRecords or getFlowRecord, mapping a field
            // to its signed change.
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

                // Only update type '2' (a rollback operation) honours isrollback; types '1' and
                // '3' reverse every field.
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
                // The stored change is negated: +20 on balance 120 gives 100 with a new change of
                // -20, and -20 on balance 80 gives 100 with +20.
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

            // When no field could be reversed no reversal flow is written; other fields of this
            // account may already have changed for earlier flows.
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
            if (properties.containsKey(updateFieldKey)) {
                afterAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, updateFieldKey);
                // 更新后值
                logger.info(String.format(
                        "回滚资金池余额:单据id:%d 规则id:%d 余额id:%d 流水id:%d 更新后余字段:%s 计算后获取的更新后余额:%s", billId,
                        balUpdateRuleId, rebateAccountId, flowRecordId, updateFieldKey, afterAmount.toPlainString()));
            }
            if (properties.containsKey("updatedatetime")) {
                // 更新时间
                rebateAccount.set("updatedatetime", TimeServiceHelper.now());
            }
            // sourceBillNo keeps its last value across flows, so a flow without the field reports
            // the previous flow's bill number in a control failure.
            if (flowProperties.containsKey("sourcebillno")) {
                // 来源单据
                sourceBillNo = DynamicObjectUtils.getString(flowRecordItem, "sourcebillno");
            }

            // A failed control check skips the reversal flow for this record, but the account
            // keeps its changed amounts and is still saved below; the failure entry then aborts
            // the caller's batch.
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
        // Saves every account loaded here, including those whose check failed, plus all reversal
        // flows; each reversal becomes one success entry.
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
                // The reversed flow is found by matching "entry" and "updatefieldkey", both copied
                // from it, against the input records.
                // rollbackflowrecordid stays 0 when the field is absent or nothing matches.
                if (flowProperties.containsKey("entry")) {
                    long entryId = DynamicObjectUtils.getLong(flowRecord, "entry");
                    String updateFieldKey = DynamicObjectUtils.getString(flowRecord, "updatefieldkey");
                    DynamicObject rollbackFlowRecord = Arrays.stream(flowRecordData)
                            .filter(x -> DynamicObjectUtils.getLong(x, "entry") == entryId
                                    && StringUtils.equals(DynamicObjectUtils.getString(x, "updatefieldkey"), updateFieldKey)).findFirst().orElse(null);
                    if (rollbackFlowRecord != null) {
                        rollbackFlowRecordId = DynamicObjectUtils.getLong(rollbackFlowRecord, "id");
                    }
                }
                result.put("success", true);
                result.put("messagetype", "success");
                result.put("message", ResManager.loadKDString("更新成功", "BalanceServiceHelper_2", "occ-occba-business"));
                result.put("rebateaccountid", rebateAccountId);
                // flowtype is 'new' here as well; rollbackflowrecordid is what marks these entries
                // as reversals.
                result.put("flowtype", "new");
                result.put("flowrecordid", DynamicObjectUtils.getPkValue(flowRecord));
                result.put("rollbackflowrecordid", rollbackFlowRecordId);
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

    /**
     * Reverses flows listed by id without any bill context: loads their rules and dimension
     * configs, subtracts each stored change from the account, recomputes available and saves per
     * balance table. Returns false when rules or configs cannot be found or on any exception; no
     * control checks run and no reversal flows are written.
     */
    private static boolean saveRollbackRebateAccountEx(DynamicObject[] flowRecordData) {

        try {

            // The caller passes a non-empty array, and the first record's properties are used for
            // every record.
            DataEntityPropertyCollection flowProperties = flowRecordData[0].getDynamicObjectType().getProperties();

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

            // These ids carry over between iterations, so a flow lacking the field reuses the
            // previous flow's value.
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
                // A record whose rule was not loaded is skipped here, as in the loop below.
                if (balObjId == null) {
                    continue;
                }

                if (rebateAccountMap.containsKey(balObjId)) {
                    Set<Long> rebateAccountIds = rebateAccountMap.get(balObjId);
                    rebateAccountIds.add(rebateAccountId);
                } else {
                    Set<Long> rebateAccountIds = new HashSet<>(0);
                    rebateAccountIds.add(rebateAccountId);
                    rebateAccountMap.put(balObjId, rebateAccountIds);
                }
            }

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

            for (DynamicObject flowRecordItem : flowRecordData) {

                long flowRecordId = DynamicObjectUtils.getLong(flowRecordItem, "id");

                if (flowProperties.containsKey("rebateaccount")) {
                    rebateAccountId = DynamicObjectUtils.getPkValue(flowRecordItem, "rebateaccount");
                }
                if (flowProperties.containsKey("balupdaterule")) {
                    balUpdateRuleId = DynamicObjectUtils.getPkValue(flowRecordItem, "balupdaterule");
                }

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
                // Each flow's account is checked against the database by id before it is changed.
                if (!exist) {
                    logger.info(String.format("异常回滚资金池余额:未获取到余额表:%s 余额id:%d", balObjId, rebateAccountId));
                    continue;
                }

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

                // Each account's own property set, as accounts can come from several balance tables.
                DataEntityPropertyCollection properties = rebateAccount.getDynamicObjectType().getProperties();

                if (flowProperties.containsKey("amountvalue")) {
                    String amountValueStr = DynamicObjectUtils.getString(flowRecordItem, "amountvalue");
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
                        // Subtracting the signed change reverses it: +20 on balance 120 gives 100,
                        // and -20 on balance 80 gives 100.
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
                if (properties.containsKey(balanceField)) {
                    balance = DynamicObjectUtils.getBigDecimal(rebateAccount, balanceField);
                }

                BigDecimal occupyAmount = BigDecimal.ZERO;
                if (properties.containsKey(occupyField)) {
                    occupyAmount = DynamicObjectUtils.getBigDecimal(rebateAccount, occupyField);
                }

                BigDecimal available = BigDecimal.ZERO;
                if (properties.containsKey(availableField)) {
                    available = balance.subtract(occupyAmount);
                    rebateAccount.set(availableField, available);
                }

                logger.info(String.format(
                        "异常回滚资金池余额:规则id:%d 余额id:%d 流水id:%d 账户金额字段:%s-%s 占用金额字段:%s-%s 可用余额字段:%s-%s ",
                        balUpdateRuleId, rebateAccountId, flowRecordId, balanceField, balance.toPlainString(), occupyField,
                        occupyAmount.toPlainString(), availableField, available.toPlainString()));
            }

            // Every account loaded for a balance table is saved, whether or not any flow changed
            // it.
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
     * Sets the status on every record and saves them: 'B' after a reversal, 'A' when restoring
     * listed flows; the property check uses the first record's type for all of them.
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
     * Returns null when available is zero or more; otherwise a failure naming the bill, the
     * account number and the negative available amount, e.g. -15.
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
     * Returns null when available is zero or less; a positive available, e.g. 5, gives a failure.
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

    /**
     * Queries status-'A' flows for the bills and entity; operation and rule filters are added only
     * when given (non-empty key, id above 0). Only the listed fields are selected, so full records
     * are loaded separately when flows are reversed.
     */
    private static DynamicObjectCollection getFlowRecordData(String flowObjId, Set<Long> billIds, String updateOpKey,
            String entityKey, long balUpdateRuleId) {

        QFilter qFilter = new QFilter("sourcebillid", "in", billIds);
        qFilter.and("flowstatus", "=", "A");
        // 单据实体=创建时传参
        qFilter.and("billentity", "=", entityKey);

        if (StringUtils.isNotEmpty(updateOpKey)) {
            // 操作=创建时传参
            qFilter.and("operation", "=", updateOpKey);
        }

        if (balUpdateRuleId > 0L) {
            // 余额更新规则id
            qFilter.and("balupdaterule", "=", balUpdateRuleId);
        }

        String selectFields = "id,operation,operationname,sourcebillid,billentity,flowstatus,balupdaterule,rebateaccount,balflowtype,entry";

        logger.info("更新资金池余额:getFlowRecordData查询资金池流水");
        return QueryServiceHelper.query(flowObjId, selectFields, qFilter.toArray());
    }

    /**
     * Loads dimension configs for the given balance objects with the fields naming their balance,
     * occupy and available columns.
     */
    private static List<DynamicObject> getBalDimConfig(Set<String> balObjIds) {

        QFilter qFilter = new QFilter("balobj", "in", balObjIds);
        String selectFields = String.join(",", "id", "balobj", "balancefield", "occupyfield", "availablefield");

        Map<Object, DynamicObject> balDimConfigColl = BusinessDataServiceHelper.loadFromCache("ocdbd_baldimconfig",
                selectFields, qFilter.toArray());

        return balDimConfigColl.values().stream().collect(Collectors.toList());
    }

	/**
	 * 根据余额更新规则的字段配置获取单据查询字段
	 */
	private static String getBillData(DynamicObject balUpdateRule, String operateKey, Set<Long> billIds,
			Map<String, String> hasDimFieldMap, Map<String, String> hasUpdateFieldMap,
			Map<String, String> hasUpdateFieldNameMap,

			Map<String, String> hasFlowFieldMap, Map<String, String> hasFlowFieldNameMap, boolean isRollback,
			List<Map<String, Object>> billResultList) {
		
		long beginUpdateLockTime = System.currentTimeMillis();
		long balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
		String strBillIds = StringUtils.join(billIds.toArray(), ",");
		logger.info(String.format("更新资金余额:%s update lock begin time: %s", strBillIds, new Date(beginUpdateLockTime)));
		logger.info(String.format("更新资金余额:%s update loop rule id : %s -----本次更新操作 :%s", strBillIds, balUpdateRuleId,
				operateKey));
		// Returns null, leaving the field maps partly or wholly empty, when the rule lacks a
		// source bill, balance or flow object, or a dimension, update or flow entry;
		// updateRebateAccount then stops on the empty maps.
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
		// Updates also apply the rule's data filter formula, while rollbacks take every listed
		// bill, so a bill updated earlier is reversed even if it no longer passes the filter.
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
		// Every query starts with id and billno; the dimension, update and flow columns follow,
		// aliased by the keys the field maps point at.
		dimFullColKeys.append("id,billno");
		StringBuilder dimColKeys = getDimensionConfig(balEntity, srcEntity, dimDataColl, hasDimFieldMap);
		if (StringUtils.isNotEmpty(dimColKeys)) {
			dimFullColKeys.append(",").append(dimColKeys);
		}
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
		// 按查询字段及过滤条件查询源单数据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceServiceHelper.getBillData", srcBillKey, fullColKeyStr, qFilters, null)) {
			// Each row becomes a map keyed by column alias plus balupdateruleid, appended to the
			// shared row list.
			billResultList.addAll(getDataList(dataSet, balUpdateRuleId));
		}
		return fullColKeyStr;
	}

	/**
	* 按单据头、分录、子分录数据组装结果数据
	*/
	private static void getBillData(List<Map<String, Object>> resultList, DynamicObjectCollection cfgColl,
			Map<String, Object> mapHead, List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry,
			String valTypeKey, String balColKey, String billColKey, String fixedValueKey) {
		// Rows are keyed at the deepest level with data: by detailid when subentries exist, else
		// entryid, else id. Called for the dimension, update and flow entries in turn, it extends
		// an existing row with the same key instead of adding a duplicate.
		if (!mapSubEntry.isEmpty()) {
			for (Map<String, Object> mapSubItem : mapSubEntry) {
				// A subentry is used only when its parent entry row exists in mapEntry.
				if (!mapEntry.isEmpty()) {
					Object billId = mapSubItem.get("id");
					Object entryId = mapSubItem.get("entryid");
					Object detailId = mapSubItem.get("detailid");
					Map<String, Object> dataItem = resultList.stream()
							.filter(x -> detailId.equals(x.get("detailid"))).findFirst().orElse(null);
					if (dataItem == null) {
						dataItem = new HashMap<>(0);
					}
					Map<String, Object> mapEntryItem = mapEntry.stream()
							.filter(x -> x.get("entryid").equals(entryId)).findFirst().orElse(null);
					if (mapEntryItem != null) {
						setDataItem(cfgColl, dataItem,
								mapHead, mapEntryItem, mapSubItem, valTypeKey,
								balColKey, billColKey, fixedValueKey);
						if (resultList.stream().noneMatch(x -> detailId.equals(x.get("detailid")))) {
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
				Map<String, Object> mapSubItem = new HashMap<>(0);
				Object billId = mapEntryItem.get("id");
				Object entryId = mapEntryItem.get("entryid");
				Map<String, Object> dataItem = resultList.stream().filter(x -> entryId.equals(x.get("entryid")))
						.findFirst().orElse(null);
				if (dataItem == null) {
					dataItem = new HashMap<>(0);
				}
				setDataItem(cfgColl, dataItem,
						mapHead, mapEntryItem, mapSubItem, valTypeKey, balColKey,
						billColKey, fixedValueKey);
				if (resultList.stream().noneMatch(x -> entryId.equals(x.get("entryid")))) {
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

	/**
	 * Copies one value under the balance column when the source map has the bill column; calls go
	 * head, entry, subentry, so a subentry value overwrites an entry value, which overwrites a
	 * head value.
	 */
	private static void setDataItem(Map<String, Object> mapData, Map<String, Object> dataItem,
			String colName, String billCol) {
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
			// Value type '1' maps a source bill column and '4' a fixed formula; other types add
			// nothing to the query or the map.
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
				// The map is written before the duplicate check, so two balance columns can share
				// one source column while it is selected once.
				if (dimBillCols.contains(dimBillCol)) {
					continue;
				}
				// Converted for master ids when configured; id and billno are skipped below
				// because the query already selects them.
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
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(dimFixedValue, CRFormula.class);
				String expression = formula.getExpression();

				// A fixed value is selected as a constant column aliased by the balance column
				// itself, which is why the map points the column at itself.
				hasDimFieldMap.put(dimBalCol, dimBalCol);
				if (dimBillCols.contains(dimBalCol)) {
					continue;
				}
				// The expression is quoted unless the balance column is numeric or long-typed base
				// data, e.g. A becomes 'A'.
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
			// Only value type '1' is read, so update entries of other types add no mapping and
			// their balance fields are not changed.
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
				// The column counts as seen even when it cannot be resolved, so a later entry with
				// the same column does not try again; an empty bill column stays in the map and
				// reads as zero later.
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
		return updateFullColKeys.toString();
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
			// Every flow column gets a name entry, even if no value is mapped to it.
			if (StringUtils.isEmpty(flowCol)) {
				continue;
			}
			// 流水表字段及对应名称
			hasFlowFieldNameMap.put(flowCol, flowColName);

			String flowValType = DynamicObjectUtils.getString(flowData, "flowvaltype");
			// Source columns get a '_flow' suffix: flow column 'entry' becomes 'entry_flow',
			// others use the bill column, e.g. 'customer' becomes 'customer_flow'; the two
			// branches below differ only in the leading comma.
			if (StringUtils.equals(flowValType, "1")) {
				String colFullColKey = getColFullColKey(srcEntity, flowBillCol);
				// 字段全名
				if (StringUtils.isEmpty(colFullColKey)) {
					continue;
				}
				// 第一次拼接 不需要添加","
				if (StringUtils.isEmpty(flowFullColKeys)) {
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
				// Value type '2' adds the formula as a constant column aliased '<flowcol>_fixed',
				// except balflowtype, which keeps its own name and is added once.
				String flowFixedValue = DynamicObjectUtils.getString(flowData, "flowfixedvalue");
				if (StringUtils.isEmpty(flowFixedValue)) {
					continue;
				}
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(flowFixedValue, CRFormula.class);
				String expression = formula.getExpression();
				expression = convertExpression(flowEntity, flowCol, expression);
				if(!StringUtils.equals(flowCol, "balflowtype"))
				{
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
		return flowFullColKeys.toString();

	}

	/**
	 * Fills one row from the head, entry and subentry maps per config line: type '1' copies the
	 * bill column value, while type '4' with a fixed key, or type '2' in flowdataentity, stores
	 * the formula's expression text itself rather than an evaluated value.
	 */
	private static void setDataItem(DynamicObjectCollection cfgColl, Map<String, Object> dataItem, Map<String, Object> billHead, Map<String, Object> billEntry, Map<String, Object> billSubEntry, String valTypeKey, String colKey, String billColKey, String fixedValueKey) {
		String entryName = cfgColl.getDynamicObjectType().getName();
		for (DynamicObject cfg : cfgColl) {
			String valType = DynamicObjectUtils.getString(cfg, valTypeKey);
			String colName = DynamicObjectUtils.getString(cfg, colKey);
			String billCol = DynamicObjectUtils.getString(cfg, billColKey);
			// 取单据字段的值
			if (StringUtils.equals(valType, "1")) {
				setDataItem(billHead, dataItem, colName, billCol);
				setDataItem(billEntry, dataItem, colName, billCol);
				setDataItem(billSubEntry, dataItem, colName, billCol);
				continue;
			}
			// 处理资金流水固定值
			if ((StringUtils.equals(valType, "4")
					&& StringUtils.isNotEmpty(fixedValueKey))
					|| (StringUtils.equals(valType, "2")
					&& StringUtils.isNotEmpty(fixedValueKey)
					&& StringUtils.equals(entryName, "flowdataentity"))) {
				String fixedValue = DynamicObjectUtils.getString(cfg, fixedValueKey);
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(fixedValue,
						CRFormula.class);
				String expression = formula.getExpression();
				dataItem.put(colName, expression);
			}
		}
	}

	/**
	 * Null long columns become 0L, so later id comparisons and stringToLong see 0; an error leaves
	 * a partial map that still reaches the row list.
	 */
	private static Map<String, Object> getDataRowMap(RowMeta rowMeta, Row row, long balUpdateRuleId) {
		Map<String, Object> resultMap = new HashMap<>(0);
		String[] fieldKeys = rowMeta.getFieldNames();
		try {
			for (String fieldKey : fieldKeys) {
				Field field = rowMeta.getField(fieldKey);
				if (field == null) {
					continue;
				}
				Object value = row.get(fieldKey);
				if (field.getDataType() == DataType.LongType && value == null) {
					resultMap.put(fieldKey, 0L);
				} else {
					resultMap.put(fieldKey, value);
				}
			}
			resultMap.put("balupdateruleid", balUpdateRuleId);
		} catch (Exception ex) {
			logger.error("更新资金池余额 getDataRowMap，错误原因:" + ex.getMessage());
		}
		return resultMap;
	}

	private static List<Map<String, Object>> getDataList(DataSet data, long balUpdateRuleId) {
		List<Map<String, Object>> dataList = new ArrayList<>(0);
		for (Row row : data) {
			dataList.add(getDataRowMap(data.getRowMeta(), row, balUpdateRuleId));
		}
		return dataList;
	}

	/**
	 * 获取字段完整的标识
	 */
	private static String getColFullColKey(MainEntityType entity, String col) {
		// Resolves a column to its path from the main entity by prefixing parent entry names, e.g.
		// field f in entry E becomes 'E.f'; a blank or unknown column gives ''.
		if (StringUtils.isBlank(col))
			return "";
		String[] proCols = col.split("\\.");
		IDataEntityProperty pro = entity.findProperty(proCols[0]);
		if (pro == null) {
			return "";
		}
		return getFullColKey(pro.getParent(), col);
	}

	/**
	 * Recurses up the parents until the main entity, adding each entry name in front.
	 */
	private static String getFullColKey(IDataEntityType parent, String colKey) {

		if (parent instanceof MainEntityType)
			return colKey;

		return getFullColKey(parent.getParent(), parent.getName() + "." + colKey);

	}

	/**
	 * Only rows with valType "1" and a bill field are collected. entryKeyMap holds one name per
	 * level, so if fields come from several entries or subentries, the last one read wins and only
	 * that collection is walked later.
	 */
	private static void getConfigCol(MainEntityType srcEntityType, DynamicObjectCollection dataColl, Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol, Map<String, String> entryKeyMap, String billColKey, String valTypeKey) {
		for (DynamicObject data : dataColl) {
			String billCol = DynamicObjectUtils.getString(data, billColKey);
			String valType = DynamicObjectUtils.getString(data, valTypeKey);
			if (StringUtils.equals(valType, "1")
					&& StringUtils.isNotEmpty(billCol)) {
				String[] proCols = billCol.split("\\.");
				IDataEntityProperty pro = srcEntityType.findProperty(proCols[0]);
				if (pro == null)
					continue;
				IDataEntityType proParent = pro.getParent();
				if (proParent == null) {
					continue;
				}
				String proName = proParent.getName();
				// An entry property itself (the whole collection) is treated as an entry column.
				if (pro instanceof EntryProp) {
					entryCol.add(billCol);
					entryKeyMap.put("entry", pro.getName());
				} else if (proParent instanceof MainEntityType) {
					headCol.add(billCol);
				} else if (proParent instanceof SubEntryType) {
					subEntryCol.add(billCol);
					entryKeyMap.put("subentry", proName);
				} else if (proParent instanceof EntryType) {
					entryCol.add(billCol);
					entryKeyMap.put("entry", proName);
				}
			}
		}
	}

	/**
	 * Base data fields store the referenced row's primary key under the short column key, or 0
	 * when empty; other fields store the raw value under the full column path.
	 */
	private static void getColValue(IDataEntityProperty pro, Map<String, Object> map, DynamicObject data, String colKey, String fullColKey) {
		DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
		if (!properties.containsKey(colKey)) {
			logger.info(String.format("单据%s不存在标识%s", data.getDynamicObjectType().getName(), colKey));
			return;
		}
		if (pro instanceof BasedataProp) {
			//基础资料取主键值
			DynamicObject baseDyn = data.getDynamicObject(colKey);
			if (baseDyn == null)
				map.put(colKey, 0L);
			else
				map.put(colKey, baseDyn.getPkValue());
		} else
			map.put(fullColKey, data.get(colKey));
	}

	/**
	 * Reads each dotted part of a configured column that exists on this entry row and stores its
	 * value through getColValue.
	 */
	private static Map<String, Object> getEntryValue(Set<String> entryCol, DynamicObject data, DataEntityPropertyCollection properties) {
		Map<String, Object> mapData = new HashMap<>(0);
		for (String fullCol : entryCol) {
			String[] cols = StringUtils.split(fullCol, ".");
			for (String col : cols) {
				IDataEntityProperty entryProperty = properties.stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
				if (entryProperty != null) {
					getColValue(entryProperty, mapData, data, col, fullCol);
				}
			}
		}

		return mapData;
	}

	/**
	 * Collects one bill's values: head columns into mapHead, and one map per entry and subentry
	 * row, each tagged with id, entryid and detailid so getBillData can join them.
	 */
	private static void getBalUpdateBillData(MainEntityType srcEntityType, DynamicObject bill, Map<String, Object> mapHead, List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry, Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol, String entryKey, String subEntryKey) {
		mapHead.put("id", bill.getPkValue());
		//获取单据头配置信息的数据值
		for (String col : headCol) {
			IDataEntityProperty property = srcEntityType.findProperty(col);
			if (property == null)
				continue;
			getColValue(property, mapHead, bill, col, col);
		}
		//获取分录的配置信息
		if (StringUtils.isNotEmpty(entryKey)) {
			DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(bill, entryKey);
			if (entryData != null) {
				DataEntityPropertyCollection entryProperties = entryData.getDynamicObjectType().getProperties();
				for (DynamicObject entryItem : entryData) {
					Map<String, Object> dimEntryItem = getEntryValue(entryCol, entryItem, entryProperties);
					dimEntryItem.put("id", bill.getPkValue());
					dimEntryItem.put("entryid", entryItem.getPkValue());
					mapEntry.add(dimEntryItem);
					//获取子分录的配置信息
					if (StringUtils.isNotEmpty(subEntryKey)) {
						DynamicObjectCollection subEntryData = DynamicObjectUtils.getDynamicObjectCollection(entryItem, subEntryKey);
						if (subEntryData != null) {
							DataEntityPropertyCollection subEntryProperties = subEntryData.getDynamicObjectType().getProperties();
							for (DynamicObject subEntryItem : subEntryData) {
								Map<String, Object> dimSubItem = getEntryValue(subEntryCol, subEntryItem, subEntryProperties);
								dimSubItem.put("id", bill.getPkValue());
								dimSubItem.put("entryid", entryItem.getPkValue());
								dimSubItem.put("detailid", subEntryItem.getPkValue());
								mapSubEntry.add(dimSubItem);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Per config collection: finds which columns sit on the head, entry and subentry, reads them
	 * from the bill, then merges them into resultList rows.
	 */
	private static void getBalUpdateBillData(List<Map<String, Object>> resultList, DynamicObject bill, DynamicObjectCollection dataColl, String entityKey, String valTypeKey, String balColKey, String billColKey, String fixedValueKey) {
		Set<String> headCol = new HashSet<>(0);
		Set<String> entryCol = new HashSet<>(0);
		Set<String> subEntryCol = new HashSet<>(0);
		Map<String, Object> mapHead = new HashMap<>(0);
		Map<String, String> entryKeyMap = new HashMap<>(0);
		List<Map<String, Object>> mapEntry = new ArrayList<>(0);
		List<Map<String, Object>> mapSubEntry = new ArrayList<>(0);
		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		if (dataColl != null && dataColl.size() > 0) {
			//获取配置信息所在分录
			getConfigCol(srcEntityType, dataColl, headCol, entryCol, subEntryCol, entryKeyMap, billColKey, valTypeKey);
			String entryKey = null;
			if (entryKeyMap.containsKey("entry")) {
				entryKey = entryKeyMap.get("entry");
			}
			String subEntryKey = null;
			if (entryKeyMap.containsKey("subentry")) {
				subEntryKey = entryKeyMap.get("subentry");
			}
			// 查到取值要用到的数据
			getBalUpdateBillData(srcEntityType, bill, mapHead, mapEntry, mapSubEntry, headCol, entryCol, subEntryCol, entryKey, subEntryKey);
			getBillData(resultList, dataColl, mapHead, mapEntry, mapSubEntry, valTypeKey, balColKey, billColKey, fixedValueKey);
		}
	}

	/**
	 * 获取编码规则生成的编码
	 */
	private static String getRebateAccountCode(String entityKey) {
		// Numbers a new balance row by the code rule of its entity; without a code rule a
		// KDBizException is thrown, which fails the step.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
		if (codeRule != null) {
			return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
		} else {
			throw new KDBizException(ResManager.loadKDString("请启用编码规则", "BalanceServiceHelper_15", "occ-occba-business"));
		}
	}

	/**
	 * 强制转化对象为String
	 */
	private static String convertObjectToString(Object obj) {
		// String.valueOf turns null into the text 'null', not an empty string, so callers see
		// 'null' for missing values.
		try {
			return String.valueOf(obj);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 字符串转long类型
	 */
	private static long stringToLong(Object obj) {
		// Non-numeric or null input gives 0, e.g. '12' gives 12, while null and '1.5' give 0.
		try {
			return Long.parseLong(String.valueOf(obj));
		} catch (Exception e) {
			return 0L;
		}
	}

	/**
	 * 获取单据实体操作名称
	 */
	private static String getOperationItem(String entityKey, String opValue) {
		// Finds the localized name of the entity operation with this key; if several match the
		// last wins, and the result is null with no entity key or no match.
		String opName = null;
		if (StringUtils.isEmpty(entityKey)) {
			return null;
		}
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityKey);
		for (Map<String, Object> op : ops) {
			if (op.containsKey("type")) {
				//获取操作类型
				String opType = (String) op.get("type");
				// 只处理单据实体操作
				if (OperationTypeCache.isEntityOperation(opType)) {
					String opItemKey = (String) op.get("key");
					if (op.containsKey("name") && opItemKey.equals(opValue)) {

						Map<String, String> map = (Map<String, String>) op.get("name");
						if (map != null) {
							opName = LocaleString.fromMap(map).getLocaleValue();
						}
					}
				}
			}
		}
		return opName;
	}

	/**
	 * 将字符串转化为QFilter
	 */
	private static QFilter filterStringToQFilter(String entityKey, String filterString) {
		//条件为空直接返回1=1
		if (StringUtils.isEmpty(filterString)) {
			// An empty formula becomes an always-true filter; otherwise the serialized condition
			// is built into a QFilter against the source entity.
			return QFilter.of("1=1");
		}
		CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(filterString,
				CRCondition.class);
		FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityKey),
				condition.getFilterCondition());
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return fb.getQFilter();
	}

	/**
	 * 基础资料字段转换为master值
	 */
	private static String convertColKeyByMasterId(MainEntityType srcEntity, String colFullColKey) {
		// Only when the balance base-data parameter is 'B': a column path that ends on a base data
		// field gets '.masterid' appended when that base data type has masterid, e.g. 'customer'
		// becomes 'customer.masterid'; each path segment follows base data references.
		if (StringUtils.isEmpty(colFullColKey)) {
			return "";
		}
		String baseDataType = OptimizeParamsUtil.getBalanceBaseDataType();
		if (!"B".equals(baseDataType))
			return colFullColKey;
		String[] proCols = colFullColKey.split("\\.");
		// 根据分录字段标识定位其父节点，后面根据不同的父节点确定是否需要加masterid
		IDataEntityProperty property = srcEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), proCols[0])).findFirst().orElse(null);
		if (property == null)
		{
			return colFullColKey;
		}
		IDataEntityType proParent = property.getParent();
		boolean isBaseDataProp = false;
		String baseDataEntityKey = "";
		for (String col : proCols)
		{
			if (proParent != null)
			{
				if (isBaseDataProp)
				{
					MainEntityType baseMainEntityType = EntityMetadataCache.getDataEntityType(baseDataEntityKey);
					if (baseMainEntityType != null)
					{
						IDataEntityProperty baseDataPro = baseMainEntityType.findProperty(col);
						if (baseDataPro == null)
						{
							isBaseDataProp = false;
							break;
						}
						else if (baseDataPro instanceof BasedataProp)
						{
							baseDataEntityKey = ((BasedataProp) baseDataPro).getBaseEntityId();
						}
						else
						{
							isBaseDataProp = false;
						}
					}
				}
				else
				{
					IDataEntityProperty entityProperty = srcEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col))
							.findFirst().orElse(null);
					if (entityProperty != null && proParent instanceof MainEntityType)
					{
						if (entityProperty instanceof BasedataProp)
						{
							isBaseDataProp = true;
							baseDataEntityKey = ((BasedataProp) entityProperty).getBaseEntityId();
						}
					}
					else if (property instanceof EntryProp)
					{
						EntryProp entryProp = (EntryProp) srcEntity.findProperty(property.getName());
						IDataEntityProperty entryProperty = entryProp.getDynamicCollectionItemPropertyType().getProperties().stream()
								.filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
						if (entryProperty instanceof BasedataProp)
						{
							isBaseDataProp = true;
							baseDataEntityKey = ((BasedataProp) entryProperty).getBaseEntityId();
						}
					}
				}
			}
		}
		if (isBaseDataProp && StringUtils.isNotEmpty(baseDataEntityKey))
		{
			MainEntityType baseMainEntityType = EntityMetadataCache.getDataEntityType(baseDataEntityKey);
			if (baseMainEntityType != null && baseMainEntityType.findProperty("masterid") != null)
			{
				colFullColKey = String.join(".", colFullColKey, "masterid");
			}
		}
		return colFullColKey;
	}

	/**
	 * 转换表达式，非数值类型字段的表达式加单引号
	 */
	private static String convertExpression(MainEntityType balEntity, String balColKey, String expression) {
		// Quotes the expression unless the target column is long, decimal or long-typed base data;
		// a blank or unknown column returns null.
		if (StringUtils.isEmpty(balColKey))
			return null;
		String[] proCols = balColKey.split("\\.");
		IDataEntityProperty property = balEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), proCols[0])).findFirst().orElse(null);
		if (property == null)
			return null;
		boolean isConvert = true;
		IDataEntityType proParent = property.getParent();
		for (String col : proCols) {
			if (proParent != null) {
				IDataEntityProperty entityProperty = balEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
				if (entityProperty != null && proParent instanceof MainEntityType) {
					if (entityProperty instanceof LongProp || entityProperty instanceof DecimalProp) {
						isConvert = false;
						break;
					} else if (entityProperty instanceof BasedataProp) {
						BasedataProp basedataProp = (BasedataProp) entityProperty;
						if (basedataProp.getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType()) {
							isConvert = false;
							break;
						}
					}
				} else if (property instanceof EntryProp) {
					EntryProp entryProp = (EntryProp) balEntity.findProperty(property.getName());
					IDataEntityProperty entryProperty = entryProp.getDynamicCollectionItemPropertyType().getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
					if (entryProperty != null) {
						if (entryProperty instanceof LongProp || entryProperty instanceof DecimalProp) {
							isConvert = false;
							break;
						} else if (entryProperty instanceof BasedataProp) {
							BasedataProp basedataProp = (BasedataProp) entryProperty;
							if (basedataProp.getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType()) {
								isConvert = false;
								break;
							}
						}
					}
				}
			}
		}
		if (isConvert) {
			expression = String.format("'%s'", expression);
		}
		return expression;
	}

	/**
	 * Base64 of SHA-256 over the UTF-8 bytes, always 44 characters; a missing algorithm becomes a
	 * KDBizException carrying the input.
	 */
	private static String getSHA256Base64Str(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(value.getBytes(StandardCharsets.UTF_8));
			byte[] hash = digest.digest();
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e1) {
			throw new KDBizException(String.format("BalanceService:[%s] args:[%s]", e1.getMessage(), value));
		}
	}

	/**
	 * Reads the column name from the dimension config and falls back to the fixed key when it is
	 * empty, e.g. no availablefield gives 'availablebalance'.
	 */
	private static String getAmountFieldKey(String field, DynamicObject balDimConfig, String fixedKey) {
		String fieldKey = DynamicObjectUtils.getString(balDimConfig, field);
		if (StringUtils.isEmpty(fieldKey)) {
			fieldKey = fixedKey;
		}
		return fieldKey;
	}
}
