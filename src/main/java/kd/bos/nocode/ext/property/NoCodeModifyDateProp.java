package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 修改时间字段.
 */
public class NoCodeModifyDateProp extends DynamicProperty {
}
