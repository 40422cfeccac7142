package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform's code rules: one new number a record, a running number a form.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> LAST = new HashMap<>();

    public static List<String> getNumbers(String formId, List<DynamicObject> dataEntities) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < dataEntities.size(); i++) {
            numbers.add(String.format("%s-%04d", formId, LAST.merge(formId, 1, Integer::sum)));
        }
        return numbers;
    }
}
