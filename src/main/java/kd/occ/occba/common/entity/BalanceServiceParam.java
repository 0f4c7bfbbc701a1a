/*
 * Carries everything update needs from queryBillData in a single object: the entity and operation
 * keys, the bills, the rules, the dimension configs, the existing flow records and the filtered
 * bill rows. Every collection field starts as an empty collection, so its getter never returns
 * null unless a setter was passed null. Setters keep the reference they are given. bills has no
 * default and stays null until set. A caller that only undoes or restores flow records can set
 * just bills and params, as one test does.
 */
package kd.occ.occba.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资金池余额更新参数：queryBillData 查出的规则、维度配置、流水与源单数据，交给 update 使用
 */
public class BalanceServiceParam {
    private String entityKey;
    private String operateKey;
    private DynamicObject[] bills;
    /**
     * Keyed by flow entity name. In the tests, each inner map holds "flowrecordids" (records to
     * undo) and/or "rollbackflowrecordids" (records to restore).
     */
    private Map<String, Object> params = new HashMap<>(0);
    private List<DynamicObject> balUpdateRuleColl = new ArrayList<>(0);
    private List<DynamicObject> balDimConfigLst = new ArrayList<>(0);
    /**
     * One map per bill row that passed the rule's data filter. It holds the mapped bill fields
     * plus fixed values and the matching rule id, for example id, customer, type, billentity_fixed
     * and balupdateruleid.
     */
    private List<Map<String, Object>> billResultList = new ArrayList<>(0);
    /**
     * Keyed by a string, holding the existing flow records that an update or rollback works from.
     */
    private Map<String, List<DynamicObject>> flowRecordMap = new HashMap<>(0);
    private Map<Long, Map<String, Map<String, String>>> hasFieldMap = new HashMap<>(0);
    private Map<Long, String> fullColMap = new HashMap<>(0);

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public DynamicObject[] getBills() {
        return bills;
    }

    public void setBills(DynamicObject[] bills) {
        this.bills = bills;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<DynamicObject> getBalUpdateRuleColl() {
        return balUpdateRuleColl;
    }

    public void setBalUpdateRuleColl(List<DynamicObject> balUpdateRuleColl) {
        this.balUpdateRuleColl = balUpdateRuleColl;
    }

    public List<DynamicObject> getBalDimConfigLst() {
        return balDimConfigLst;
    }

    public void setBalDimConfigLst(List<DynamicObject> balDimConfigLst) {
        this.balDimConfigLst = balDimConfigLst;
    }

    public List<Map<String, Object>> getBillResultList() {
        return billResultList;
    }

    public void setBillResultList(List<Map<String, Object>> billResultList) {
        this.billResultList = billResultList;
    }

    public Map<String, List<DynamicObject>> getFlowRecordMap() {
        return flowRecordMap;
    }

    public void setFlowRecordMap(Map<String, List<DynamicObject>> flowRecordMap) {
        this.flowRecordMap = flowRecordMap;
    }

    public Map<Long, Map<String, Map<String, String>>> getHasFieldMap() {
        return hasFieldMap;
    }

    public void setHasFieldMap(Map<Long, Map<String, Map<String, String>>> hasFieldMap) {
        this.hasFieldMap = hasFieldMap;
    }

    public Map<Long, String> getFullColMap() {
        return fullColMap;
    }

    public void setFullColMap(Map<Long, String> fullColMap) {
        this.fullColMap = fullColMap;
    }
}
