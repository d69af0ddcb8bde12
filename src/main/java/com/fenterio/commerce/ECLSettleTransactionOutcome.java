/*
 * Carries the result of a settle operation: transaction and gift card counts as strings and their
 * totals as NegativeMoney, added to the fields of ECLTransactionOutcome. Instances come from the
 * nested Builder, either through build, which returns null when validateParameters fails, or
 * through buildBasedOn, which starts from a parent outcome and adds the settle fields. Here,
 * approval means the authorization result is SCHEDULED_FOR_SETTLEMENT.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

/**
 * An object of this class contains information about the outcome of a settle transaction operation.
 * <p>For details about possible ways of operation result checking see
 * {@link com.fenterio.commerce.ECLTransactionOutcome} superclass.
 */
public class ECLSettleTransactionOutcome extends ECLTransactionOutcome {

  protected String settleTransactionCount;
  protected NegativeMoney settleTransactionAmount;
  protected String settleGiftCardCount;
  protected NegativeMoney settleGiftCardAmount;

  /**
   * Takes the base fields from the parent outcome, then the settle fields and the error from the
   * builder. The builder's error is assigned after super, so it replaces any error the parent
   * supplied.
   */
  protected ECLSettleTransactionOutcome(ECLTransactionOutcome parentOutcome, GenericBuilder builder) {
    super(parentOutcome);

    this.settleTransactionCount = builder.settleTransactionCount;
    this.settleTransactionAmount = builder.settleTransactionAmount;
    this.settleGiftCardCount = builder.settleGiftCardCount;
    this.settleGiftCardAmount = builder.settleGiftCardAmount;
    this.error = builder.error;
  }

  /**
   * Copies field by field. The two amount fields end up sharing the same NegativeMoney objects as
   * the copied outcome.
   */
  protected ECLSettleTransactionOutcome(ECLSettleTransactionOutcome copy) {
    super(copy);

    this.settleTransactionCount = copy.settleTransactionCount;
    this.settleTransactionAmount = copy.settleTransactionAmount;
    this.settleGiftCardCount = copy.settleGiftCardCount;
    this.settleGiftCardAmount = copy.settleGiftCardAmount;
    this.error = copy.error;
  }

  protected ECLSettleTransactionOutcome(GenericBuilder builder) {
    super(builder);

    this.settleTransactionCount = builder.settleTransactionCount;
    this.settleTransactionAmount = builder.settleTransactionAmount;
    this.settleGiftCardCount = builder.settleGiftCardCount;
    this.settleGiftCardAmount = builder.settleGiftCardAmount;
    this.error = builder.error;
  }

  /**
   * Returns null only for SCHEDULED_FOR_SETTLEMENT and an ECLTransactionNotApproved error for any
   * other result. An EMPTY_BATCH result is therefore reported as not approved.
   */
  @Override
  ECCError getNotApprovedError() {
    if (isScheduledForSettlement()) {
      return null;
    } else {
      return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionNotApproved);
    }
  }

  /**
   * Returns status of available batch operation.<br> Returns {@code true} if data was scheduled for settlement; {@code false} otherwise.
   */
  public boolean isScheduledForSettlement() {
    return getAuthorizationResult() == ECLTransactionAuthorizationResult.SCHEDULED_FOR_SETTLEMENT;
  }

  /**
   * Indicates whether the empty batch is signaled
   *
   * @return {@code true} is empty batch signaled; {@code false} otherwise
   */
  public boolean isEmptyBatch() {
    return getAuthorizationResult() == ECLTransactionAuthorizationResult.EMPTY_BATCH;
  }

  /**
   * Gets the settle transaction count
   *
   * @return the settle transaction count
   */
  public String getSettleTransactionCount() {
    return settleTransactionCount;
  }

  public ECLMoney getSettleTransactionAmount() {
    return settleTransactionAmount;
  }

  public String getSettleGiftCardCount() {
    return settleGiftCardCount;
  }

  public ECLMoney getSettleGiftCardAmount() {
    return settleGiftCardAmount;
  }

  /**
   * The transaction amount wins over the gift card amount, and UNSET is returned when both are
   * null. For example, a null transaction amount with a gift card total yields the gift card
   * total's currency.
   */
  @Override
  public ECLCurrencyCode getCurrencyCode() {
    ECLCurrencyCode currencyCode = ECLCurrencyCode.UNSET;
    if (settleTransactionAmount != null) {
      currencyCode = settleTransactionAmount.getCurrencyCode();
    } else if (settleGiftCardAmount != null) {
      currencyCode = settleGiftCardAmount.getCurrencyCode();
    }
    return currencyCode;
  }

  public static final class Builder extends GenericBuilder<Builder> {

    @Override
    public Builder self() {
      return this;
    }

    @Override
    public ECLSettleTransactionOutcome build() {
      // Returns null instead of throwing when validation fails, so callers must check the result
      // before using it.
      return validateParameters() ? new ECLSettleTransactionOutcome(this) : null;
    }

    /**
     * Unlike build, this path never calls validateParameters; the base fields come from
     * parentOutcome.
     */
    public ECLSettleTransactionOutcome buildBasedOn(ECLTransactionOutcome parentOutcome) {
      return new ECLSettleTransactionOutcome(parentOutcome, this);
    }
  }

  /**
   * Self-typed builder: each setter returns self(), so chained calls on a subclass builder keep
   * the subclass type.
   */
  public static abstract class GenericBuilder<T extends GenericBuilder<T>> extends ECLTransactionOutcome.GenericBuilder<T> {

    protected String settleTransactionCount;
    protected NegativeMoney settleTransactionAmount;
    protected String settleGiftCardCount;
    protected NegativeMoney settleGiftCardAmount;


    public T settleTransactionCount(String settleTransactionCount) {
      this.settleTransactionCount = settleTransactionCount;
      return self();
    }

    public T settleTransactionAmount(NegativeMoney settleTransactionAmount) {
      this.settleTransactionAmount = settleTransactionAmount;
      return self();
    }

    public T settleGiftCardCount(String settleGiftCardCount) {
      this.settleGiftCardCount = settleGiftCardCount;
      return self();
    }

    public T settleGiftCardAmount(NegativeMoney settleGiftCardAmount) {
      this.settleGiftCardAmount = settleGiftCardAmount;
      return self();
    }

    @Override
    public abstract ECLSettleTransactionOutcome build();
  }
}
