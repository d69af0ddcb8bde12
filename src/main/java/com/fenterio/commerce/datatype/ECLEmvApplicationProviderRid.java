/*
 * Maps EMV application identifiers to card network providers by matching each constant's rid
 * string against an AID, and flags AIDs that start with listed common debit prefixes. A static
 * map, built once when the class loads and keyed by each constant's rid, backs both the exact
 * lookup and the substring search. The TLV helper feeds tag values into the substring search in a
 * fixed tag order.
 */
package com.fenterio.commerce.datatype;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum ECLEmvApplicationProviderRid implements Serializable
{
	UNSET(null),
	UNKNOWN(""),
	VISA("A000000003"),
	VISA_COMMON_DEBIT("A000000098"),
	MASTERCARD("A000000004"),
	MASTERCARD_MAESTRO("A000000005"),
	AMEX("A000000025"),
	JCB("A000000065"),
	DISCOVER("A000000324"),
	DINERS_DISCOVER("A000000152"),
	INTERAC("A000000277"),
	UNIONPAY("A000000333");

	/**
	 * Holds every constant, including UNSET under a null key and UNKNOWN under an empty key; the
	 * other keys are uppercase as declared, which is why lookups uppercase their input.
	 */
	private static final Map<String, ECLEmvApplicationProviderRid> providersByRid = new HashMap<String, ECLEmvApplicationProviderRid>();

	static
	{
		for(ECLEmvApplicationProviderRid appProvider : EnumSet.allOf(ECLEmvApplicationProviderRid.class))
		{
			providersByRid.put(appProvider.getRid(), appProvider);
		}
	}

	private String rid;

	private static final String applicationTags[] =
	{
			"4F",
			"84",
			"9F06"
	};

	/* AID prefixes that are treated as common debit applications. */
	private final static String[] commonDebitAids = { "A0000000980840", "A0000000042203", "A0000001524010", "A000000333010108", "A0000006200620" };

	private ECLEmvApplicationProviderRid(String rid)
	{
		this.rid = rid;
	}

	public String getRid()
	{
		return rid;
	}

	public static ECLEmvApplicationProviderRid getApplicationProviderByRid(String rid)
	{
		// Exact match ignoring case; null or an unlisted value yields UNKNOWN.
		if(rid != null && providersByRid.containsKey(rid.toUpperCase()))
		{
			return providersByRid.get(rid.toUpperCase());
		}

		return UNKNOWN;
	}

	public static ECLEmvApplicationProviderRid determineApplicationProviderByAid(String aid)
	{
		ECLEmvApplicationProviderRid applicationProvider = UNKNOWN;
		if(aid == null || aid.trim().isEmpty())
		{
			return applicationProvider;
		}
		// The first rid found in HashMap iteration order wins. The null and empty keys are skipped
		// by the labelled break, since an empty string is contained in every AID.
		Iterator<String> itr = providersByRid.keySet().iterator();
		while(itr.hasNext())
		{
			EmvApplicationProviderRid: {
				String rid = itr.next();
				if(rid == null || "".equalsIgnoreCase(rid))
				{
					break EmvApplicationProviderRid;
				}
				// Substring match, not prefix match, against the uppercased AID; the unlabelled
				// break then leaves the while loop.
				if(aid.toUpperCase().contains(rid))
				{
					applicationProvider = getApplicationProviderByRid(rid);

					break;
				}
			}
		}

		return applicationProvider;
	}

	public static ECLEmvApplicationProviderRid determineApplicationProviderFromTlvDataMap(Map<String, String> tagToValueMap)
	{
		// Stays UNSET when none of the tags is present, and becomes UNKNOWN when a tag is present
		// but no rid matches it.
		ECLEmvApplicationProviderRid applicationProvider = UNSET;

		for(String applicationTag : applicationTags)
		{
			if(tagToValueMap.containsKey(applicationTag))
			{
				applicationProvider = determineApplicationProviderByAid(tagToValueMap.get(applicationTag));
			}

			// Later tags are tried only until one yields a real provider; the map must not be
			// null.
			if(applicationProvider != null && applicationProvider != UNKNOWN && applicationProvider != UNSET)
				break;
		}
		return applicationProvider;
	}

	public static boolean isCommonDebitAid(String aid)
	{
		// Prefix match on the uppercased AID; null or blank input returns false.
		if(aid != null && !aid.trim().isEmpty())
		{
			String aidUpper = aid.toUpperCase();
			for(String commonDebitAid : commonDebitAids)
			{
				if(aidUpper.startsWith(commonDebitAid))
					return true;
			}
		}
		return false;
	}
}
