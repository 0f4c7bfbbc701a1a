/* Stand-in for the platform's API (stubs/): the rows of a data filter, all of which must hold. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    public List<FilterRow> rows = new ArrayList<>();

    public static class FilterRow {
        public String field;
        public String operator;
        public Object value;
    }
}
