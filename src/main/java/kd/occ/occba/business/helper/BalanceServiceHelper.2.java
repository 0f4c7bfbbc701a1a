package kd.occ.occba.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.optimize.OptimizeParamsUtil;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.common.entity.OLog;
import kd.occ.occba.common.entity.UpdateAccountParam;

/**
 * Updates fund pool balances from bills according to balance update rules, writing flow records,
 * and rolls balances back from those flow records. Failures are reported as result maps with
 * success, billno, message and messagetype.
 */
public class BalanceServiceHelper {
    private final static OLog logger = OLog.getLog(BalanceServiceHelper.class);
    /**
     * Bills are handled in groups of this size. For example, 250 bills with a size of 100 run as
     * 100, 100 and 50. A value of 0 or less never matches, so all bills go into the final group.
     */
    private final static int batchUpdateCount = OptimizeParamsUtil.getBalanceBatchUpdateCount();

    /**
     * Returns false and marks the transaction for rollback on any failure. The rule's field config
     * must contain non-empty hasdimfield, hasupdatefield and hasflowfield maps, or nothing is
     * changed.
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
            Map<String, Map<String, String>> hasFields = hasFieldMap.get(balUpdateRuleId);
            if (hasFields == null || hasFields.isEmpty()) {
                logger.info(String.format("更新资金池余额:%s 获取字段配置失败", billNo));
                return false;
            }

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
            // Existing flow records are rolled back before any new save, so the update starts from
            // the restored balance. This happens for a rollback operation, or for an update when
            // the rule has autoreoprollback set.
            if (flowRecords != null && flowRecords.size() > 0 && (isRollbackOp || (isUpdateOp && autoReOpRollback))) {
                logger.info(String.format("更新资金池余额:%s 更新规则：%s 回滚流水条数:%d", billNo, balUpdateRuleId, flowRecords.size()));
                Object[] flowRecordIds = flowRecords.stream().map(x -> DynamicObjectUtils.getLong(x, "id")).distinct().toArray();

                String updateType;
                // Type 1 means a rollback that comes before a re-update. Type 2 means a plain
                // rollback.
                if (isUpdateOp && autoReOpRollback) {
                    updateType = "1";
                } else  {
                    updateType = "2";
                }

                logger.info(String.format("更新资金池余额:%s 更新规则：%s updateType:%s", billNo, balUpdateRuleId, updateType));

                updateAccountParam.setUpdateType(updateType);
                List<Map<String, Object>> checkResults = rollbackRebateAccount(updateAccountParam, flowRecordIds, rebateAccountSet);
                results.addAll(checkResults);
                // An empty result list counts as a failure here, just like any entry whose success
                // is false.
                if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(boolean)x.get("success"))) {
                    handle.markRollback();
                    return false;
                }
            }

            // Runs after the optional rollback and in the same transaction, so a failed save also
            // undoes that rollback.
            if (isUpdateOp) {
                List<Map<String, Object>> checkResults = saveRebateAccount(updateAccountParam, hasDimFieldMap, hasUpdateFieldMap, hasFlowFieldMap, rebateAccountSet);
                results.addAll(checkResults);
                if (checkResults.size() == 0 || checkResults.stream().anyMatch(x -> !(boolean)x.get("success"))) {
                    handle.markRollback();
                    return false;
                }
            }
        } catch (Exception ex) {
            // The exception becomes a fail entry for the caller, and the transaction is marked for
            // rollback.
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
        // Each key is a flow object id. Its value may hold "flowrecordids" to roll back and
        // delete, and "rollbackflowrecordids" to save again.
        if (params == null) {
            return;
        }

        Set<Long> flowRecordIdSet = new HashSet<>(0);
        Set<Long> rollbackFlowRecordIdSet = new HashSet<>(0);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // These sets are reused for every flow object, so they are cleared first.
            flowRecordIdSet.clear();
            rollbackFlowRecordIdSet.clear();
            String flowObjId = param.getKey();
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
            if (flowRecordIdSet.size() > 0) {
                //获取事务处理
                try (TXHandle handle = TX.requiresNew()) {
                    MainEntityType flowRecordType = EntityMetadataCache.getDataEntityType(flowObjId);

                    DynamicObject[] newFlowRecordData = BusinessDataServiceHelper.load(flowRecordIdSet.toArray(), flowRecordType);

                    if (newFlowRecordData != null && newFlowRecordData.length > 0) {
                        //根据流水记录回滚
                        boolean isSuccess = saveRollbackRebateAccountEx(newFlowRecordData);
                        if (!isSuccess) {
                            //回滚本次事务
                            handle.markRollback();
                            // Returning here also skips every remaining flow object.
                            return;
                        }

                        if (flowRecordIdSet.size() > 0) {
                            //回滚后直接删除
                            QFilter qFilter = new QFilter("id", "in", flowRecordIdSet.toArray());
                            // Deleting in the same transaction as the balance rollback stops the
                            // same record from being rolled back twice.
                            DeleteServiceHelper.delete(flowObjId, qFilter.toArray());
                        }
                    }

                    if (rollbackFlowRecordIdSet.size() > 0) {
                        DynamicObject[] rollbackFlowRecords = BusinessDataServiceHelper.load(rollbackFlowRecordIdSet.toArray(), flowRecordType);
                        // Saved with status "A" inside the same transaction.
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

        if (bills == null || bills.length == 0) {
            return params;
        }

        // The entity and operation key are read once for the whole call, so every batch uses the
        // same rule lookup.
        String entityKey = bills[0].getDataEntityType().getName();
        BalanceServiceParam balServiceParam = new BalanceServiceParam();
        balServiceParam.setEntityKey(entityKey);
        balServiceParam.setOperateKey(operateKey);
        balServiceParam.setBills(bills);

        List<DynamicObject> balUpdateRuleColl = getBalUpdateRule(entityKey, operateKey);
        balServiceParam.setBalUpdateRuleColl(balUpdateRuleColl);

        try {
            Set<Long> billIds = new HashSet<>(0);
            Set<DynamicObject> billDataSet = new HashSet<>(0);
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
        } finally {
            // 记录本次执行耗时
            long closeUpdateTime = System.currentTimeMillis();
            // Runs in finally so the time taken is logged even when a batch throws.
            logger.info("更新资金池余额"+" update-- end 耗时 ： {} ms。", (closeUpdateTime - beginUpdateTime));
        }

        return params;
    }

    /**
     * Exceptions are logged and swallowed, so the caller gets whatever the param holds at that
     * point.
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
                balUpdateRuleColl = getBalUpdateRule(entityKey, null);
                balServiceParam.setBalUpdateRuleColl(balUpdateRuleColl);
            }

            for (DynamicObject balUpdateRule : balUpdateRuleColl) {
                String balObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "balobj");
                String flowObjId = DynamicObjectUtils.getStrPkValue(balUpdateRule, "flowobj");

                // One invalid rule stops the whole batch, with no partial processing.
                boolean rlt = validateBalUpdateRule(balUpdateRule, results);
                if (!rlt) {
                    return;
                }

                balObjIdSet.add(balObjId);
                flowObjIdSet.add(flowObjId);
            }

            //valid balanceDimConfig
            if (balObjIdSet.size() > 0 && (balDimConfigLst == null || balDimConfigLst.size() == 0)) {
                balDimConfigLst = getBalDimConfig(balObjIdSet);
                balServiceParam.setBalDimConfigLst(balDimConfigLst);
            }

            if (balDimConfigLst.size() == 0) {
                logger.info("更新资金池余额"+":余额维度配置为空");
                return;
            }

            //valid FlowObjIds
            for (String flowObjId : flowObjIdSet) {
                boolean rlt = validateFlowObj(flowObjId, results);
                if (!rlt) {
                    return;
                }

                //getFlowRecordData
                DynamicObjectCollection flowRecordColl = getFlowRecordData(flowObjId, billIds, "", entityKey, 0);

                // Flow records build up per flow object across batches instead of being replaced.
                if (flowRecordMap.containsKey(flowObjId)) {
                    List<DynamicObject> flowRecordValue = (List<DynamicObject>)flowRecordMap.get(flowObjId);
                    flowRecordValue.addAll(flowRecordColl);
                } else {
                    ((Map) flowRecordMap).put(flowObjId, flowRecordColl);
                }
            }

            //getDataList
            getDataList(billIds, billDataSet.toArray(new DynamicObject[0]), balServiceParam, results);
            int billRowCount = 0;
            if (balServiceParam.getBillResultList() != null) {
                billRowCount = balServiceParam.getBillResultList().size();
            }
            logger.info(String.format("更新资金池余额:按照余额更新规则获取源单数据共：%d条", billRowCount));
        } catch (Exception ex) {
            logger.info("更新资金池余额:更新异常,异常消息：{}", ex.getMessage());
        }
    }

    /**
     * 获取选择器
     */
    public static Set<String> getSelectors(String entityKey) {
        Set<String> selectors = new HashSet<>(0);
        selectors.add("billno");

        QFilter qFilter = new QFilter("srcbill", "=", entityKey);
        qFilter.and("status", "=", BillStatus.C);
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        // Only a single rule is loaded. If none matches, only billno is returned.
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
        String entityKey = updateAccountParam.getEntityKey();
        String flowObjId = updateAccountParam.getFlowObjId();
        long billId = updateAccountParam.getBillId();
        String billNo = updateAccountParam.getBillNo();
        DynamicObject balUpdateRule = updateAccountParam.getBalUpdateRule();
        try {

            // 0 stands in for the rule id when no rule is given.
            long balUpdateRuleId = 0;
            if (balUpdateRule != null) {
                balUpdateRuleId = DynamicObjectUtils.getPkValue(balUpdateRule);
            }

            DynamicObjectCollection flowRecordColl = getFlowRecordData(flowObjId, Collections.singleton(billId), null, entityKey, balUpdateRuleId);
            if (flowRecordColl == null || flowRecordColl.size() <= 0) {
                return true;
            }

            logger.info("更新资金池余额:rollbackRebateAccount进入回滚处理");

            List<Map<String, Object>> checkResults = rollbackRebateAccount(updateAccountParam, flowRecordColl, rebateAccountSet);
            // Unlike the update path, an empty result list counts as success here, and results are
            // only added when something failed.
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
}
