/*
 * Stand-in for the business object factory of the application server's module runtime, which
 * no registry serves; ServiceManager hands it out once the module's schema is defined.
 */
package com.ibm.websphere.bo;

import commonj.sdo.DataObject;
import commonj.sdo.helper.DataFactory;
import commonj.sdo.helper.XSDHelper;

public class BOFactory {
	public DataObject createByElement(String uri, String elementName) {
		return DataFactory.INSTANCE.create(XSDHelper.INSTANCE.getGlobalProperty(uri, elementName, true).getType());
	}
}
