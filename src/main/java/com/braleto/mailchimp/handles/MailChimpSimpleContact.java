/*
 * Exposes the base contact flow at /mailchimp-contact, passing every argument unchanged to
 * contactFormPost, so the base validation and parameter filtering apply as they are.
 */
package com.braleto.mailchimp.handles;

import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Path;

public class MailChimpSimpleContact extends MailChimpHandleBase {
	

	@Path("/mailchimp-contact")
	public Object contact(Location location, HttpServletRequest request, RequestMessages messages, ParmManipulator manip, String vrf) {
		return contactFormPost(location, request, messages, manip, vrf);
	}
	
	
}
