/*
 * Fixed set of three decision values; the private constructor means Permit, Deny and Indeterminate
 * are the only instances, so they can be compared by reference.
 */
package com.fentelor.saml.assertions;

public final class DecisionType
{
	private String name;
	private DecisionType(String name)
	 { this.name = name; }

	public String toString() { return name; }

	/**
	 * Matches the exact case-sensitive name, and returns null for anything else, including null.
	 */
	public static DecisionType valueOf(String name)
	{
		if ("Permit".equals(name))
			return Permit;
		if ("Deny".equals(name))
			return Deny;
		if ("Indeterminate".equals(name))
			return Indeterminate;
		return null;
	}

	public static final DecisionType Permit = new DecisionType("Permit");
	public static final DecisionType Deny = new DecisionType("Deny");
	public static final DecisionType Indeterminate = new DecisionType("Indeterminate");
}
