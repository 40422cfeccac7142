package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 单据编号字段.
 */
public class NoCodeBillNoProp extends DynamicProperty {
}
