/*
 * Turns a posted form into a subscription call: contactFormPost runs validateRequest, then
 * createSendParameters flattens the allowed request parameters into a string map for the injected
 * MailChimpService. Subclasses override validateRequest, generateFailedValidationResponse and
 * isNameAllowed to change the check, the rejection result and the fields sent.
 */
package com.braleto.mailchimp.handles;

import com.braleto.mailchimp.services.MailChimpService;
import com.emergentideas.webhandle.Location;
import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MailChimpHandleBase {
	
	@Resource
	protected MailChimpService mailChimpService;
	
	/**
	 * Names isNameAllowed rejects; the constructor seeds vrf so the verification value never
	 * reaches the merge fields.
	 */
	protected List<String> exemptedParameters = new ArrayList<String>();
	
	public MailChimpHandleBase() {
		exemptedParameters.add("vrf");
	}

	/**
	 * Exceptions from building parameters or subscribing, including a ClientProtocolException for
	 * an HTTP status of 300 or above, end as failure rather than propagating.
	 */
	public Object contactFormPost(Location location, HttpServletRequest request, RequestMessages messages, ParmManipulator manip, String vrf) {
		try {
			if(!validateRequest(request, vrf)) {
				return generateFailedValidationResponse(location, request, messages, manip, vrf);
			}
			
			Map<String, String> sendParms = createSendParameters(request);
			mailChimpService.subscribe(sendParms);
			return "success";
		} catch (Exception e) {
			// Swallow the error and report failure to the caller.
			e.printStackTrace();
		}
		return "failure";
	}
	
	protected Object generateFailedValidationResponse(Location location, HttpServletRequest request,
			RequestMessages messages, ParmManipulator manip, String vrf) {
		return "failed";
	}
	
	
	/**
	 * Accepts every request by default; vrf is there for subclasses to check.
	 */
	protected boolean validateRequest(HttpServletRequest request, String vrf) {
		return true;
	}
	
	protected Map<String, String> createSendParameters(HttpServletRequest request) {
		Map<String, String> sendParms = new HashMap<String, String>();
		
		Map<String, Object> requestParms = request.getParameterMap();
		for(String key : requestParms.keySet()) {
			if(isNameAllowed(key)) {
				// Multi-valued parameters are joined, so checked values a and b become a,b;
				// anything else falls back to toString.
				if(requestParms.get(key) instanceof String[]) {
					sendParms.put(key, StringUtils.join((String[])requestParms.get(key), ","));
				} else {
					sendParms.put(key, requestParms.get(key).toString());
				}
			}
		}
		
		return sendParms;
	}
	
	protected boolean isNameAllowed(String name) {
		if(exemptedParameters.contains(name)) {
			return false;
		}
		return true;
	}
}
