/*
 * Serves a test page that builds an SDO business object, lets the user edit it through nested HTML
 * forms, and invokes an SCA service with it. doGet renders the current object (if any), a form to
 * choose a service and method, and a form to create a new object. doPost dispatches on the
 * functionName parameter to update attributes, create children, execute the service or create a
 * new object, then calls doGet to redraw the page. All object state lives in instance fields, so
 * it is shared by every request the servlet instance handles, not kept per session. Editable
 * fields are named "containingType.index.propertyName", and updateAttribute and addNewChild
 * rebuild the same names while walking the tree in the same order printSDOForm used.
 */
package j2ee;

import com.ibm.j2ca.base.AdapterBOUtil;
import com.ibm.websphere.bo.BOFactory;
import com.ibm.websphere.sca.Service;
import com.ibm.websphere.sca.ServiceManager;

import commonj.sdo.DataObject;
import commonj.sdo.Property;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionSpec;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceClient extends HttpServlet implements Servlet {
	private static final String OVERALL_HEADER = "<HTML> <body><h1>WebSphere Adapters Test Client</h1>";
	private static final String HARD_RULE = "<hr>";
	private static final String SEPERATOR = ".";
	private static final String RESULTS_HEADER = "<h2>Results</h2><BR>";
	private static final String OBJECT_TYPE = "Object type:";
	private static final String BEGIN_CELL_SPAN_2 = "<td colspan=2>";
	private static final String NAME_VALUE_COLUMN_HEADERS = "<tr><td><b>Name</b></td><td><b>Value</b></td></tr>";
	private static final String BEGIN_TABLE_ROW = "<tr>";
	private static final String BEGIN_TABLE = "<table border=1>";
	private static final String BEGIN_TABLE_CELL = "<td>";
	private static final String CONNECTION_FACTORY_URL = "connectionFactoryUrl";
	private static final String CONNECTION_SPEC_CLASS = "connectionSpecClass";
	/**
	 * Init parameters whose names start with this prefix (case-insensitively) become
	 * ConnectionSpec setter calls; the remainder of the name is the property.
	 */
	private static final String CONNECTION_SPEC_PREFIX = "ConnectionSpec.";
	/**
	 * Used both as the hidden field value and the submit label; addNewChild matches it
	 * case-sensitively.
	 */
	private static final String CREATE = "Create";
	private static final String CREATE_NEW_CHILD = "createNewChild";
	private static final String END_TABLE = "</table>";
	private static final String END_TABLE_CELL = "</td>";
	private static final String END_TABLE_ROW = "</tr>";
	private static final String EXECUTE_OPERATION = "executeOperation";
	private static final String FUNCTIONNAME = "functionName";
	private static final String NEW_GRAPH = "newGraph";
	private static final String OBJECTNAME = "objectName";
	private static final String SCHEMANAME = "schemaName";
	private static final String UPDATE_ATTRIBUTE = "updateAttribute";
	private static final String VERB = "verb";
	private static final String SERVICE_NAME = "serviceName";
	private static final String METHOD_NAME = "methodName";
	private static final String USE_GRAPH = "useGraph";
	private static final String IS_WRAPPED_STYLE = "wrappedStyle";
	
	ConnectionSpec connectionSpec = null;
	/**
	 * The object being edited and sent to the service; stays null until the first successful
	 * newGraph request.
	 */
	DataObject currentDataObject = null;
	/**
	 * Recomputed as the container of currentDataObject at the end of createNewGraph.
	 */
	DataObject businessGraph = null;
	/**
	 * Doc-lit wrapper built from a schema element; only set and sent when isWrappedStyle is true.
	 */
	DataObject wrapper = null;
	/**
	 * These defaults are echoed into the new-object form until the first newGraph request replaces
	 * them.
	 */
	String schemaName = "namespace ";
	String objectName = "object ";
	String topLevelObjectName;
	Connection connection = null;
	/**
	 * Echoed into the execute form and overwritten from that form on each executeOperation
	 * request.
	 */
	boolean useGraph = true;
	String url = null;
	boolean isWrappedStyle = false;
	/**
	 * Raw text of the wrapped-style field; isWrappedStyle is parsed from it, so anything other
	 * than "true" in any case means false.
	 */
	String wrappedStyle = "false";
	
	
	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		PrintWriter printWriter = response.getWriter();
		printWriter.print(OVERALL_HEADER);
		try {
		
			// The edit tree and execute form appear only once an object exists; otherwise only the
			// new-object form is shown.
			if (currentDataObject != null) {
				printSDOFormWrapper(printWriter, currentDataObject);
			}
			
			printWriter.println("<FORM ACTION=\"ServiceClient\" METHOD=POST>");
			printWriter
			.println("<input type=hidden name=\"functionName\" value=\"newGraph\">");

			// Values are escaped because they echo back text the user submitted.
			printWriter
			.println("Namespace:<input type=text value=\""
					+ escapeHtml(schemaName)
					+ "\" name=\"schemaName\"><br>");

			printWriter
			.println("Business Object Name:<input type=text value=\""
					+ escapeHtml(objectName)
					+ "\" name=\"objectName\"><br>");
			
			printWriter
			.println("IsWrapped Style:<input type=text value=\""
					+ escapeHtml(wrappedStyle)
					+ "\" name=\"wrappedStyle\"><br>");
			
			printWriter.println("<input type=submit value=\"NewObject\"><br>");

		}
		catch (Exception e) {
			printWriter.print(e.getMessage());
			e.printStackTrace(printWriter);
		}

		printWriter.print("</body></html>");

		printWriter.flush();
		printWriter.close();
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Ensures a session exists; nothing is stored in it, since all state is in instance
		// fields.
		request.getSession();
		PrintWriter printWriter = response.getWriter();
		// Servlet parameter maps hold String[] values, hence the cast below; only the first value
		// is used.
		Map parameterMap = request.getParameterMap();
		Object command = parameterMap.get(FUNCTIONNAME);

		try {
			if (command != null) {
				String[] valueList = (String[]) command;
				if (valueList.length > 0 && valueList[0] != null) {
					String functionName = valueList[0];

					// Comparison ignores case; an unknown functionName changes nothing and the
					// page is simply redrawn.
					if (functionName.equalsIgnoreCase(UPDATE_ATTRIBUTE)) {
						// Index 0 matches the number printSDOForm gives the root object, so the
						// rebuilt field names line up.
						updateAttribute(parameterMap, currentDataObject, 0);
					}
					else if (functionName.equalsIgnoreCase(CREATE_NEW_CHILD)) {
						addNewChild(parameterMap, currentDataObject, 0);
					}
					else if (functionName.equalsIgnoreCase(EXECUTE_OPERATION)) {
						executeService(parameterMap, currentDataObject, printWriter);
					}
					else if (functionName.equalsIgnoreCase(NEW_GRAPH)) {
						createNewGraph(parameterMap, printWriter);
					}
				}
			}
		}
		catch (Exception e) {
			// A missing current object makes these handlers throw, and the trace lands here in the
			// response.
			e.printStackTrace(printWriter);
		}
		// Anything written above, such as service results or stack traces, precedes the page
		// header that doGet prints.
		doGet(request, response);
	}

	/**
	 * Loads the named class, creates it through its public no-arg constructor, then for each
	 * matching init parameter calls a public one-String setter. For example,
	 * "ConnectionSpec.userName" leads to setUserName(value). A missing setter throws
	 * NoSuchMethodException to the caller.
	 */
	public ConnectionSpec getConnectionSpec(String connectionSpecClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		
		Class connectionSpecClass = Class.forName(connectionSpecClassName);
		
		ConnectionSpec connectionSpecInstance = (ConnectionSpec) connectionSpecClass.newInstance();
		
		Enumeration parameterEnumeration = getInitParameterNames();
		while(parameterEnumeration.hasMoreElements()){
			String parameterName = (String) parameterEnumeration.nextElement();
			// The prefix is matched ignoring case.
			if(parameterName.regionMatches(true,0,CONNECTION_SPEC_PREFIX,0,CONNECTION_SPEC_PREFIX.length())){
				String setterMethodName = getSetterMethodName(parameterName);
				Method setterMethod = connectionSpecClass.getMethod(setterMethodName, new Class[]{ String.class }
				);

				String parameterValue = getInitParameter(parameterName); 

				// The value is not logged since ConnectionSpec properties may hold credentials
				System.out.println("Setting ConnectionSpec- Property : "+parameterName);
				setterMethod.invoke(connectionSpecInstance, new Object[]{parameterValue});
			}
		}
	
		return connectionSpecInstance;
	}

	/**
	 * Copies the three form values into fields, then builds the object. An absent parameter yields
	 * null, and Boolean.valueOf(null) is false.
	 */
	public void createNewGraph(Map parameterMap, PrintWriter printWriter) {
		schemaName = getParameter(parameterMap, SCHEMANAME); 
		objectName = getParameter(parameterMap, OBJECTNAME);
		wrappedStyle = getParameter(parameterMap, IS_WRAPPED_STYLE);
		isWrappedStyle = Boolean.valueOf(wrappedStyle);
		createNewGraph();
	}
	
	private void createNewGraph(){
		try{
			// The BOFactory is looked up by its SCA service name on each call.
			BOFactory bofactory = (BOFactory) ServiceManager.INSTANCE.locateService("com/ibm/websphere/bo/BOFactory");
			if(isWrappedStyle){
				System.out.println("Creating Doc-Lit wrapped type from WSDL\n"+" Namespace: "+schemaName+" Element: "+objectName);
				this.wrapper = bofactory.createByElement( schemaName, objectName );
				System.out.println("Created Doc-Lit wrapped type");
				// Index 0 is the wrapper's first property; its new child is taken as the business
				// graph.
				this.businessGraph = wrapper.createDataObject(0);
				System.out.println("BG: "+businessGraph.getType().getURI() + " Type "+businessGraph.getType().getName());
				// When the graph type has no root business-object property, the graph itself
				// becomes the object being edited.
				Property boProperty = AdapterBOUtil.getRootBusinessObjectProperty(businessGraph.getType());
				if(boProperty == null){
					this.currentDataObject = businessGraph;
				}
				else{
					this.currentDataObject = businessGraph.createDataObject(boProperty); 
				}
			}
			else
			{
				// Non-wrapped mode creates the business object directly from namespace and name,
				// with no wrapper.
				currentDataObject = AdapterBOUtil.createBusinessObject(
						schemaName, objectName);
				

			}
		}
		catch(Exception e){
			// Failures are only logged to the server's stderr, so the previous currentDataObject,
			// if any, stays in place.
			e.printStackTrace();
		}
		// If creation failed and no earlier object exists, this throws NullPointerException, which
		// doPost catches.
		topLevelObjectName = currentDataObject.getType().getName();
		// In wrapped mode with a root property this is the graph; a business object created on its
		// own has no container, so the field becomes null.
		businessGraph = currentDataObject.getContainer();
	}
	
	/**
	 * Builds the two strings the page script needs: service names joined by commas, and each
	 * service's methods joined by commas with groups separated by colons in the same order. For
	 * example, names ["A","B"] with A="m1, m2" and B="m3" give {"A,B", "m1,m2:m3"}. Each service
	 * name must have its own property, or getProperty returns null and split throws.
	 */
	public String[] setValuesForJS(Properties props, String[] serviceNames) {
		StringBuffer service_sb = new StringBuffer();
		StringBuffer method_sb = new StringBuffer();
		for (int x = 0; x< serviceNames.length; x++) { 
			String val = serviceNames[x].trim();
			System.out.println("Service Name: " + val);
			service_sb.append(val);
			if (x < serviceNames.length-1) service_sb.append(",");
			String[] methodNames = props.getProperty(val).split(",");
			for (int y = 0; y < methodNames.length; y++) {
				String method = methodNames[y].trim();
				method_sb.append(method);
				if (y < methodNames.length-1) method_sb.append(",");
				System.out.println("Method Name: " + method);
			}
			// Colons go only between groups, so group u lines up with serviceArray[u] in
			// populateMethods.
			if (x < serviceNames.length-1) method_sb.append(":");
			System.out.println();
		}
		return new String[] {service_sb.toString(), method_sb.toString()};
	}
	
	public void printSDOFormWrapper(PrintWriter printWriter, DataObject dataObject) {
		// The editable tree starts at index 0, the same number doPost passes for the root.
		printSDOForm(printWriter, dataObject, 0);
		printWriter.println("<script language=\"Javascript\">");
		printWriter.println("<!--");
		// Finds the selected service's position in serviceArray, splits the colon group at that
		// position, and refills the method list.
		printWriter.println(" function populateMethods(list1, list2 ) { var serviceArray = list1.split(\",\"); var tempArray = list2.split(\":\"); var idx = document.doVerbFor.serviceName.selectedIndex; for (u=0; u<serviceArray.length; u++) { if (document.doVerbFor.serviceName.options[idx].value == serviceArray[u]) { var methodArray = tempArray[u].split(\",\"); clearList(); for (i=0; i<methodArray.length; i++) { var val = methodArray[i]; document.doVerbFor.methodName[i] = new Option(val, val); } break; } } }");
		// Counts down from the list length to 0, setting each option to null, which removes it.
		printWriter.println("function clearList() { for (x = document.doVerbFor.methodName.length; x >= 0; x = x - 1) { document.doVerbFor.methodName[x] = null; } } ");
		printWriter.println("//-->");
		printWriter.println("</script>");
		// The script refers to this form by the name doVerbFor.
		printWriter.println("<FORM name = \"doVerbFor\" action=\"ServiceClient\" method=POST>");
		printWriter
		.println("<input type=hidden name=\"functionName\" value=\"executeOperation\">");
		
		Properties props = new Properties();
		// The relative name resolves against this class's package.
		try (InputStream servicesStream = this.getClass().getResourceAsStream("services.properties")) {
			props.load(servicesStream);
		} catch (IOException e) {
			printWriter.println(e.getMessage());
			e.printStackTrace();
		}
		// The serviceNames key must be present; otherwise getProperty returns null and split
		// throws.
		String[] serviceNames = (props.getProperty("serviceNames")).split(",");
		String firstServiceName = null;
		String[] jsArray = setValuesForJS(props, serviceNames);
		String serviceList = jsArray[0];
		String methodList = jsArray[1];
		printWriter.println("Select a service: <select name=\"serviceName\" onChange=\"populateMethods('" + serviceList + "', '" + methodList + "')\">");
		for (int x = 0; x< serviceNames.length; x++) { 
			String val = serviceNames[x].trim();
			// The first service's methods fill the initial method list, matching the option the
			// browser selects by default.
			if (firstServiceName == null) firstServiceName = val;
			System.out.println("Service Name: " + val);
			printWriter.println("<option value=\""+val+"\">" + val +"</option>");
		}
		printWriter.println("</select>");
		printWriter.println("<br>");
		printWriter.println("Select a method: <select name=\"methodName\">");
		String[] methodNames = props.getProperty(firstServiceName).split(",");
		for (int y = 0; y < methodNames.length; y++) {
			String method = methodNames[y].trim();
			System.out.println("Method Name: " + method);
			printWriter.println("<option value=\""+method+"\">" + method +"</option>");
		}
		printWriter.println("</select>");
		printWriter.println("<br>");
		
		// Shown as free text; executeService treats anything but "true" (any case) as false.
		printWriter
				.println("Use Business Graph:<input type=text value="
						+ useGraph + " name=\"useGraph\"><br>");
		printWriter.println("<br>");
		printWriter.println("<input type=submit value=\"  SUBMIT  \"></form>");
	}
	/**
	 * Renders one object as a table with one row per property. A many-valued property lists its
	 * children plus a Create form, a single containment shows its child or a Create form, and
	 * anything else gets an attribute edit form. thisObjectNumber is the object's index in its
	 * parent's list (0 for the root and single children) and becomes part of every field name.
	 */
	public void printSDOForm(PrintWriter printWriter, DataObject dataObject, int thisObjectNumber) {
		printWriter.println(BEGIN_TABLE + BEGIN_TABLE_ROW);
		printWriter.println(BEGIN_CELL_SPAN_2
				+ OBJECT_TYPE + dataObject.getType().getName()
				+ END_TABLE_CELL + END_TABLE_ROW);
		printWriter.println(NAME_VALUE_COLUMN_HEADERS);
		Iterator propertyIterator = dataObject.getType().getProperties()
				.iterator();
		while (propertyIterator.hasNext()) {
			printWriter.println(BEGIN_TABLE_ROW);
			Property property = (Property) propertyIterator.next();
			printWriter.println(BEGIN_TABLE_CELL + property.getName()
					+ END_TABLE_CELL);

					
			if (property.isContainment() || property.isMany()) {

				if (property.isMany()) {
					printNCardinalityChildForm(printWriter, dataObject,
							thisObjectNumber, property);
				}
				else {
					print1cardinalityChildForm(printWriter, dataObject,
							thisObjectNumber, property);
				}
			}
			else {
				printAttributeForm(printWriter, dataObject, thisObjectNumber,
						property);

			}
			printWriter.println(END_TABLE_ROW);
		}
		printWriter.println(END_TABLE);
	}

	/**
	 * Prints the current value, then a one-field form whose name is built exactly as
	 * updateAttribute rebuilds it. The containing Type is concatenated through its toString.
	 */
	private void printAttributeForm(PrintWriter printWriter,
			DataObject dataObject, int thisObjectNumber, Property property) {
		System.out.println("In printAttributeForm");

		printWriter.print(BEGIN_TABLE_CELL);

		// byte[] values are decoded with the platform default charset; updateAttribute encodes
		// with getBytes(), the same charset, so values round-trip.
		if (property.getType().getInstanceClass() == byte[].class){
			
			if(dataObject.get(property)!=null) {
				byte[] byteArray = (byte[]) dataObject.get(property);
				if(byteArray != null){
					printWriter.print(escapeHtml(new String(byteArray)));
				}	
			}
			
		}
		else {
		 	printWriter.print(escapeHtml(dataObject.getString(property)));
		}
		
		System.out.println("Before Form Action");
		printWriter.print("<form action=\"ServiceClient\" method=POST>");
		printWriter
				.print("<input type=hidden name=\"functionName\" value=\"updateAttribute\">");
		// Names carry only the containing type, the object's own list index and the property. Two
		// objects of the same type at the same index therefore share a field name.
		printWriter.print("  <input type=text name=\""
				+ property.getContainingType() + SEPERATOR + thisObjectNumber
				+ SEPERATOR + property.getName() + "\"");
		System.out.println("Adding value tag");
		if (property.getType().getInstanceClass() == byte[].class) {
			
			if(dataObject.get(property)!=null) {
				byte[] byteArray = (byte[]) dataObject.get(property);
				printWriter.print(" value=\"" + escapeHtml(new String(byteArray)) + "\">");
			}
			else {
				// A null byte[] shows as an empty field.
				printWriter.print(" value=\"" + "" + "\">");
			}
		}
		else {
			printWriter.print(" value=\"" + escapeHtml(dataObject.getString(property))
					+ "\">");
		}
		printWriter.print("<input type=submit value=Update></form>");
		printWriter.print(END_TABLE_CELL);

		System.out.println("write completed");
	}

	/**
	 * Children are numbered 0, 1, … in list order; the same order addNewChild and updateAttribute
	 * use for their index. The trailing form posts "type.index.property=Create" to append a child.
	 */
	private void printNCardinalityChildForm(PrintWriter printWriter,
			DataObject dataObject, int thisObjectNumber, Property property) {
		printWriter.print(BEGIN_TABLE_CELL);

		List childList = dataObject.getList(property);
		Iterator childIterator = childList.iterator();
		int childNum = 0;
		while (childIterator.hasNext()) {
			DataObject currentChild = (DataObject) childIterator.next();
			printSDOForm(printWriter, currentChild, childNum++);
		}

		printWriter.print("<FORM ");
		printWriter
				.print("action=\"ServiceClient\" method=POST><input type=hidden name=\"functionName\" value="
						+ CREATE_NEW_CHILD
						+ "><input type=hidden name=\""
						+ property.getContainingType()
						+ SEPERATOR
						+ thisObjectNumber
						+ SEPERATOR
						+ property.getName()
						+ "\""
						+ " value=\"" + CREATE + "\">");
		printWriter.print("<input type=submit value=" + CREATE + "></form>"
				+ END_TABLE_CELL);
	}

	/**
	 * With no child, a Create form is offered; otherwise the child is rendered with index 0.
	 */
	private void print1cardinalityChildForm(PrintWriter printWriter,
			DataObject dataObject, int thisObjectNumber, Property p) {
		DataObject currentChild = dataObject.getDataObject(p);
		printWriter.print(BEGIN_TABLE_CELL);
		if (currentChild == null) {
			printWriter.print("<FORM ");
			printWriter
					.print("action=\"ServiceClient\" method=POST><input type=hidden name=\"functionName\" value="
							+ CREATE_NEW_CHILD
							+ "><input type=hidden name=\""
							+ p.getContainingType()
							+ SEPERATOR
							+ thisObjectNumber
							+ SEPERATOR
							+ p.getName()
							+ "\""
							+ " value=\""
							+ CREATE
							+ "\">");
			printWriter.print("<input type=submit value=" + CREATE + "></form>");
		}
		else {
			printSDOForm(printWriter, currentChild, 0);
		}
		printWriter.print(END_TABLE_CELL);
	}
	/**
	 * Walks the tree the same way printSDOForm numbered it, and creates a child for every property
	 * whose rebuilt field name carries the value Create. Then it recurses into many-valued
	 * children by list index and into a single contained child with index 0.
	 */
	private void addNewChild(Map parameterMap, DataObject dataObject,
			int childNumber) {
		Iterator pIterator = dataObject.getType().getProperties().iterator();
		while (pIterator.hasNext()) {
			Property currentProperty = (Property) pIterator.next();
			String propertyPath = currentProperty.getContainingType()
					+ SEPERATOR + childNumber + SEPERATOR
					+ currentProperty.getName();
			Object command = parameterMap.get(propertyPath);
			if (command != null) {
				String[] values = (String[]) command;
				if (values.length > 0 && values[0] != null) {
					if (values[0].equals(CREATE)) {
						// For a many-valued property, SDO adds the new object to the list; for a
						// single-valued one, it sets it as the value.
						dataObject.createDataObject(currentProperty);
					}
				}
			}

			if (currentProperty.isMany()) {
				List dataObjectList = dataObject.getList(currentProperty);
				Iterator j = dataObjectList.iterator();
				int thisChildNumber = 0;
				while (j.hasNext()) {
					DataObject childDataObject = (DataObject) j.next();
					addNewChild(parameterMap, childDataObject,
							thisChildNumber++);
				}
			}
			else {
				if (currentProperty.isContainment()) {
					DataObject childDataObject = dataObject
							.getDataObject(currentProperty);
					if (childDataObject != null) {
						addNewChild(parameterMap, childDataObject, 0);
					}
				}
			}
		}
	}
	/**
	 * Uses the same walk and naming as addNewChild. A value is applied to every object whose
	 * rebuilt name appears in the request, so objects of the same type at the same index receive
	 * the same value.
	 */
	private void updateAttribute(Map parameterMap, DataObject dataObject,
			int childNumber) {
		Iterator pIterator = dataObject.getType().getProperties().iterator();
		while (pIterator.hasNext()) {
			Property currentProperty = (Property) pIterator.next();
			String propertyPath = currentProperty.getContainingType()
					+ SEPERATOR + childNumber + SEPERATOR
					+ currentProperty.getName();
			Object command = parameterMap.get(propertyPath);
			
			if (command != null) {
				System.out.println("Command is not null");	
				String[] values = (String[]) command;
				if (values.length > 0 && values[0] != null) {
					System.out.println(currentProperty.getType().getInstanceClass().getName());	
					if(currentProperty.getType().getInstanceClass() != byte[].class){
						// setString leaves the conversion to the property's declared type to SDO.
						dataObject.setString(currentProperty, values[0]);
					}
					else{
						System.out.println("before type casting to byte[]");	
						// Encodes with the platform default charset, matching how the value was
						// decoded for display.
						byte[] byteValue = values[0].getBytes();
						dataObject.setBytes(currentProperty,byteValue);			
					} 
				}
			}
			if (currentProperty.isMany()) {
				List dataObjectList = dataObject.getList(currentProperty);
				Iterator j = dataObjectList.iterator();
				int thisChildNumber = 0;
				while (j.hasNext()) {
					DataObject childDataObject = (DataObject) j.next();
					updateAttribute(parameterMap, childDataObject,
							thisChildNumber++);
				}
			}
			else {
				if (currentProperty.isContainment()) {
					DataObject childDataObject = dataObject
							.getDataObject(currentProperty);
					if (childDataObject != null) {
						updateAttribute(parameterMap, childDataObject, 0);
					}
				}
			}
		}
	}

	/**
	 * Looks up the chosen service, then picks the argument by mode. With a business graph, the
	 * current object's container is sent. In wrapped style, the wrapper is sent and the result is
	 * unwrapped: its first property, then the root business-object property if the graph type has
	 * one. Otherwise the bare business object is sent. The result, or any exception, is written
	 * into the response.
	 */
	public void executeService(Map parameterMap, DataObject dataObject,
			PrintWriter output) {
		DataObject outputObject = null;
		 
		try {
			Service jService = null;
			
			String serviceName = getParameter(parameterMap, SERVICE_NAME);
			System.out.println("Looking up service reference "+serviceName);			
			jService = (Service) ServiceManager.INSTANCE.locateService(serviceName);
			System.out.println("Successfully found service reference "+topLevelObjectName);
			String methodName = getParameter(parameterMap, METHOD_NAME);
			// A missing useGraph field parses as false, so the other two modes are tried.
			useGraph = Boolean.valueOf(getParameter(parameterMap, USE_GRAPH)).booleanValue();
			System.out.println("Invoking '"+methodName+"' operation on the service");		
			if(useGraph){
				System.out.println("Using Business Graph to execute");
				outputObject = (DataObject) jService.invoke(methodName, dataObject.getContainer());
				
			}else if(this.isWrappedStyle){
				System.out.println("Using Doc-Lit wrapper to execute");
				DataObject result = (DataObject)jService.invoke(methodName, this.wrapper);
				if(result != null){
					// Mirrors createNewGraph: property 0 of the returned wrapper is the business
					// graph.
					DataObject bg = result.getDataObject(0);
					Property boProperty = AdapterBOUtil.getRootBusinessObjectProperty(bg.getType());
					outputObject = boProperty == null ? bg : bg.getDataObject(boProperty);
				}
				else{
					outputObject = null;
				}
			}
			else{
				System.out.println("Using business object to execute");
				outputObject = (DataObject) jService.invoke(methodName, dataObject);
			}
			
			printSDOContentsWrapper(output, outputObject);

		}
		catch (Exception exception) {
			
			output.print(exception.getMessage());
			exception.printStackTrace(output);
		}
		finally {
			connection = null;
		}
	}
	
