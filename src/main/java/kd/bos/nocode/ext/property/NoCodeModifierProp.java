package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 修改人字段.
 */
public class NoCodeModifierProp extends DynamicProperty {
}
