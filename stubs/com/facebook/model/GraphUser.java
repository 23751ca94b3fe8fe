/* Stand-in for the Facebook SDK's GraphUser (a sign-in service, not rebuilt here). */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, where the SDK's GraphUser is an interface over a GraphObject.
 */
public class GraphUser {

	private final String id;
	private final String firstName;
	private final String lastName;
	private final Map<String, Object> map = new HashMap<String, Object>();

	public GraphUser(String id, String firstName, String lastName, String email) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		map.put("email", email);
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Map<String, Object> asMap() {
		return map;
	}
}
