/*
 * A settle transaction outcome whose transaction type is forced to OCT_FUNDING. It is made either
 * from a validated builder or by copying an existing settle outcome. Each constructor runs the
 * parent constructor first and then overwrites the type.
 */
package com.fenterio.commerce;

public class ECLOctFundingTransactionOutcome extends ECLSettleTransactionOutcome
{

    protected ECLOctFundingTransactionOutcome(ECLSettleTransactionOutcome parentOutcome, GenericBuilder builder)
    {
        super(parentOutcome);

        // Set after the parent copy, so the copied outcome's original transaction type is
        // replaced.
        super.transactionType = ECLTransactionType.OCT_FUNDING;
    }

    protected ECLOctFundingTransactionOutcome(ECLOctFundingTransactionOutcome copy)
    {
        super(copy);

        super.transactionType = ECLTransactionType.OCT_FUNDING;
    }

    protected ECLOctFundingTransactionOutcome(GenericBuilder builder)
    {
        super(builder);

        super.transactionType = ECLTransactionType.OCT_FUNDING;
    }
    
	public static final class Builder
	extends GenericBuilder<Builder>
	{
		@Override
		public Builder self()
		{
			return this;
		}
		
		@Override
		public ECLOctFundingTransactionOutcome build()
		{
			// Returns null when `validateParameters()` fails, so callers must check the result.
			return this.validateParameters() ? new ECLOctFundingTransactionOutcome(this) : null;
		}
		
		/**
		 * Copies the given parent outcome and retypes it; `validateParameters()` is not called on
		 * this path.
		 */
		public ECLOctFundingTransactionOutcome buildBasedOn(ECLSettleTransactionOutcome parentOutcome)
		{
			return new ECLOctFundingTransactionOutcome (parentOutcome, this);
		}
	}	
	
	public static abstract class GenericBuilder<T extends GenericBuilder<T>>
	extends	ECLSettleTransactionOutcome.GenericBuilder<T>
	{	
		@Override
		public abstract ECLOctFundingTransactionOutcome build();
	}	
}
