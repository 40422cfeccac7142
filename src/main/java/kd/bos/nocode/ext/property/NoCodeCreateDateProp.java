package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 创建时间字段.
 */
public class NoCodeCreateDateProp extends DynamicProperty {
}
