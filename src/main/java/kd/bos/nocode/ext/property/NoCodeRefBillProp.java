/*
 * Single-select reference field; being a BasedataProp, DynamicObject stores the referenced record
 * and reads its id through "<key>_id".
 */
package kd.bos.nocode.ext.property;

import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 单选引用单据字段: its value is the referenced record, "&lt;key&gt;_id" its id.
 */
public class NoCodeRefBillProp extends BasedataProp implements INoCodeRefBillProp {

    public NoCodeRefBillProp(String billEntityId) {
        super(billEntityId);
    }

    @Override
    public String getBillEntityId() {
        // The target form is the base entity id given to the constructor.
        return getBaseEntityId();
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }
}
