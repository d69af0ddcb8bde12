package com.alnolix.rba_sdk;

/**
 * This class is a utility class on RBA's ID
 * <p>
 * Its purpose is to simplify the use of IDs when using JNI libraries. Instead
 * of passing arbitrary integers through JNI, we're passing them as their
 * corresponding {@link Enum}s
 * <p>
 * <ul>
 * Different classes provide static toInteger() and fromInteger() methods for each types of RBA's ID.
 * <p>
 * Their purpose is to provides an integer (an RBA ID) from an {@link Enum} or
 * vice-versa.
 * <li>{@link #ConnectionStatus}</li>
 * <li>{@link #LogLevel}</li>
 * <li>{@link #ErrorId}</li>
 * <li>{@link #ParameterId}</li>
 * <li>{@link #MessageId}</li>
 * <li>{@link #AttributeId}</li>
 * </ul>
 */

public class RbaIdUtil {

	/**
	 * Every fromInteger below wraps any exception from the enum lookup, checked or not, in a
	 * RuntimeException. An unknown id therefore reaches the caller unchecked, with the original
	 * exception as its cause.
	 */
	public static class ConnectionStatus
	{
		public static RBA_API.ConnectionStatus fromInteger(int id)
		{
			RBA_API.ConnectionStatus ret = null;
			try {
				ret = RBA_API.ConnectionStatus.fromInteger(id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return ret;
		}
	}

	public static class LogLevel
	{
		/**
		 * Maps LTL_ERROR through LTL_DEBUG to 0 through 4, with higher values more verbose.
		 * LTL_NONE gives -1, the same as the default, so any unlisted level also yields -1. A null
		 * level throws NullPointerException at the switch.
		 */
		public static int toInteger(RBA_API.LOG_LEVEL level)
		{
			int ret = -1;
			switch(level)
			{
				case LTL_NONE:
					ret = -1;
					break;
				case LTL_ERROR:
					ret = 0;
					break;
				case LTL_WARNING:
					ret = 1;
					break;
				case LTL_INFO:
					ret = 2;
					break;
				case LTL_TRACE:
					ret = 3;
					break;
				case LTL_DEBUG:
					ret = 4;
					break;
			}
			return ret;
		}
	}

	public static class ErrorId 
	{
		public static int toInteger(ERROR_ID id)
		{
			// Delegates without wrapping, so any exception from the enum's own toInteger
			// propagates unchanged.
			return ERROR_ID.toInteger(id);
		}
        public static ERROR_ID fromInteger(int id)
        {
        	ERROR_ID msgId = null;
			try {
				msgId = ERROR_ID.fromInteger(id);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return msgId;
    	}
	}

	public static class ParameterId 
	{
        public static int toInteger(PARAMETER_ID msgId)
        {
        	return PARAMETER_ID.toInteger(msgId);
    	}
        public static PARAMETER_ID fromInteger(int msgId)
        {
        	PARAMETER_ID id = null;
			try {
				id = PARAMETER_ID.fromInteger(msgId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return id;
    	}
	}

	public static class MessageId 
	{
        public static int toInteger(MESSAGE_ID msgId)
        {
        	return MESSAGE_ID.toInteger(msgId);
    	}
        public static MESSAGE_ID fromInteger(int msgId)
        {
        	MESSAGE_ID id = null;
			try {
				id = MESSAGE_ID.fromInteger(msgId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return id;
    	}
	}

	public static class AttributeId 
	{
        public static int toInteger(ATTRIBUTE_ID attributeId)
        {
        	return ATTRIBUTE_ID.toInteger(attributeId);
    	}
        public static ATTRIBUTE_ID fromInteger(int msgId)
        {
        	ATTRIBUTE_ID id = null;
			try {
				id = ATTRIBUTE_ID.fromInteger(msgId);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			return id;
    	}
	}
}
