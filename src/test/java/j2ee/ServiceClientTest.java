package j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.resource.cci.ConnectionSpec;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/**
 * Drives the servlet over HTTP, as the page's own forms do, in the web app of src/main/webapp.
 */
public class ServiceClientTest {
	private static final String NAMESPACE = "http://example.com/sample";

	/**
	 * Stays null until connection() or startServlet starts a server; JUnit makes a fresh test
	 * instance per method, so each test gets its own.
	 */
	private Server server;
	/**
	 * Built from the port the server actually bound, since it binds port 0.
	 */
	private String url;

	/**
	 * A ConnectionSpec bean with setters only for userName and password, so a timeout parameter
	 * finds no setter; its package-visible fields let the test read what the servlet set.
	 */
	public static class TestConnectionSpec implements ConnectionSpec {
		String userName;
		String password;

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void openingThePageShowsTheNewObjectForm() throws Exception {
		String page = get();
		assertTrue(page.contains("Namespace:<input type=text value=\"namespace \" name=\"schemaName\">"));
		assertTrue(page.contains("name=\"objectName\""));
		assertTrue(page.contains("IsWrapped Style:<input type=text value=\"false\" name=\"wrappedStyle\">"));
	}

	@Test
	public void creatingABusinessObjectShowsItsFormAndTheServicePicker() throws Exception {
		String page = newObject("Customer", "false");
		assertTrue(page.contains("Object type:Customer"));
		// The expected script call lists two services and two method groups split by a colon; the
		// options checked below come from those lists.
		assertTrue(page.contains("populateMethods('CustomerService,CustomerQueryService', 'create,retrieve,update,delete:retrieveAll,exists')"));
		assertTrue(page.contains("<option value=\"CustomerQueryService\">"));
		assertTrue(page.contains("<option value=\"delete\">"));

		// In wrapped style the operation element createCustomer must still show a Customer object
		// form.
		page = newObject("createCustomer", "true");
		assertTrue(page.contains("Object type:Customer"));
		assertTrue(page.contains("IsWrapped Style:<input type=text value=\"true\" name=\"wrappedStyle\">"));
	}

	@Test
	public void settingStringNumberAndBinaryAttributesShowsTheirValues() throws Exception {
		String page = newObject("Customer", "false");
		// Field names are taken from the first page and reused, so they must not change between
		// posts.
		post("functionName", "updateAttribute", field(page, "0.name"), "Ann");
		post("functionName", "updateAttribute", field(page, "0.age"), "42");
		page = post("functionName", "updateAttribute", field(page, "0.photo"), "cafe");
		assertTrue(page.contains("value=\"Ann\""));
		assertTrue(page.contains("value=\"cafe\""));
		// The age is checked by its full field name, since the text 42 alone could appear
		// elsewhere on the page.
		assertTrue(page.contains(field(page, "0.age") + "\" value=\"42\""));
	}

	@Test
	public void addingChildrenShowsTheirTablesAndTheirAttributesCanBeSet() throws Exception {
		String page = newObject("Customer", "false");
		post("functionName", "createNewChild", field(page, "0.Address"), "Create");
		post("functionName", "createNewChild", field(page, "0.Phone"), "Create");
		// Two Phone posts and one Address post should give one Address table and two Phone tables.
		page = post("functionName", "createNewChild", field(page, "0.Phone"), "Create");
		assertEquals(1, count(page, "Object type:Address"));
		assertEquals(2, count(page, "Object type:Phone"));

		// With two phones, 1.number is the second phone; the first keeps its unset number, shown
		// as the text null.
		page = post("functionName", "updateAttribute", field(page, "1.number"), "555");
		assertTrue(page.contains(field(page, "1.number") + "\" value=\"555\""));
		assertTrue(page.contains(field(page, "0.number") + "\" value=\"null\""));
	}

	@Test
	public void executingAnOperationShowsTheAnswerWithTheGraphTheWrapperAndTheBareObject() throws Exception {
		// With useGraph true the answer should be the CustomerBG graph; in wrapped style or
		// without the graph it is the bare Customer.
		assertResults(execute("Customer", "false", "true"), "CustomerBG");
		assertResults(execute("createCustomer", "true", "false"), "Customer");
		assertResults(execute("Customer", "false", "false"), "Customer");
	}

	@Test
	public void getConnectionSpecSetsEachConnectionSpecInitParameter() throws Exception {
		ServiceClient servlet = startServlet("ConnectionSpec.userName", "ann", "ConnectionSpec.password", "secret");
		TestConnectionSpec spec = (TestConnectionSpec) servlet.getConnectionSpec(TestConnectionSpec.class.getName());
		assertEquals("ann", spec.userName);
		assertEquals("secret", spec.password);
	}

	@Test(expected = NoSuchMethodException.class)
	public void aConnectionSpecParameterWithoutASetterThrows() throws Exception {
		startServlet("ConnectionSpec.timeout", "30").getConnectionSpec(TestConnectionSpec.class.getName());
	}

