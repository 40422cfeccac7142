package kd.bos.nocode.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表单服务.
 */
public class AssociationServiceHelper {

    /**
     * Pairs each reference field of the form with the first reference field of its target form
     * that refers back to this form.
     *
     * @param formId 表单Id
     * @return 关联表单Id to its pairs of source field and target field
     */
    public static Map<String, Map<String, String>> getAssociationFields(String formId) {
        Map<String, Map<String, String>> formMap = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if (!(property instanceof INoCodeRefBillProp)) {
                continue;
            }
            String targetFormId = ((INoCodeRefBillProp) property).getBillEntityId();
            for (IDataEntityProperty targetProp : EntityMetadataCache.getDataEntityType(targetFormId).getProperties()) {
                if (targetProp instanceof INoCodeRefBillProp && formId.equals(((INoCodeRefBillProp) targetProp).getBillEntityId())) {
                    formMap.computeIfAbsent(targetFormId, k -> new LinkedHashMap<>()).put(property.getName(), targetProp.getName());
                    break;
                }
            }
        }
        return formMap;
    }
}
