package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 创建人字段.
 */
public class NoCodeCreatorProp extends DynamicProperty {
}