	@Test
	public void mistakesArePrintedOnThePageAndThePageStillAnswers() throws Exception {
		// Executing before any object exists must print the stack trace yet still render the new
		// object form.
		String page = post("functionName", "executeOperation", "serviceName", "CustomerService",
				"methodName", "create", "useGraph", "true");
		assertTrue(page.contains("at j2ee.ServiceClient.executeService"));
		assertTrue(page.contains("name=\"objectName\""));

		page = newObject("NoSuchType", "false");
		assertTrue(page.contains("at j2ee.ServiceClient.createNewGraph"));
		assertTrue(page.contains("value=\"NoSuchType\" name=\"objectName\""));

		// A post with only schemaName and no functionName must just show the form.
		page = post("schemaName", NAMESPACE);
		assertFalse(page.contains("Exception"));
		assertTrue(page.contains("name=\"objectName\""));
	}

	@Test
	public void valuesComeBackEscaped() throws Exception {
		String page = newObject("Customer", "false");
		page = post("functionName", "updateAttribute", field(page, "0.name"), "<b>\"Ann\"");
		assertTrue(page.contains("value=\"&lt;b&gt;&quot;Ann&quot;\""));
		assertFalse(page.contains("<b>\"Ann\""));
	}

	/**
	 * Creates the object, sets name Ann and age 42, then runs update on CustomerService, so
	 * assertResults can find both values in the answer.
	 */
	private String execute(String objectName, String wrappedStyle, String useGraph) throws Exception {
		String page = newObject(objectName, wrappedStyle);
		post("functionName", "updateAttribute", field(page, "0.name"), "Ann");
		post("functionName", "updateAttribute", field(page, "0.age"), "42");
		return post("functionName", "executeOperation", "serviceName", "CustomerService",
				"methodName", "update", "useGraph", useGraph);
	}

	private static void assertResults(String page, String objectType) {
		// Lazy match under DOTALL captures, across lines, the cells of the Results table for
		// objectType up to the first following hr tag.
		Matcher results = Pattern.compile("<h2>Results</h2><BR>\\s*<table border=1>\\s*<tr><td colspan=2>\\s*Object type:"
				+ objectType + "</td>(.*?)<hr>", Pattern.DOTALL).matcher(page);
		assertTrue(objectType, results.find());
		assertTrue(results.group(1).contains("<td>Ann</td>"));
		assertTrue(results.group(1).contains("<td>42</td>"));
	}

	private String newObject(String objectName, String wrappedStyle) throws Exception {
		return post("functionName", "newGraph", "schemaName", NAMESPACE, "objectName", objectName,
				"wrappedStyle", wrappedStyle);
	}

	/** The name the page gives the field of a property: its type, the child's number, the property's name. */
	private static String field(String page, String numberAndProperty) {
		// Finds the first name attribute ending in a dot plus the suffix, e.g. 0.age matches a
		// name like T.0.age, and returns the whole name.
		Matcher name = Pattern.compile("name=\"([^\"]*\\." + Pattern.quote(numberAndProperty) + ")\"").matcher(page);
		assertTrue(numberAndProperty, name.find());
		return name.group(1);
	}

	private static int count(String page, String text) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one counts every occurrence:
		// "aXbX" split on X gives three pieces, two matches.
		return page.split(Pattern.quote(text), -1).length - 1;
	}

	/** A web app of its own for each test, with its own class loader: a servlet holding no object yet. */
	private void startWebApp() throws Exception {
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// Adds the compiled classes to the web app's class path.
		webApp.setExtraClasspath("target/classes");
		start(webApp);
	}

	private ServiceClient startServlet(String... initParameters) throws Exception {
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(ServiceClient.class, "/ServiceClient");
		// Arguments are name/value pairs, so their count must be even.
		for (int i = 0; i < initParameters.length; i += 2) {
			holder.setInitParameter(initParameters[i], initParameters[i + 1]);
		}
		start(context);
		// After start the holder gives back the servlet instance it created.
		return (ServiceClient) holder.getServlet();
	}

	private void start(Handler handler) throws Exception {
		// Port 0 lets the system choose a free port.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(handler);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ServiceClient";
	}

	private String get() throws Exception {
		return read(connection());
	}

	private String post(String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Builds an urlencoded body, e.g. functionName=newGraph&objectName=Customer, with &
			// only between pairs.
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], "UTF-8"))
					.append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = connection();
		// Turning output on makes HttpURLConnection send the request as a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(connection);
	}

	/** A connection to the page, starting a web app where the test has none yet. */
	private HttpURLConnection connection() throws Exception {
		if (server == null) {
			startWebApp();
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		// The \A delimiter makes next() return the whole body; ISO-8859-1 maps each byte to one
		// char, and an empty body gives "".
		try (Scanner scanner = new Scanner(connection.getInputStream(), "ISO-8859-1").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}
