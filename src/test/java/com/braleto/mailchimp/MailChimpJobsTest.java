/*
 * Drives the contact form end to end against a local HTTPS stub of the MailChimp API. Before each
 * test the stub starts on a free port and the mailchimp.* properties point at it. post() then
 * starts a Jetty host, which reads those properties at start, sends one form request and returns
 * the printed reply. Assertions read the stub's in-memory lists.
 */
package com.braleto.mailchimp;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.braleto.mailchimp.handles.ContactHost;
import com.braleto.mailchimp.handles.MailChimpSimpleContact;
import com.braleto.mailchimp.services.MailChimpService;
import com.braleto.mailchimp.stubs.MailChimpApiStub;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

public class MailChimpJobsTest {

	MailChimpApiStub api = new MailChimpApiStub("key");
	HttpsServer apiServer;
	String apiHost;

	@Before
	public void startApi() throws Exception {
		// The client accepts the stub's certificate because the JVM trust store is the same PKCS12
		// file; the JVM default SSL context reads this once, so it must be set before the first
		// TLS connection.
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		apiServer = api.start(0);
		apiHost = "localhost:" + apiServer.getAddress().getPort();
		System.setProperty("mailchimp.host", apiHost);
		System.setProperty("mailchimp.list", "list1");
		System.setProperty("mailchimp.apikey", "key");
	}

	@After
	public void stopApi() {
		apiServer.stop(0);
	}

	String post(MailChimpSimpleContact handle) throws Exception {
		Server host = ContactHost.start(0, handle);
		try {
			URL url = new URL("http://localhost:" + host.getConnectors()[0].getLocalPort() + "/mailchimp-contact");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			// The body has an encoded @ and quotes, a repeated TOPIC and vrf; formSubscribes
			// checks these come back as the decoded name, "x,y" and no vrf field.
			connection.getOutputStream().write("EMAIL=a%40b.c&NAME=Jo+%22Q%22&TOPIC=x&TOPIC=y&vrf=1".getBytes());
			return IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			host.stop();
		}
	}

	@Test
	public void formSubscribes() throws Exception {
		assertEquals("success", post(new MailChimpSimpleContact()));
		JsonObject fields = api.lists.get("list1").get("a@b.c").getAsJsonObject("merge_fields");
		assertEquals("Jo \"Q\"", fields.get("NAME").getAsString());
		assertEquals("x,y", fields.get("TOPIC").getAsString());
		assertFalse(fields.has("vrf"));
	}

	@Test
	public void refusingOrUnreachableApiAnswersFailure() throws Exception {
		// A wrong key draws 401 from the stub, and nothing should listen on port 1; both must
		// yield "failure".
		System.setProperty("mailchimp.apikey", "bad");
		assertEquals("failure", post(new MailChimpSimpleContact()));
		System.setProperty("mailchimp.host", "localhost:1");
		assertEquals("failure", post(new MailChimpSimpleContact()));
	}

	@Test
	public void refusedRequestSendsNothing() throws Exception {
		// A refused request answers "failed", not "failure", and reaches no list.
		assertEquals("failed", post(new MailChimpSimpleContact() {
			protected boolean validateRequest(HttpServletRequest request, String vrf) {
				return false;
			}
		}));
		assertTrue(api.lists.isEmpty());
	}

	@Test
	public void serviceSubscribesToNamedList() throws Exception {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("EMAIL", "c@d.e");
		new MailChimpService().subscribe("list2", apiHost, "key", parameters);
		assertTrue(api.lists.get("list2").containsKey("c@d.e"));
	}
}
