/*
 * Holds one tagged byte payload tied to a message. The enum constructor derives both the numeric
 * message id and the name from one MESSAGE_ID constant, so the two cannot disagree.
 */
package com.fenterio.commerce.rbaconnector;

import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.RbaIdUtil;

public class TagParamData
{
	public TagParamData(int messageId, String name, int tag, byte[] data, int operationType)
	{
		this.messageId = messageId;
		this.name = name;
		this.tag = tag;
		this.data = data;		
		this.operationType = operationType;		
	}

	/**
	 * The tag and the data array are stored as given; the array is not copied.
	 */
	public TagParamData(MESSAGE_ID messageId, int tag, byte[] data, int operationType)
	{
		this(
			RbaIdUtil.MessageId.toInteger(messageId),
			messageId.name(),
			tag,
			data,
			operationType);
	}
	
	private int messageId;
	private String name;
	private int tag;
	private byte[] data;	
	@SuppressWarnings("unused")
	private int operationType;
}
