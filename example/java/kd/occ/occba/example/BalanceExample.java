/*
 * Shows how a caller drives the balance service end to end: it configures a code rule, an increase
 * flow type with its rollback type, and a dimension config, then saves a balance update rule for
 * the rebate bill. Next it audits two bills of one customer, unaudits one of them, and prints the
 * per-row results and the customer's balance after each step. run() shows the calling sequence:
 * queryBillData gathers rules, configs, flow records and bill rows into a map, whose entries are
 * copied into a BalanceServiceParam for update. setUp must run before newRule, because the rule's
 * fixed flow-type value carries the id that setUp returns.
 */
package kd.occ.occba.example;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.business.helper.BalanceServiceHelper;
import kd.occ.occba.common.entity.BalanceServiceParam;

/**
 * 示例：在平台替身（stubs/）上配置一条余额更新规则，审核两张返利单后反审核其中一张，
 * 打印每次操作的结果和客户的资金池余额。
 */
public class BalanceExample {
    public static final String BILL = "demo_rebatebill";
    public static final String FLOW = "demo_rebateflow";
    public static final String ACCOUNT = "ocdbd_rebateaccount";

    public static void main(String[] args) {
        // The rule built next needs this flow type id, so setup has to come first.
        long flowTypeId = setUp();
        SaveServiceHelper.save(new DynamicObject[]{newRule(flowTypeId)});

        long customerId = 9001L;
        // bill1 has two entry rows (100 and 50) and bill2 has one (30). The test with the same
        // data expects 180 on the account after both audits.
        DynamicObject bill1 = newBill("DEMO-001", customerId, "100", "50");
        DynamicObject bill2 = newBill("DEMO-002", customerId, "30");
        SaveServiceHelper.save(new DynamicObject[]{bill1, bill2});

        System.out.println("audit DEMO-001, DEMO-002: " + run(new DynamicObject[]{bill1, bill2}, "audit"));
        System.out.println("balance of customer " + customerId + ": " + balance(customerId));
        System.out.println("unaudit DEMO-001: " + run(new DynamicObject[]{bill1}, "unaudit"));
        System.out.println("balance of customer " + customerId + ": " + balance(customerId));
    }

    /**
     * 配置编码规则、收支类型和余额维度配置
     *
     * @return 返利增加的收支类型 id
     */
    public static long setUp() {
        // Without a code rule for the account object, the tests expect a new account to fail its
        // bill. With this one, new account numbers start with "RA-".
        DynamicObject codeRule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        codeRule.set("bizobject", ACCOUNT);
        codeRule.set("prefix", "RA-");
        codeRule.set("seriallength", 4);
        // The rollback type is saved in a first batch, ahead of the increase type that references
        // its primary key.
        DynamicObject rollbackFlowType = BusinessDataServiceHelper.newDynamicObject("ocdbd_balflowtype");
        rollbackFlowType.set("name", "返利冲回");
        rollbackFlowType.set("updatetrans", "冲回");
        SaveServiceHelper.save(new DynamicObject[]{codeRule, rollbackFlowType});
        DynamicObject flowType = BusinessDataServiceHelper.newDynamicObject("ocdbd_balflowtype");
        flowType.set("name", "返利增加");
        flowType.set("updatetrans", "增加");
        flowType.set("rollbackflowtype", rollbackFlowType.getPkValue());
        // Reversal flow records carry this transaction text, and the unaudit test checks for it.
        flowType.set("rollbacktrans", "增加冲回");
        // The config maps the account object to its balance, occupied and available fields; the
        // unaudit test checks all three.
        DynamicObject dimConfig = BusinessDataServiceHelper.newDynamicObject("ocdbd_baldimconfig");
        dimConfig.set("balobj", ACCOUNT);
        dimConfig.set("balancefield", "balance");
        dimConfig.set("occupyfield", "occupyamount");
        dimConfig.set("availablefield", "availablebalance");
        SaveServiceHelper.save(new DynamicObject[]{flowType, dimConfig});
        return (Long) flowType.getPkValue();
    }

