/* Stand-in for the platform's API (stubs/): the code rule that numbers an entity's new objects. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final Object id;

    public CodeRuleInfo(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }
}
