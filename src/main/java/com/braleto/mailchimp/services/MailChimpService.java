/*
 * Subscribes one address to a list through the Mailchimp 3.0 members endpoint. The one-argument
 * subscribe uses the list, host and apikey fields set through the setters. The four-argument form
 * builds the JSON body by concatenation, runs every key and value through esc, posts it, and
 * throws on a status of 300 or above.
 */
package com.braleto.mailchimp.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Resource(name="mailChimpService")
public class MailChimpService {
	
	protected String list = "YOUR_LIST_ID";

	protected String host = "us15.api.mailchimp.com";
	
	protected String apikey;
	
	public void subscribe(Map<String, String> parameters) throws ClientProtocolException, IOException {
		subscribe(list, host, apikey, parameters);
	}

	public void subscribe(String list, String host, String apikey, Map<String, String> parameters) throws ClientProtocolException, IOException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost("https://" + host + "/3.0/lists/" + list + "/members");
		
		
		httppost.addHeader("Authorization", "apikey " + apikey);
		
		// A missing EMAIL entry becomes an empty email_address, because esc maps null to an empty
		// string.
		String user = 
				"{\n" +
				"    \"email_address\": \"" + esc(parameters.get("EMAIL")) + "\",\n" +
				"    \"status\": \"subscribed\",\n" +
				"    \"merge_fields\": {\n" +
				genMergedFields(parameters) +
				"    }\n" +
				"}";
		httppost.setEntity(new ByteArrayEntity(user.getBytes("UTF-8")));
		
		//Execute and get the response.
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();

		if (entity != null) {
		    StringWriter sw = new StringWriter();
		    InputStream instream = entity.getContent();
		    IOUtils.copy(instream, sw);
		    instream.close();
		    
		    // sw holds the response body.
		}
		httpclient.close();
		// The client is already closed here, so a 4xx or 5xx reply releases it before the status
		// line is thrown to the caller.
		if(response.getStatusLine().getStatusCode() >= 300) {
			throw new ClientProtocolException(response.getStatusLine().toString());
		}
	}
	
	/**
	 * Creates a String fragment that represents the merge fields, excluding
	 * the email field.
	 */
	protected String genMergedFields(Map<String, String> parameters) {
		List<String> mergedFields = new ArrayList<String>();
		for(Map.Entry<String, String> entry : parameters.entrySet()) {
			if(entry.getKey().equals("EMAIL")) {
				continue;
			}
			mergedFields.add(
					"        \"" + esc(entry.getKey()) + "\": \"" + esc(entry.getValue()) + "\"");
		}
		// Pairs follow map iteration order and are joined by comma-newline; with only EMAIL
		// present this returns just a newline, leaving merge_fields empty.
		return StringUtils.join(mergedFields, ",\n") + "\n";
	}

	/**
	 * Escapes the provided String for use inside a JSON string literal.
	 */
	public String esc(String s) {
		if(s == null) { s = ""; }
		// Backslashes are doubled first so those added for quotes and control characters are not
		// escaped twice.
		return s.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
	
	public String getList() {
		return list;
	}

	public void setList(String list) {
		this.list = list;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getApikey() {
		return apikey;
	}

	public void setApikey(String apikey) {
		this.apikey = apikey;
	}
}