    /**
     * 余额更新规则：已审核的返利单审核时按客户增加余额，反审核时回滚
     */
    public static DynamicObject newRule(long flowTypeId) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocdbd_balupdaterule");
        rule.set("number", "RULE-" + BILL);
        rule.set("srcbill", BILL);
        rule.set("balobj", ACCOUNT);
        rule.set("flowobj", FLOW);
        // The tests' negative-control case uses "1" here instead.
        rule.set("updatetype", "0");
        // Operation keys are wrapped in commas, the same form the tests use for a two-key list
        // such as ",unaudit,delete,".
        rule.set("updateopval", ",audit,");
        rule.set("rollbackopval", ",unaudit,");
        // The tests expect a rule with status "A" to be skipped, so "C" is what lets this rule
        // apply.
        rule.set("status", "C");
        rule.set("enable", "1");
        // Only bills whose billstatus is C pass. A bill with status A contributes no rows, as the
        // filtering test shows.
        rule.set("datafilterformula", "{\"filterCondition\":{\"rows\":[{\"field\":\"billstatus\",\"operator\":\"=\",\"value\":\"C\"}]}}");
        rule.set("priority", 1);
        DynamicObjectCollection dims = rule.getDynamicObjectCollection("dimdataentity");
        // Value type "1" reads the dimension from a bill field, here the customer. Value type "4"
        // takes a fixed formula, so every account of this rule has type "A".
        addRow(dims, "dimbalcol", "customer", "dimvaltype", "1", "dimbillcol", "customer");
        addRow(dims, "dimbalcol", "type", "dimvaltype", "4", "dimfixedvalue", formula("A"));
        // The balance column takes each entry row's amount, is rolled back on rollback operations,
        // and writes a flow record per row.
        addRow(rule.getDynamicObjectCollection("updatedataentity"), "updatebalcol", "balance", "updatevaltype", "1",
                "updatebillcol", "amount", "isrollback", true, "iscreateflow", true);
        DynamicObjectCollection flows = rule.getDynamicObjectCollection("flowdataentity");
        // Source id, number and entry id are read from the bill (type "1"). The bill entity and
        // flow type are fixed values (type "2"), so each flow record's balflowtype equals
        // flowTypeId.
        addRow(flows, "flowcol", "sourcebillid", "flowvaltype", "1", "flowbillcol", "id");
        addRow(flows, "flowcol", "sourcebillno", "flowvaltype", "1", "flowbillcol", "billno");
        addRow(flows, "flowcol", "entry", "flowvaltype", "1", "flowbillcol", "billentry.id");
        addRow(flows, "flowcol", "billentity", "flowvaltype", "2", "flowfixedvalue", formula(BILL));
        addRow(flows, "flowcol", "balflowtype", "flowvaltype", "2", "flowfixedvalue", formula(String.valueOf(flowTypeId)));
        return rule;
    }

    /** 已审核的返利单，每个金额一行分录 */
    public static DynamicObject newBill(String billNo, long customerId, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.set("customer", customerId);
        for (String amount : amounts) {
            bill.getDynamicObjectCollection("billentry").addNew().set("amount", amount);
        }
        return bill;
    }

    /** 调用方执行操作的方式：先查询单据数据，再据此更新资金池 */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> run(DynamicObject[] bills, String operateKey) {
        // The returned map is keyed by parameter name. Its "results" entry, where the tests find
        // messages such as a rule without a flow table, is not copied here, so run returns only
        // what update reports.
        Map<String, Object> data = BalanceServiceHelper.queryBillData(bills, operateKey);
        BalanceServiceParam param = new BalanceServiceParam();
        param.setEntityKey((String) data.get("entityKey"));
        param.setOperateKey((String) data.get("operateKey"));
        param.setBills((DynamicObject[]) data.get("bills"));
        param.setBalUpdateRuleColl((List<DynamicObject>) data.get("balUpdateRuleColl"));
        param.setHasFieldMap((Map<Long, Map<String, Map<String, String>>>) data.get("hasFieldMap"));
        param.setFlowRecordMap((Map<String, List<DynamicObject>>) data.get("flowRecordMap"));
        param.setBalDimConfigLst((List<DynamicObject>) data.get("balDimConfigLst"));
        param.setFullColMap((Map<Long, String>) data.get("fullColMap"));
        param.setBillResultList((List<Map<String, Object>>) data.get("billResultList"));
        // The tests read these per-row maps for success, message, rebateaccountid, flowrecordid
        // and rollbackflowrecordid.
        return BalanceServiceHelper.update(param);
    }

    /** 客户资金池余额，没有资金池时为 null */
    public static BigDecimal balance(long customerId) {
        // Filters on customer alone, so queryOne yields null when the customer has no account yet.
        DynamicObject account = QueryServiceHelper.queryOne(ACCOUNT, "balance", new QFilter("customer", "=", customerId).toArray());
        return account == null ? null : (BigDecimal) account.get("balance");
    }

    /**
     * The expression is inserted as is, so it must hold no quotes or backslashes to stay valid
     * JSON; "A" gives {"expression":"A"}.
     */
    private static String formula(String expression) {
        return "{\"expression\":\"" + expression + "\"}";
    }

    /**
     * values alternate between a field name (must be a String) and its value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static void addRow(DynamicObjectCollection rows, Object... values) {
        DynamicObject row = rows.addNew();
        // seq is taken after addNew, so the first row gets 1.
        row.set("seq", rows.size());
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
    }
}
