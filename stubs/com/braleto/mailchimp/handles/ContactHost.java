/*
 * Stand-in for the web framework's host: serves MailChimpSimpleContact at /mailchimp-contact
 * in Jetty. System properties: mailchimp.list, mailchimp.host, mailchimp.apikey, port (8080).
 */
package com.braleto.mailchimp.handles;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.braleto.mailchimp.services.MailChimpService;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;

public class ContactHost {

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("port", 8080), new MailChimpSimpleContact()).join();
	}

	/** Serves the handle on the given port, 0 for a free one. */
	public static Server start(int port, final MailChimpSimpleContact handle) throws Exception {
		MailChimpService service = new MailChimpService();
		service.setList(System.getProperty("mailchimp.list", service.getList()));
		service.setHost(System.getProperty("mailchimp.host", service.getHost()));
		service.setApikey(System.getProperty("mailchimp.apikey"));
		handle.mailChimpService = service;

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				response.getWriter().print(handle.contact(new Location(), request, new RequestMessages(),
						new ParmManipulator(), request.getParameter("vrf")));
			}
		}), "/mailchimp-contact");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}
}
