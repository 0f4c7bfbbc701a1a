/*
 * Runs BalanceServiceHelper through the example's rule, bills and run helper. It checks account
 * balances, flow records and per-row results for filtering, audit, unaudit, delete, re-audit,
 * positive and negative control, locking, and explicit undo or restore of flow records. Flow
 * types, code rule and dimension config are created once for the class. Rules are deleted after
 * each test, but bills, accounts and flow records remain, so every test takes a fresh customer id
 * from lastCustomer to keep its accounts and flows apart. Most tests save the example rule with a
 * few fields overridden through saveRule, then assert on accounts and flows read back by customer
 * or source bill id.
 */
package kd.occ.occba.business.helper;

import static kd.occ.occba.example.BalanceExample.ACCOUNT;
import static kd.occ.occba.example.BalanceExample.BILL;
import static kd.occ.occba.example.BalanceExample.FLOW;
import static kd.occ.occba.example.BalanceExample.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occba.common.entity.BalanceServiceParam;
import kd.occ.occba.common.util.Lock;
import kd.occ.occba.example.BalanceExample;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job as a caller does, on the platform stand-in: queryBillData, then update.
 */
public class BalanceServiceHelperTest {
    private static long flowTypeId;
    /**
     * Each test pre-increments, so ids start at 1001. The counter is static, so ids stay distinct
     * whatever order the tests run in.
     */
    private static long lastCustomer = 1000L;

    @BeforeClass
    public static void setUpPlatform() {
        flowTypeId = BalanceExample.setUp();
    }

