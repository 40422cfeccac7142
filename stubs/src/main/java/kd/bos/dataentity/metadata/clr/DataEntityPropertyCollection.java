package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in of the host platform's property list of an entity type.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
