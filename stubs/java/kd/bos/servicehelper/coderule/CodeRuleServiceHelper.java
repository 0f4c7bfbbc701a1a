/*
 * Stand-in for the platform's API (stubs/): numbering from code rules kept as data in bos_coderule
 * (bizobject: the entity key, prefix, seriallength, serial: the last number given).
 */
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceHelper {
    private static final String CODE_RULE = "bos_coderule";

    /** The entity's code rule, or null when it has none. */
    public static CodeRuleInfo getCodeRule(String entityKey, DynamicObject object, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(CODE_RULE, new QFilter("bizobject", "=", entityKey).toArray());
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue());
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject object) {
        DynamicObject rule = MemoryStore.load(CODE_RULE, new Object[]{codeRule.getId()}).get(0);
        long serial = (Long) rule.get("serial") + 1;
        rule.set("serial", serial);
        MemoryStore.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("seriallength")) + "d", serial);
    }
}
