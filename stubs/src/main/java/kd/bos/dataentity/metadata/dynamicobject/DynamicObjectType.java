package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.PKFieldProp;

/**
 * Stand-in of the host platform's entity type (a form or the rows of a table). Every type has
 * its primary key "id".
 */
public class DynamicObjectType {

    private final String name;

    private final String displayName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        addProperty("id", "id", new PKFieldProp());
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return (DynamicProperty) property;
            }
        }
        return null;
    }

    public <T extends DynamicProperty> T addProperty(String name, String displayName, T property) {
        property.name = name;
        property.displayName = displayName;
        properties.add(property);
        return property;
    }
}
