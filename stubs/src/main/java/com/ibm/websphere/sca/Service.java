/*
 * Stand-in for an SCA service reference of the application server's module runtime, which no
 * registry serves. It is wired to a loopback import: whatever the operation, it answers with
 * a copy of the data object it was sent.
 */
package com.ibm.websphere.sca;

import commonj.sdo.DataObject;
import commonj.sdo.helper.CopyHelper;

public class Service {
	public Object invoke(String operationName, Object input) {
		return CopyHelper.INSTANCE.copy((DataObject) input);
	}
}
