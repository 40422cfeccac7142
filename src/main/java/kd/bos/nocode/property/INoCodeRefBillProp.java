package kd.bos.nocode.property;

/**
 * 零代码引用单据字段.
 */
public interface INoCodeRefBillProp {

    /**
     * @return 引用的表单Id
     */
    String getBillEntityId();

    /**
     * @return 是否多选
     */
    boolean isMultiSelect();
}
