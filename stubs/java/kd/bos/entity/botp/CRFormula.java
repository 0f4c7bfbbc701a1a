/* Stand-in for the platform's API (stubs/): a fixed value set in a rule, stored as {"expression": "..."}. */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
