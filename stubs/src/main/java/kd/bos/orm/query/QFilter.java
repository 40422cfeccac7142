package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

/**
 * Stand-in of the host platform's query filter: "=", "!=" or "in", matched against a stored
 * record; a reference compares by its id.
 */
public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public boolean match(DynamicObject dataEntity) {
        boolean ref = dataEntity.getDynamicObjectType().getProperty(property) instanceof BasedataProp;
        Object actual = dataEntity.get(ref ? property + "_id" : property);
        if ("in".equals(cp)) {
            return ((Collection<?>) value).contains(actual);
        }
        return Objects.equals(actual, value) == "=".equals(cp);
    }
}
