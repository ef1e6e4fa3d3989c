/* Stand-in for the host platform: reads stored records from an in-memory store per entity name. */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static Map<String, List<DynamicObject>> store = new HashMap<>();

    /** Stand-in only: replaces the whole store. */
    public static void setStore(Map<String, List<DynamicObject>> records) {
        store = records;
    }

    /** Stored records matching every filter, whole: selectProperties is not applied. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return store.getOrDefault(entity, List.of()).stream()
                .filter(record -> Stream.of(filters).allMatch(filter -> filter.test(record)))
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(entity, selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }
}
