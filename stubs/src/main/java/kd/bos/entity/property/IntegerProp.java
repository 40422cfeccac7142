package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in of the host platform's integer field.
 */
public class IntegerProp extends DynamicProperty {
}
