/*
 * Stand-in for the adapter foundation's business object utility, which no registry serves.
 * A business graph is a type with a verb property; a BO whose type has a graph {ns}nameBG
 * is made inside it.
 */
package com.ibm.j2ca.base;

import com.ibm.websphere.sca.ServiceManager;

import commonj.sdo.DataObject;
import commonj.sdo.Property;
import commonj.sdo.Type;
import commonj.sdo.helper.DataFactory;
import commonj.sdo.helper.TypeHelper;

public class AdapterBOUtil {
	// started before the first object is made: it defines the module's schema
	private static final ServiceManager MODULE_RUNTIME = ServiceManager.INSTANCE;
	private static final String GRAPH_SUFFIX = "BG";
	private static final String VERB = "verb";

	public static DataObject createBusinessObject(String namespace, String name) {
		Type graphType = TypeHelper.INSTANCE.getType(namespace, name + GRAPH_SUFFIX);
		if (graphType == null) {
			return DataFactory.INSTANCE.create(namespace, name);
		}
		return DataFactory.INSTANCE.create(graphType).createDataObject(getRootBusinessObjectProperty(graphType));
	}

	public static Property getRootBusinessObjectProperty(Type type) {
		if (type.getProperty(VERB) == null) {
			return null;
		}
		for (Object property : type.getProperties()) {
			if (((Property) property).isContainment()) {
				return (Property) property;
			}
		}
		return null;
	}
}
