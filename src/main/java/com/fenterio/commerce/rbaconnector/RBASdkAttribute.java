/*
 * Pairs an attribute's numeric id, converted from an ATTRIBUTE_ID, with its text contents; both
 * fields are final.
 */
package com.fenterio.commerce.rbaconnector;

import com.alnolix.rba_sdk.ATTRIBUTE_ID;
import com.alnolix.rba_sdk.RbaIdUtil;

public class RBASdkAttribute 
{
	public final int id;
	public final String contents;
	
	public RBASdkAttribute(ATTRIBUTE_ID id, String contents)
	{
		this.id = RbaIdUtil.AttributeId.toInteger(id);
		this.contents = contents;
	}
}