/**
 * Returns the first submitted value for key, or null when the key is absent.
 */
public String getParameter(Map parameterMap, String key){
		
		Object paramObject = parameterMap.get(key);
		String parameter = null;
		if (paramObject!=null){
			String[] container = (String[]) paramObject;
			parameter = container[0];
		}
		return parameter;
	}
	
	
	private static String escapeHtml(String text) {
		// A null argument becomes the text "null" rather than failing.
		String value = String.valueOf(text);
		StringBuffer escaped = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// For example, a<"b" becomes a&lt;&quot;b&quot;.
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Strips the prefix by length and upper-cases the next character; "ConnectionSpec.password"
	 * gives "setPassword". A name that is only the prefix makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getSetterMethodName(String parameterName){
		String fieldName = parameterName.substring(CONNECTION_SPEC_PREFIX.length());
		String firstLetter = fieldName.substring(0,1);		
		firstLetter = firstLetter.toUpperCase();
		return "set" + firstLetter + fieldName.substring(1);
	}
	public void printSDOContentsWrapper(PrintWriter printWriter,
			DataObject dataObject) {
		printWriter.println(RESULTS_HEADER);
		printSDOContents(printWriter, dataObject);
		printWriter.println(HARD_RULE);
	}

	/**
	 * Read-only rendering of a result tree. A null object prints an "Empty Object" header with no
	 * rows, and each child is rendered recursively in its own cell.
	 */
	public void printSDOContents(PrintWriter printWriter, DataObject dataObject) {
		String objName = "Empty Object";
		if (dataObject != null) objName = dataObject.getType().getName();
		printWriter.println(BEGIN_TABLE);
		printWriter.println(BEGIN_TABLE_ROW + BEGIN_CELL_SPAN_2);
		printWriter.println(OBJECT_TYPE + objName 
				+ END_TABLE_CELL + END_TABLE_ROW);
		printWriter.println(NAME_VALUE_COLUMN_HEADERS);
		if (dataObject != null) {

			Iterator propertyIterator = dataObject.getType().getProperties().iterator();
			while (propertyIterator.hasNext()) {
				printWriter.println(BEGIN_TABLE_ROW);
				Property property = (Property) propertyIterator.next();
				printWriter.println(BEGIN_TABLE_CELL + property.getName()
						+ END_TABLE_CELL);
	
				if (property.isContainment() || property.isMany()) {
					if (property.isMany()) {
						System.out.println("###Many-valued Child DataObject Returned####");
						List childList = dataObject.getList(property);
						Iterator childIterator = childList.iterator();
						while (childIterator.hasNext()) {
							System.out.println("###Child DataObject Loop####");
							printWriter.println(BEGIN_TABLE_CELL);
							DataObject currentChild = (DataObject) childIterator.next();
							printSDOContents(printWriter, currentChild);
							printWriter.println(END_TABLE_CELL);
						}
					}
					else {
						System.out.println("###Child DataObject Returned####");
						printWriter.println(BEGIN_TABLE_CELL);
						DataObject currentChild = dataObject.getDataObject(property);
						// An unset single child leaves an empty cell.
						if (currentChild != null) {
							printSDOContents(printWriter, currentChild);
						}
						printWriter.println(END_TABLE_CELL);
					}
		
				}
				else {
					if (property.getType().getInstanceClass() != byte[].class) {
						printWriter.println(BEGIN_TABLE_CELL
								+ escapeHtml(dataObject.getString(property))
								+ END_TABLE_CELL);
					}
					else {
						// A null byte[] value prints an empty cell instead of decoding.
						if (dataObject.get(property) != null) {
							byte[] byteArray = (byte[]) dataObject.get(property);
							printWriter.println(BEGIN_TABLE_CELL
								+ escapeHtml(new String(byteArray))
								+ END_TABLE_CELL);
						}
						else {
							printWriter.println(BEGIN_TABLE_CELL + END_TABLE_CELL);
						}
						
					}
				}
				printWriter.println(END_TABLE_ROW);
			}

		}
		printWriter.println(END_TABLE);

	}
	

	/**
	 * Logs property values to stdout and recurses into contained objects; a null object just logs
	 * a message.
	 */
	private void printDataObject(DataObject dObj){
		
		if (dObj == null){
			System.out.println("Data Object is null");			
			return;		
		}
		
		List props = dObj.getType().getProperties();
		Iterator i = props.iterator();
		
		while (i.hasNext()) {
			Property p = (Property) i.next();

			//handling simple types
			if ((p.getType().getInstanceClass().isPrimitive()) || p.getType().getInstanceClass().getName().startsWith("java.")){
				
				//handling multi cardinality simple type
				if(p.isMany() ){
					List objs = dObj.getList(p);
					System.out.println(p.getName() + " value is " + objs);				
				} else if (!p.getType().getInstanceClass().getName().equals("java.lang.Boolean")){
					Object value = dObj.get(p);				
					System.out.println(p.getName() + " value is " + value);				
				} 
				
				else{
					boolean value = dObj.getBoolean(p);				
					System.out.println(p.getName() + " value is " + value);							
				}
					
			}
			
			else{
				//handling single cardinality complex type
				if (!p.isMany()){
					DataObject obj = dObj.getDataObject(p);
					System.out.println(" ");	
					printDataObject(obj);
				} 
				
				//handling multi cardinality complex type
				else{
					List dataObjectList = dObj.getList(p);
					Iterator j = dataObjectList.iterator();
					while(j.hasNext()){
						DataObject dataObject = (DataObject)j.next();
						System.out.println(" ");
						printDataObject(dataObject);				
					}
				}	
				continue;
			}			
		}
	}
}