    @After
    public void deleteRules() {
        // The "1=1" filter matches every rule, so each test sees only the rules it saves itself.
        DeleteServiceHelper.delete("ocdbd_balupdaterule", QFilter.of("1=1").toArray());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queryBillDataReadsTheRowsOfBillsThatPassTheDataFilter() {
        DynamicObject rule = saveRule();
        long customer = ++lastCustomer;
        DynamicObject passed = saveBill(customer, "100", "50");
        DynamicObject filtered = BalanceExample.newBill("FILTERED", customer, "70");
        // Status A fails the rule's billstatus = C filter, so this bill must contribute no rows.
        filtered.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{filtered});

        Map<String, Object> data = BalanceServiceHelper.queryBillData(new DynamicObject[]{passed, filtered}, "audit");

        List<Map<String, Object>> rows = (List<Map<String, Object>>) data.get("billResultList");
        // Two rows, one per entry row of the passing bill, and none from the filtered bill.
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            assertEquals(passed.getPkValue(), row.get("id"));
            assertEquals(customer, row.get("customer"));
            // type comes from the fixed "A" dimension, and billentity_fixed from the rule's fixed
            // flow value.
            assertEquals("A", row.get("type"));
            assertEquals(BILL, row.get("billentity_fixed"));
            assertEquals(rule.getPkValue(), row.get("balupdateruleid"));
        }
        assertEquals(set(new BigDecimal("100"), new BigDecimal("50")), rows.stream().map(x -> x.get("amount")).collect(Collectors.toSet()));
    }

    @Test
    public void auditAddsTheBillsToOneAccountOfTheirDimensions() {
        DynamicObject rule = saveRule();
        long customer = ++lastCustomer;
        DynamicObject bill1 = saveBill(customer, "100", "50");
        DynamicObject bill2 = saveBill(customer, "30");

        List<Map<String, Object>> results = run(new DynamicObject[]{bill1, bill2}, "audit");

        DynamicObject account = account(customer);
        // Three entry rows across both bills give three results. All land on one account because
        // customer and type are the same.
        assertEquals(3, results.size());
        for (Map<String, Object> result : results) {
            assertTrue((Boolean) result.get("success"));
            assertEquals(account.getPkValue(), result.get("rebateaccountid"));
        }
        // 100 + 50 + 30 = 180. This rule never touches occupyamount, so the available balance
        // equals the balance.
        assertAmount("180", account.get("balance"));
        assertAmount("180", account.get("availablebalance"));
        assertTrue(account.getString("number").startsWith("RA-"));
        assertEquals("1", account.getString("enable"));
        assertEquals("A", account.getString("type"));
        assertFalse(account.getString("dimcolkey").isEmpty());
        DynamicObjectCollection flows = flows(bill1);
        // bill1 has two entry rows, so it gets two flow records.
        assertEquals(2, flows.size());
        for (DynamicObject flow : flows) {
            assertEquals("A", flow.getString("flowstatus"));
            assertEquals("audit", flow.getString("operation"));
            assertEquals("审核", flow.getString("operationname"));
            assertEquals("增加", flow.getString("transaction"));
            assertEquals(rule.getPkValue(), flow.get("balupdaterule"));
            // Matches the flow type id set as a fixed value in the rule's flow columns.
            assertEquals(flowTypeId, flow.get("balflowtype"));
            assertEquals("balance", flow.getString("updatefieldkey"));
        }
        assertEquals(set(new BigDecimal("100"), new BigDecimal("50")), flows.stream().map(x -> x.get("changeamount")).collect(Collectors.toSet()));
    }

    @Test
    public void updateSkipsARuleThatIsNotAudited() {
        saveRule("status", "A");
        long customer = ++lastCustomer;

        // A rule with status A yields no results, and no account is created.
        assertTrue(run(new DynamicObject[]{saveBill(customer, "10")}, "audit").isEmpty());
        assertNull(account(customer));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRuleWithoutFlowTableStopsTheBatch() {
        saveRule();
        // With a second rule lacking a flow table, queryBillData returns no rows at all and puts
        // one message in "results". run would not surface that message, so the test calls
        // queryBillData directly.
        saveRule("flowobj", null);
        DynamicObject bill = saveBill(++lastCustomer, "10");

        Map<String, Object> data = BalanceServiceHelper.queryBillData(new DynamicObject[]{bill}, "audit");

        assertTrue(((List<Map<String, Object>>) data.get("billResultList")).isEmpty());
        List<Map<String, Object>> results = (List<Map<String, Object>>) data.get("results");
        assertEquals(1, results.size());
        assertTrue(((String) results.get(0).get("message")).endsWith("未配置流水表"));
    }

    @Test
    public void auditUpdatesARuleThatAlsoRollsBackOnDelete() {
        // delete in the rollback list does not stop audit from acting as an update operation, so
        // 10 is added.
        saveRule("rollbackopval", ",unaudit,delete,");
        long customer = ++lastCustomer;

        run(new DynamicObject[]{saveBill(customer, "10")}, "audit");

        assertAmount("10", account(customer).get("balance"));
    }

    @Test
    public void aNewAccountWithoutCodeRuleFailsTheBillAndSavesNothing() {
        // A dimension config for another balance table, for which no code rule exists, so creating
        // its account must fail.
        DynamicObject dimConfig = BusinessDataServiceHelper.newDynamicObject("ocdbd_baldimconfig");
        dimConfig.set("balobj", "demo_account");
        SaveServiceHelper.save(new DynamicObject[]{dimConfig});
        saveRule("balobj", "demo_account");
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "10");

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "audit");

        assertEquals(1, results.size());
        assertFalse((Boolean) results.get(0).get("success"));
        assertEquals("请启用编码规则", results.get(0).get("message"));
        // Neither an account nor flow records are kept for the failed bill.
        assertNull(BusinessDataServiceHelper.loadSingle("demo_account", new QFilter("customer", "=", customer).toArray()));
        assertTrue(flows(bill).isEmpty());
    }

    @Test
    public void unauditRestoresTheBalanceAndWritesReversals() {
        // Adds occupyamount fed from the amount column. Auditing 100 + 50 then gives balance 150,
        // occupied 150 and four flow records (two rows times two columns).
        saveRuleOfTwoUpdateColumns("amount");
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100", "50");
        run(new DynamicObject[]{bill}, "audit");
        Set<Object> originals = flows(bill).stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "unaudit");

        // Each of the four reversals points back, through rollbackflowrecordid, to the original
        // record it reverses.
        assertEquals(4, results.size());
        assertEquals(originals, results.stream().map(x -> x.get("rollbackflowrecordid")).collect(Collectors.toSet()));
        assertAmount("0", account(customer).get("balance"));
        assertAmount("0", account(customer).get("occupyamount"));
        assertAmount("0", account(customer).get("availablebalance"));
        DynamicObject flowType = BusinessDataServiceHelper.loadSingle("ocdbd_balflowtype", new QFilter("id", "=", flowTypeId).toArray());
        // Originals and reversals alike end with status B. Reversals carry the rollback
        // transaction text, the rollback flow type and a negative change amount.
        for (DynamicObject flow : flows(bill)) {
            assertEquals("B", flow.getString("flowstatus"));
            if (!originals.contains(flow.getPkValue())) {
                assertEquals("unaudit", flow.getString("operation"));
                assertEquals("增加冲回", flow.getString("transaction"));
                // The "_Id" suffix reads the id of the referenced rollback flow type.
                assertEquals(flowType.get("rollbackflowtype_Id"), flow.get("balflowtype"));
                assertTrue(((BigDecimal) flow.get("changeamount")).signum() < 0);
            }
        }
    }

    @Test
    public void unauditKeepsAColumnThatIsNotRolledBack() {
        DynamicObject rule = BalanceExample.newRule(flowTypeId);
        // Turning off rollback for the only update column means unaudit leaves the 100 in place
        // and the original flow record stays status A.
        rule.getDynamicObjectCollection("updatedataentity").get(0).set("isrollback", false);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100");
        run(new DynamicObject[]{bill}, "audit");

        run(new DynamicObject[]{bill}, "unaudit");

        assertAmount("100", account(customer).get("balance"));
        assertEquals("A", flows(bill).get(0).getString("flowstatus"));
    }

    @Test
    public void unauditSkipsAFlowRecordWhoseAccountIsGone() {
        saveRule();
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100");
        run(new DynamicObject[]{bill}, "audit");
        // After the first account is deleted, the bill is moved to another customer and audited
        // again. It now has one flow record on the missing account and one on the new account.
        DeleteServiceHelper.delete(ACCOUNT, new QFilter("customer", "=", customer).toArray());
        long other = ++lastCustomer;
        bill.set("customer", other);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        run(new DynamicObject[]{bill}, "audit");

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "unaudit");

        // Only the flow record whose account still exists is reversed, leaving the new customer's
        // balance at 0.
        assertEquals(1, results.size());
        assertAmount("0", account(other).get("balance"));
    }

    @Test
    public void auditAgainWithAutoRollbackReplacesTheEarlierAmounts() {
        // With autoreoprollback, a second audit first rolls back the earlier amounts and then
        // applies the current ones. So changing 100 to 40 leaves 40, with one active flow record
        // and a rollback record named "审核回滚".
        saveRule("autoreoprollback", true);
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100");
        run(new DynamicObject[]{bill}, "audit");
        bill.getDynamicObjectCollection("billentry").get(0).set("amount", "40");
        SaveServiceHelper.save(new DynamicObject[]{bill});

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "audit");

        assertTrue(results.stream().allMatch(x -> (Boolean) x.get("success")));
        assertAmount("40", account(customer).get("balance"));
        List<DynamicObject> current = flows(bill).stream().filter(x -> "A".equals(x.getString("flowstatus"))).collect(Collectors.toList());
        assertEquals(1, current.size());
        assertAmount("40", current.get(0).get("changeamount"));
        assertTrue(flows(bill).stream().anyMatch(x -> "审核回滚".equals(x.getString("operationname"))));
    }

    @Test
    public void deleteReversesTheFlowRecordsOfHeadDimensionsAndEntryAmounts() {
        saveRule();
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100", "50");
        run(new DynamicObject[]{bill}, "audit");

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "delete");

        // Delete returns no per-row results, yet still reverses the balance to 0.
        assertTrue(results.isEmpty());
        assertAmount("0", account(customer).get("balance"));
        assertDeleteReversed(bill, 2);
    }

    @Test
    public void deleteReversesTheFlowRecordsOfSubEntryRows() {
        DynamicObject rule = BalanceExample.newRule(flowTypeId);
        // The filter is cleared because this bill has no billstatus. The type dimension is read
        // from the subentry field subtype, and flow column 3, the bill entity, is pointed at the
        // other bill.
        rule.set("srcbill", "demo_subbill");
        rule.set("datafilterformula", "");
        DynamicObject typeDimension = rule.getDynamicObjectCollection("dimdataentity").get(1);
        typeDimension.set("dimvaltype", "1");
        typeDimension.set("dimbillcol", "subtype");
        rule.getDynamicObjectCollection("flowdataentity").get(3).set("flowfixedvalue", "{\"expression\":\"demo_subbill\"}");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        long customer = ++lastCustomer;
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_subbill");
        bill.set("billno", "SUB-" + customer);
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        // The customer sits on the entry row here, not on the head as in the rebate bill.
        entry.set("customer", customer);
        entry.set("amount", "100");
        entry.getDynamicObjectCollection("subentry").addNew().set("subtype", "A");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        run(new DynamicObject[]{bill}, "audit");
        assertAmount("100", account(customer).get("balance"));

        run(new DynamicObject[]{bill}, "delete");

        assertAmount("0", account(customer).get("balance"));
        assertDeleteReversed(bill, 1);
    }

    @Test
    public void negativeControlRefusesAShortageAndUndoesTheBatch() {
        // The tests expect the refusal message to end with the shortage of -30. No account or flow
        // record survives, so the other row of the same bill is undone as well.
        saveRule("updatetype", "1", "negativectrl", "1");
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "-50", "80");

        List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "audit");

        Map<String, Object> refused = results.stream().filter(x -> !(Boolean) x.get("success")).findFirst().orElse(null);
        assertTrue(((String) refused.get("message")).endsWith("可用余额短缺：-30"));
        assertNull(account(customer));
        assertTrue(flows(bill).isEmpty());
    }

    @Test
    public void positiveControlRefusesAnAvailableBalanceAboveZero() {
        // Adding 10 would leave a positive available balance, so the bill is refused before any
        // account is saved.
        saveRule("positivectrl", "1");
        long customer = ++lastCustomer;

        List<Map<String, Object>> results = run(new DynamicObject[]{saveBill(customer, "10")}, "audit");

        assertEquals(1, results.size());
        assertEquals("不允许更新后的可用余额为正数。", results.get(0).get("message"));
        assertNull(account(customer));
    }

    @Test
    public void aBalanceLockedByAnotherCallerRefusesTheBill() {
        saveRule();
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "10");
        // The key is the balance table, the dimension field and the customer id; for customer 1009
        // it is "ocdbd_rebateaccount_customer:1009;".
        String lockKey = ACCOUNT + "_customer:" + customer + ";";
        Lock other = new Lock();
        assertTrue(other.tryLock(lockKey));
        try {
            List<Map<String, Object>> results = run(new DynamicObject[]{bill}, "audit");

            assertEquals(1, results.size());
            assertFalse((Boolean) results.get(0).get("success"));
            assertTrue(((String) results.get(0).get("message")).contains(lockKey));
            assertNull(account(customer));
        } finally {
            other.close();
        }
        // Once the other holder closes, the same audit succeeds. A fresh Lock can then take the
        // key, which shows update released its own lock.
        assertTrue((Boolean) run(new DynamicObject[]{bill}, "audit").get(0).get("success"));
        Lock next = new Lock();
        assertTrue(next.tryLock(lockKey));
        next.close();
    }

    @Test
    public void updateWithParamsUndoesFlowRecordsAndRestoresEarlierOnes() {
        // The bill has no "occupy" column, so the occupy column updates by 0. Auditing 100
        // therefore gives two flow records and a balance of 100.
        saveRuleOfTwoUpdateColumns("occupy");
        long customer = ++lastCustomer;
        DynamicObject bill = saveBill(customer, "100");
        run(new DynamicObject[]{bill}, "audit");
        List<Map<String, Object>> reversals = run(new DynamicObject[]{bill}, "unaudit");
        Set<Object> originals = reversals.stream().map(x -> x.get("rollbackflowrecordid")).collect(Collectors.toSet());
        Map<String, Object> flowRecordIds = new HashMap<>();
        // flowrecordids names the reversals to undo, and rollbackflowrecordids names the originals
        // to restore to status A.
        flowRecordIds.put("flowrecordids", reversals.stream().map(x -> x.get("flowrecordid")).collect(Collectors.toSet()));
        flowRecordIds.put("rollbackflowrecordids", originals);
        BalanceServiceParam param = new BalanceServiceParam();
        param.setBills(new DynamicObject[]{bill});
        param.setParams(Collections.singletonMap(FLOW, flowRecordIds));

        BalanceServiceHelper.update(param);

        assertAmount("100", account(customer).get("balance"));
        assertAmount("100", account(customer).get("availablebalance"));
        DynamicObjectCollection flows = flows(bill);
        // The reversal records are gone; only the two originals remain, both active, and the
        // balance is back to 100.
        assertEquals(2, flows.size());
        assertEquals(originals, flows.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet()));
        assertTrue(flows.stream().allMatch(x -> "A".equals(x.getString("flowstatus"))));
        run(new DynamicObject[]{bill}, "unaudit");
        assertAmount("0", account(customer).get("balance"));
        // Called with only rollbackflowrecordids, this restores the originals' status A; only that
        // status is asserted.
        BalanceServiceHelper.updateRollbackEx(Collections.singletonMap(FLOW, Collections.singletonMap("rollbackflowrecordids", originals)));
        assertTrue(flows(bill).stream().filter(x -> originals.contains(x.getPkValue())).allMatch(x -> "A".equals(x.getString("flowstatus"))));
    }

    @Test
    public void updateRollbackExUndoesTheAccountsOfEachBalanceTable() {
        // One rule updates balance and occupyamount on the rebate account. A second rule updates
        // credit on another balance table, whose account is created in advance so that no code
        // rule is needed.
        saveRuleOfTwoUpdateColumns("amount");
        DynamicObject dimConfig = BusinessDataServiceHelper.newDynamicObject("ocdbd_baldimconfig");
        dimConfig.set("balobj", "demo_account");
        long customer = ++lastCustomer;
        DynamicObject creditAccount = BusinessDataServiceHelper.newDynamicObject("demo_account");
        creditAccount.set("customer", customer);
        creditAccount.set("type", "A");
        SaveServiceHelper.save(new DynamicObject[]{dimConfig, creditAccount});
        DynamicObject rule = BalanceExample.newRule(flowTypeId);
        rule.set("balobj", "demo_account");
        rule.getDynamicObjectCollection("updatedataentity").get(0).set("updatebalcol", "credit");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        List<Map<String, Object>> results = run(new DynamicObject[]{saveBill(customer, "100")}, "audit");
        Set<Object> flowRecordIds = results.stream().map(x -> x.get("flowrecordid")).collect(Collectors.toSet());
        // Two records from the first rule plus one from the second.
        assertEquals(3, flowRecordIds.size());

        // One call undoes records on both balance tables, bringing occupyamount and credit back to
        // 0.
        BalanceServiceHelper.updateRollbackEx(Collections.singletonMap(FLOW, Collections.singletonMap("flowrecordids", flowRecordIds)));

        assertAmount("0", account(customer).get("occupyamount"));
        assertAmount("0", BusinessDataServiceHelper.loadSingle("demo_account", new QFilter("customer", "=", customer).toArray()).get("credit"));
    }

    @Test
    public void getSelectorsListsTheBillFieldsThatTheRuleMaps() {
        saveRule();

        // Lists the bill fields that the rule's dimensions, update column and flow columns read.
        // The filter's billstatus is not among them.
        assertEquals(set("billno", "customer", "amount", "id", "billentry.id"), BalanceServiceHelper.getSelectors(BILL));
    }

    @Test
    public void masterIdBaseDataKeepsTheAccountOfTheCustomersMaster() {
        saveRule();
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("ocdbd_customer");
        long master = ++lastCustomer;
        customer.set("masterid", master);
        SaveServiceHelper.save(new DynamicObject[]{customer});
        // Type "B" makes the account follow the customer's masterid instead of its own id. The
        // property is cleared in finally so that later tests see the default.
        System.setProperty("occ.balance.basedatatype", "B");
        try {
            run(new DynamicObject[]{saveBill((Long) customer.getPkValue(), "10")}, "audit");
        } finally {
            System.clearProperty("occ.balance.basedatatype");
        }

        assertAmount("10", account(master).get("balance"));
    }

    /**
     * Pairs of field name and value override the example rule; an odd count throws on the last
     * name.
     */
    private static DynamicObject saveRule(Object... values) {
        DynamicObject rule = BalanceExample.newRule(flowTypeId);
        for (int i = 0; i < values.length; i += 2) {
            rule.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule;
    }

    /** The example's rule with a second update column, occupyamount, from the given bill column (0 where the bill lacks it). */
    private static void saveRuleOfTwoUpdateColumns(String occupyBillCol) {
        DynamicObject rule = BalanceExample.newRule(flowTypeId);
        DynamicObject occupy = rule.getDynamicObjectCollection("updatedataentity").addNew();
        occupy.set("updatebalcol", "occupyamount");
        occupy.set("updatevaltype", "1");
        occupy.set("updatebillcol", occupyBillCol);
        occupy.set("isrollback", true);
        occupy.set("iscreateflow", true);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static DynamicObject saveBill(long customer, String... amounts) {
        // For example, customer 1002 with two amounts gets "BILL-1002-2", so bill numbers stay
        // distinct because each test has its own customer.
        DynamicObject bill = BalanceExample.newBill("BILL-" + customer + "-" + amounts.length, customer, amounts);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    private static DynamicObject account(long customer) {
        return BusinessDataServiceHelper.loadSingle(ACCOUNT, new QFilter("customer", "=", customer).toArray());
    }

    private static DynamicObjectCollection flows(DynamicObject bill) {
        return QueryServiceHelper.query(FLOW, "id,flowstatus,operation,operationname,transaction,balupdaterule,balflowtype,updatefieldkey,changeamount",
                new QFilter("sourcebillid", "=", bill.getPkValue()).toArray());
    }

    private static void assertDeleteReversed(DynamicObject bill, int records) {
        DynamicObjectCollection flows = flows(bill);
        // Every original record gains one delete reversal, and all of them end with status B.
        assertEquals(2 * records, flows.size());
        assertTrue(flows.stream().allMatch(x -> "B".equals(x.getString("flowstatus"))));
        assertEquals(records, flows.stream().filter(x -> "delete".equals(x.getString("operation"))).count());
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "0" matches a stored 0.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
