/* Stand-in for the platform's API (stubs/): flat queries of selected fields, base data as ids. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityKey, String selectFields, QFilter[] filters) {
        try (DataSet dataSet = MemoryStore.queryDataSet(entityKey, selectFields, filters, null)) {
            MainEntityType rowType = new MainEntityType(entityKey);
            for (String name : dataSet.getRowMeta().getFieldNames()) {
                DataType dataType = dataSet.getRowMeta().getField(name).getDataType();
                rowType.getProperties().add(dataType == DataType.LongType ? new LongProp(rowType, name)
                        : dataType == DataType.BigDecimalType ? new DecimalProp(rowType, name) : new FieldProp(rowType, name, Object.class));
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            for (Row row : dataSet) {
                DynamicObject item = rows.addNew();
                for (String name : dataSet.getRowMeta().getFieldNames()) {
                    item.set(name, row.get(name));
                }
            }
            return rows;
        }
    }

    public static DynamicObject queryOne(String entityKey, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityKey, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityKey, QFilter[] filters) {
        return !MemoryStore.load(entityKey, filters).isEmpty();
    }

    public static boolean exists(String entityKey, Object pkValue) {
        return MemoryStore.exists(entityKey, pkValue);
    }

    /**
     * algoKey is ignored in this stub; the platform uses it to label the query's DataSet.
     */
    public static DataSet queryDataSet(String algoKey, String entityKey, String selectFields, QFilter[] filters, String orderBy) {
        return MemoryStore.queryDataSet(entityKey, selectFields, filters, orderBy);
    }
}
