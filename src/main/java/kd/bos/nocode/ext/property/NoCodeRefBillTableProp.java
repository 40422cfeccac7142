package kd.bos.nocode.ext.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * 引单明细表格: each row carries a record of the form that the reference field refBillKey refers
 * to, its pk and one column per copied field (column key = field key + "_" + a suffix).
 */
public class NoCodeRefBillTableProp extends EntryProp {

    private final String refBillKey;

    private final String sourceForm;

    private final Map<String, Object> customProperties = new HashMap<>();

    /**
     * @param sourceForm 来源表单类型, "1" 为子表单
     */
    public NoCodeRefBillTableProp(DynamicObjectType itemType, String refBillKey, String sourceForm) {
        super(itemType);
        this.refBillKey = refBillKey;
        this.sourceForm = sourceForm;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public Object getCustomProperty(String name) {
        return customProperties.get(name);
    }

    public void setCustomProperty(String name, Object value) {
        customProperties.put(name, value);
    }
}
