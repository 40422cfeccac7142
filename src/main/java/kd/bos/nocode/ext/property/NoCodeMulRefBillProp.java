/*
 * Describes a multi-select reference field whose value is the referenced ids joined by commas; it
 * names its target form and carries the maximum count, kept as the given text, in a DataRange.
 */
package kd.bos.nocode.ext.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 多选引用单据字段: its value is the referenced ids joined with commas, "101,102".
 */
public class NoCodeMulRefBillProp extends DynamicProperty implements INoCodeRefBillProp {

    private final String billEntityId;

    private final DataRange dataRange;

    /**
     * @param max 最多可引用的单据数
     */
    public NoCodeMulRefBillProp(String billEntityId, String max) {
        this.billEntityId = billEntityId;
        this.dataRange = new DataRange(max);
    }

    @Override
    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public boolean isMultiSelect() {
        // Fixed true, which tells callers this field apart from the single-select
        // NoCodeRefBillProp.
        return true;
    }

    public DataRange getDataRange() {
        return dataRange;
    }

    /**
     * 取值范围.
     */
    public static class DataRange {

        private final String max;

        public DataRange(String max) {
            this.max = max;
        }

        public String getMax() {
            return max;
        }
    }
}
