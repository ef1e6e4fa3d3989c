/* Stand-in for the host platform: a filter on one (dotted) property; only "=" is used. */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(DynamicObject record) {
        return Objects.equals(record.get(property), value);
    }
}
