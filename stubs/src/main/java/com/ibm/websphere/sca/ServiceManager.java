/*
 * Stand-in for the SCA module runtime's ServiceManager of the application server, which no
 * registry serves. Starting it starts the sample module: its business object schema,
 * Customer.xsd, is defined in the SDO runtime. It locates the BOFactory by its name and
 * any other service as a loopback import (see Service).
 */
package com.ibm.websphere.sca;

import com.ibm.websphere.bo.BOFactory;

import commonj.sdo.helper.XSDHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

public class ServiceManager {
	private static final String BO_FACTORY = "com/ibm/websphere/bo/BOFactory";
	private static final String SCHEMA = "/Customer.xsd";

	public static final ServiceManager INSTANCE = new ServiceManager();

	private ServiceManager() {
		URL schema = ServiceManager.class.getResource(SCHEMA);
		try (InputStream in = schema.openStream()) {
			XSDHelper.INSTANCE.define(in, schema.toString());
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Object locateService(String name) {
		if (BO_FACTORY.equals(name)) {
			return new BOFactory();
		}
		return new Service();
	}
}
