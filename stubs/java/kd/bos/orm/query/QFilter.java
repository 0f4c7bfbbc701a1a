/*
 * Stand-in for the platform's API (stubs/): a filter on an entity's fields. Parts joined with and/or
 * are read left to right; a nested filter counts as one part. Values compare by number, text or enum
 * name; a field read through an entry matches when any of its rows does.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter from a comparison of two literals, such as "1=1". */
    public static QFilter of(String expression) {
        // Only one "=" between two texts is read, and it holds only when both sides are the same
        // text after trimming ("1=1" holds, "1=2" fails). The platform's QFilter.of instead takes
        // an SQL-like expression with parameters.
        return new QFilter(expression, "expr", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** @param fieldValues the values of a field path in the row being tested */
    boolean test(Function<String, List<Object>> fieldValues) {
        boolean result = testSelf(fieldValues);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(fieldValues);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> fieldValues) {
        if ("expr".equals(cp)) {
            String[] sides = property.split("=");
            return sides.length == 2 && sides[0].trim().equals(sides[1].trim());
        }
        List<Object> actuals = fieldValues.apply(property);
        switch (cp) {
            case "=":
                return actuals.stream().anyMatch(actual -> same(actual, value));
            case "in":
                Collection<?> expected = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return actuals.stream().anyMatch(actual -> expected.stream().anyMatch(x -> same(actual, x)));
            case "like":
                // Only % is a wildcard here; SQL's _ wildcard for one character is matched as a
                // plain underscore.
                Pattern pattern = Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q"), Pattern.DOTALL);
                return actuals.stream().anyMatch(actual -> actual != null && pattern.matcher(actual.toString()).matches());
            case "is null":
                return actuals.isEmpty() || actuals.stream().anyMatch(actual -> actual == null);
            default:
                // The platform also knows operators such as >, <, >=, <=, != and not in; here they
                // throw.
                throw new KDBizException("QFilter: unsupported operator " + cp);
        }
    }

    private static boolean same(Object actual, Object expected) {
        actual = plain(actual);
        expected = plain(expected);
        if (actual == null || expected == null) {
            return false;
        }
        if (actual.equals(expected)) {
            return true;
        }
        try {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        } catch (NumberFormatException e) {
            return actual.toString().equals(expected.toString());
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property);
        if (!"expr".equals(cp)) {
            text.append(' ').append(cp);
        }
        if (!"expr".equals(cp) && !"is null".equals(cp)) {
            text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
