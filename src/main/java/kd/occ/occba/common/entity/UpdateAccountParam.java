/*
 * Holds the inputs for updating or rolling back accounts for one bill under one balance update
 * rule: the keys and names of the entity and operation, the bill's id and number, the rule and its
 * dimension config, the bill's rows, its existing flow records, two operation flags and an update
 * type. No field has a default, so object fields are null and the flags false until set. Setters
 * keep the references they are given, so a shared list or map remains shared with the caller.
 */
package kd.occ.occba.common.entity;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单张单据按一条余额更新规则更新或回滚资金池时的参数
 */
public class UpdateAccountParam {
    private String entityKey;
    private String flowObjId;
    private String operateKey;
    private String operateName;
    /**
     * A primitive, so it reads 0 when never set, rather than null.
     */
    private long billId;
    private String billNo;
    private DynamicObject balUpdateRule;
    private DynamicObject balDimConfig;
    private List<Map<String, Object>> dataResultList;
    private List<DynamicObject> flowRecords;
    /**
     * Same nested shape as in BalanceServiceParam.
     */
    private Map<Long, Map<String, Map<String, String>>> hasFieldMap;
    /**
     * Two separate flags rather than one mode value, so setting one leaves the other unchanged.
     */
    private boolean isUpdateOp;
    private boolean isRollbackOp;
    private String updateType;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getFlowObjId() {
        return flowObjId;
    }

    public void setFlowObjId(String flowObjId) {
        this.flowObjId = flowObjId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public DynamicObject getBalUpdateRule() {
        return balUpdateRule;
    }

    public void setBalUpdateRule(DynamicObject balUpdateRule) {
        this.balUpdateRule = balUpdateRule;
    }

    public DynamicObject getBalDimConfig() {
        return balDimConfig;
    }

    public void setBalDimConfig(DynamicObject balDimConfig) {
        this.balDimConfig = balDimConfig;
    }

    public List<Map<String, Object>> getDataResultList() {
        return dataResultList;
    }

    public void setDataResultList(List<Map<String, Object>> dataResultList) {
        this.dataResultList = dataResultList;
    }

    public List<DynamicObject> getFlowRecords() {
        return flowRecords;
    }

    public void setFlowRecords(List<DynamicObject> flowRecords) {
        this.flowRecords = flowRecords;
    }

    public Map<Long, Map<String, Map<String, String>>> getHasFieldMap() {
        return hasFieldMap;
    }

    public void setHasFieldMap(Map<Long, Map<String, Map<String, String>>> hasFieldMap) {
        this.hasFieldMap = hasFieldMap;
    }

    /**
     * Named getIs..., so bean introspection sees the property as "isUpdateOp", not "updateOp"; the
     * same holds for getIsRollbackOp.
     */
    public boolean getIsUpdateOp() {
        return isUpdateOp;
    }

    public void setIsUpdateOp(boolean isUpdateOp) {
        this.isUpdateOp = isUpdateOp;
    }

    public boolean getIsRollbackOp() {
        return isRollbackOp;
    }

    public void setIsRollbackOp(boolean isRollbackOp) {
        this.isRollbackOp = isRollbackOp;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }
}
