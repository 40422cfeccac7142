package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 日期时间字段.
 */
public class NoCodeDateTimeProp extends DynamicProperty {
}
