/*
 * Holds one parameter to send with a message. The enum constructor derives both the numeric id and
 * the name from one PARAMETER_ID constant, so the two stay in step.
 */
package com.fenterio.commerce.rbaconnector;

import com.alnolix.rba_sdk.PARAMETER_ID;
import com.alnolix.rba_sdk.RbaIdUtil;

public class ParamData
{
	
	public ParamData(int parameterId, String name, String data, int operationType)
	{
		this.parameterId = parameterId;
		this.name = name;
		this.data = data;
		this.operationType = operationType;	
	}
	
	/**
	 * For example, the name comes from the constant's name(), so it is exactly the enum
	 * identifier.
	 */
	public ParamData(PARAMETER_ID parameterId, String data, int operationType)
	{		
		this(
			RbaIdUtil.ParameterId.toInteger(parameterId),
			parameterId.name(),
			data,
			operationType);		
	}
	
	private int parameterId;
	public String name;
	public String data;	
	@SuppressWarnings("unused")
	private int operationType;
}
