package com.fenterio.commerce;

/**
 * Wrapper of the card issuer script that is returned from the card reader
 * during processing of an EMV contact transactions.
 * The class provides the means to define script's type extracting it
 * from script data itself.
 */
public class ECLIssuerScript {

	/**
	 * The type of the issuer script.
	 */
	public enum IssuerScriptType
	{
		/**
		 * The type 1 script (data starting with "71").
		 */
		IssuerScriptType_1,

		/**
		 * The type 2 script (data starting with "72").
		 */
		IssuerScriptType_2,

		/**
		 * Unspecified script. No information about the script is provided.
		 */
		Unknown
	}

	/**
	 * The type of the issuer script.
	 */
	private IssuerScriptType type = IssuerScriptType.Unknown;
	/**
	 * The content of the issuer script in hex string, NULL if not set.
	 */
	private String script;

	/**
	 * Leaves the type Unknown and the script null.
	 */
	public ECLIssuerScript ()
	{
	}

	/**
	 * Creates the issuer script.
	 * @param type the type of the script.
	 * @param script the content of the script in hex string, set NULL if empty.
	 */
	public ECLIssuerScript (IssuerScriptType type,
		String script)
	{
		this.type = type;
		this.script = script;
	}

	/**
	 * Creates the issuer script.
	 * @param script the content of the script in hex string, set NULL if empty.
	 */
	public ECLIssuerScript (String script)
	{
		// A null script leaves the type Unknown and the script null.
		if (script != null)
		{
			if (script.startsWith ("71"))
			{
				this.type = IssuerScriptType.IssuerScriptType_1;
			}
			else if (script.startsWith ("72"))
			{
				this.type = IssuerScriptType.IssuerScriptType_2;
			}

			// Data with neither prefix is dropped: the type stays Unknown and the script stays
			// null.
			if (this.type != IssuerScriptType.Unknown)
			{
				// The first four characters are removed. For example "7105ABCD" gives type 1 and
				// script "ABCD". Data of four characters or fewer keeps a null script.
				if (script.length () > 4)
				{
					this.script = script.substring (4);
				}
			}
		}
	}

	/**
	 * The type of the issuer script.
	 * @return the type of the issuer script.
	 */
	public IssuerScriptType getType() { return type; }

	/**
	 * The content of the issuer script in hex string.
	 * @return the content of the issuer script in hex string, NULL if empty.
	 */
	public String getScript() { return script; }

	/**
	 * Sets the content of the issuer script in hex string.
	 * @param aScript the content of the script in hex string, set NULL if empty.
	 */
	public void setScript(String aScript) { script = aScript; }

	/**
	 * Sets the type of the issuer script.
	 * @param aType the type to be assigned to the script.
	 */
	public void setType(IssuerScriptType aType) { type = aType; }
}
