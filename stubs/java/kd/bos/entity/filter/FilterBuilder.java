/*
 * Stand-in for the platform's API (stubs/): turns a data filter into a QFilter on the entity, each
 * field named by its full key (entry.field). Conditions here hold fixed values only, so the user
 * service handed in is kept but not asked.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private UserService userService;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** @param flag passed as false by the caller; this stand-in builds every row either way */
    public void buildFilter(boolean flag) {
        QFilter filter = QFilter.of("1=1");
        for (FilterCondition.FilterRow row : condition.rows) {
            IDataEntityProperty property = entityType.findProperty(row.field);
            if (property == null) {
                throw new KDBizException(String.format("%s has no field %s", entityType.getName(), row.field));
            }
            String fullKey = row.field;
            for (IDataEntityType parent = property.getParent(); parent.getParent() != null; parent = parent.getParent()) {
                fullKey = parent.getName() + "." + fullKey;
            }
            filter.and(new QFilter(fullKey, row.operator, row.value));
        }
        qFilter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
