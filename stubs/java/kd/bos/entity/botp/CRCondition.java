/*
 * Stand-in for the platform's API (stubs/): a rule's data filter, stored as
 * {"filterCondition": {"rows": [{"field": "billstatus", "operator": "=", "value": "C"}]}}.
 */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
