/*
 * Decorates an ECLTransactionRequirementsInterface with a set of blocks for tax, gratuity and
 * discount. Each setter adds or removes one block. Each isXRequired query returns false while its
 * block is set, and otherwise asks the wrapped requirements.
 */
package com.fenterio.commerce;

import java.util.EnumSet;

/**
 * Wraps transaction requirements so that individual requirements can be blocked.
 * A blocked requirement is always reported as not required.
 */
class TransactionRequirementsBlocker implements ECLTransactionRequirementsInterface {

	private ECLTransactionRequirementsInterface wrappedRequirements;
	/**
	 * Starts empty, so until a setter blocks something, every query returns the wrapped object's
	 * answer.
	 */
	private EnumSet<RequirementBlock> blockedRequirements;

	private static enum RequirementBlock {
		BlockTaxRequired,
		BlockGratuityRequired,
		BlockDiscountRequired
	}

	TransactionRequirementsBlocker(ECLTransactionRequirementsInterface transactionRequirementsInterface) {
		wrappedRequirements = transactionRequirementsInterface;
		blockedRequirements = EnumSet.noneOf(RequirementBlock.class);
	}

	/**
	 * EnumSet add and remove are idempotent, so setting the same block twice, or clearing one that
	 * is not set, changes nothing.
	 */
	private void updateBlock(boolean add, RequirementBlock block) {
		if( add )
			blockedRequirements.add(block);
		else
			blockedRequirements.remove(block);
	}

	private boolean isTaxBlocked() {
		return blockedRequirements.contains(RequirementBlock.BlockTaxRequired);
	}

	public void setTaxBlocked(boolean blockRequiresTax) {
		updateBlock(blockRequiresTax, RequirementBlock.BlockTaxRequired);
	}

	private boolean isGratuityBlocked() {
		return blockedRequirements.contains(RequirementBlock.BlockGratuityRequired);
	}

	public void setGratuityBlocked(boolean blockRequiresGratuity) {
		updateBlock(blockRequiresGratuity, RequirementBlock.BlockGratuityRequired);
	}

	private boolean isDiscountBlocked() {
		return blockedRequirements.contains(RequirementBlock.BlockDiscountRequired);
	}

	public void setDiscountBlocked(boolean blockRequiresDiscount) {
		updateBlock(blockRequiresDiscount, RequirementBlock.BlockDiscountRequired);
	}

	@Override
	public boolean isTaxRequired() {
		// When blocked, the method returns before the wrapped object is consulted at all.
		if( isTaxBlocked() )
			return false;
		return wrappedRequirements.isTaxRequired();
	}

	@Override
	public boolean isGratuityRequired() {
		if( isGratuityBlocked() )
			return false;
		return wrappedRequirements.isGratuityRequired();
	}

	@Override
	public boolean isDiscountRequired() {
		if( isDiscountBlocked() )
			return false;
		return wrappedRequirements.isDiscountRequired();
	}

}
