package com.fenterio.commerce.datatype;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;

/*
 * 
 * Utility class for performing operations on ECLMoney instances that can return BigDecimal instances.
 */
public class ECLMoneyUtil {
	
	/**
	 * Fifty significant digits with HALF_UP rounding, used by multiply and divide. A long amount
	 * has at most 19 digits, so only results with long fractions, such as a division by 3, are
	 * rounded.
	 */
	private static final MathContext MATH_CONTEXT = new MathContext(50, RoundingMode.HALF_UP);

	/**
	 * Performs addition on the specified ECLMoney instances.<BR>
	 * 
	 * If money1 is null or has an ECLCurrencyCode of UNKNOWN or UNSET, null is returned.<BR>
	 * If money2 is null, money1 is returned.<BR>
	 * If both ECLMoney instances are non-null the sum of the two is calculated in the following manner:<BR>
	 * <BR>
	 * <Currency code of sum> = <Currency code of money1><BR>
	 * <Sum amount in base units of currency code> = <Amount of money1 in base units> + <Amount of money2 in based units><BR>
	 *
	 * @param money1 an ECLMoney instance.
	 * @param money2 an ECLMoney instance to add to money1.
	 * @return the sum of money1 and money2 as an instance of ECLMoney if both money1 and money2
	 * 			are of the same ECLCurrencyCode, null if money1 and money2 are of different 
	 * 			ECLCurrencyCode's.  null is also returned if money1 is null or has
	 * 			an ECLCurrency code of UNSET or UNKNOWN.
	 */
	public static ECLMoney add(ECLMoney money1, ECLMoney money2) {		
		// UNKNOWN and UNSET are rejected only for money1. An UNKNOWN or UNSET money2 then fails
		// the currency comparison below and also yields null.
		if ( money1 == null || money1.getCurrencyCode() == ECLCurrencyCode.UNKNOWN || money1.getCurrencyCode() == ECLCurrencyCode.UNSET ){
			return null;
		}
		
		if ( money2 == null ){
			// The same instance is returned, not a copy.
			return money1;
		}
		// Enum identity comparison: the currencies must match exactly, and no conversion is
		// attempted.
		if ( money1.getCurrencyCode() != money2.getCurrencyCode() ){
			return null;
		}
		
		// The long sum is not range-checked. Past Long.MAX_VALUE it wraps, as Java long arithmetic
		// does.
		ECLMoney sumMoney = new ECLMoney( money1.getCurrencyCode(), money1.getAmount() + money2.getAmount() );		
		return sumMoney;
	}
	
	/**
	 * Performs addition on the specified ECLMoney instance.<BR>
	 * 
	 * If money is null a new ECLMoney instance of ECLCurrencyCode UNKNOWN with amount equal to addAmount is returned.<BR>
	 * Otherwise an new ECLMoney instance is returned with ECLCurrencyCode equal to that of money, and amount equal to 
	 * that of money + addAmount<BR>
	 *
	 * @param money an ECLMoney instance. may be null
	 * @param addAmount an amount in base units of currency.
	 * @return an ECLMoney instance with amount equal to money + addAmount. Will be non-null.
	 */
	public static ECLMoney add( ECLMoney money, long addAmount ) {
		// Unlike the two-money overload, an UNKNOWN or UNSET currency is neither rejected nor
		// turned into null here. A null money gives an UNKNOWN-currency result holding addAmount,
		// e.g. null + 500 is UNKNOWN 500.
		ECLCurrencyCode currencyCode = ECLCurrencyCode.UNKNOWN;
		long moneyAmount = 0L;
		
		if ( money != null )
		{
			moneyAmount = money.getAmount();
			currencyCode = money.getCurrencyCode();
		}
		
		long sumAmount = moneyAmount + addAmount;
		ECLMoney sumMoney = new ECLMoney(currencyCode, sumAmount);
		
		return sumMoney;
	}
	
	/**
	 * Performs subtraction on the specified ECLMoney instance by the specified amount.<BR>
	 * 
	 * If money is null a new ECLMoney instance of ECLCurrencyCode UNKNOWN with amount equal to - subAmount is returned.<BR>
	 * Otherwise an new ECLMoney instance is returned with ECLCurrencyCode equal to that of money, and amount equal to 
	 * that of money - subAmount<BR>
	 *
	 * @param money an ECLMoney instance. may be null
	 * @param subAmount an amount in base units of currency.
	 * @return an ECLMoney instance with amount equal to money - subAmount. Will be non-null.
	 */
	public static ECLMoney subtract( ECLMoney money, long subAmount ) {
		// As in add(ECLMoney, long), a null money gives UNKNOWN currency and amount -subAmount,
		// e.g. null - 500 is UNKNOWN -500.
		ECLCurrencyCode currencyCode = ECLCurrencyCode.UNKNOWN;
		long moneyAmount = 0L;
		
		if ( money != null )
		{
			moneyAmount = money.getAmount();
			currencyCode = money.getCurrencyCode();
		}
		
		long diffAmount = moneyAmount - subAmount;
		ECLMoney sumMoney = new ECLMoney(currencyCode, diffAmount);
		
		return sumMoney;
	}
	
	/**
	 * Performs subtraction on the specified ECLMoney instances.<BR>
	 * 
	 * If money1 is null or has an ECLCurrencyCode of UNKNOWN or UNSET, null is returned.<BR>
	 * If money2 is null, money1 is returned.<BR>
	 * If both ECLMoney instances are non-null the difference of the two is calculated in the following manner:<BR>
	 * <BR>
	 * <Currency code of difference> = <Currency code of money1><BR>
	 * <Difference amount in base units of currency code> = <Amount of money1 in base units> - <Amount of money2 in based units><BR>
	 *
	 * @param money1 an ECLMoney instance.
	 * @param money2 an ECLMoney instance to subtract from money1.
	 * @return the difference of money1 and money2 as an instance of ECLMoney if both money1 and money2
	 * 			are of the same ECLCurrencyCode, null if money1 and money2 are of different 
	 * 			ECLCurrencyCode's.  null is also returned if money1 is null or has
	 * 			an ECLCurrency code of UNSET or UNKNOWN.
	 */
	public static ECLMoney subtract(ECLMoney money1, ECLMoney money2){
		// Java picks this fixed-arity overload over the varargs one for any call with exactly two
		// ECLMoney arguments.
		if ( money1 == null || 
			 money1.getCurrencyCode() == ECLCurrencyCode.UNKNOWN || 
			 money1.getCurrencyCode() == ECLCurrencyCode.UNSET  ){
			return null;
		}
		
		if (money2 == null){
			// The same instance is returned, not a copy.
			return money1;
		}
		if ( money1.getCurrencyCode() != money2.getCurrencyCode() ){
			return null;
		}
		
		long diffAmount = money1.getAmount();				
		diffAmount = diffAmount - money2.getAmount();
		ECLMoney difMoney = new ECLMoney( money1.getCurrencyCode(), diffAmount );				
		return difMoney;
		}
	
	
	/**
	 * Performs subtraction on the specified ECLMoney instances.<BR>
	 * 
	 * If the minuendMoney is null, UNKNOWN or UNSET, null is returned.<BR>
	 * Otherwise the sum of the non-null subtrahendMonies is subtracted from the minuendMoney in the following manner:<BR>
	 * <BR>
	 * <Currency code of difference> = <Currency code of minuendMoney><BR>
	 * <Difference amount in base units of currency code> = <Amount of minuendMoney in base units> - (<Amounts of all subtrahendMonies in base units> ) <BR>
	 *
	 * @param minuendMoney an ECLMoney instance.
	 * @param subtrahendMonies an array of ECLMoney instances to be subtracted from minuendMoney
	 * @return the difference as an instance of ECLMoney, or null if any of the
	 *        	ECLMoney instances have a currency code that are not the same of minuendMoney  
	 */
	public static ECLMoney subtract(ECLMoney minuendMoney, ECLMoney... subtrahendMonies){
		
		// A null subtrahend array makes the loop below throw NullPointerException. An empty array
		// gives a new instance equal to the minuend.
		if ( minuendMoney == null ||					
			 minuendMoney.getCurrencyCode() == ECLCurrencyCode.UNKNOWN ||
			 minuendMoney.getCurrencyCode() == ECLCurrencyCode.UNSET ){
			return null;
		}		
		
		long diffAmount = minuendMoney.getAmount();
		
		for ( ECLMoney currentMoney : subtrahendMonies){
			// Null entries are skipped. Any non-null entry in another currency makes the whole
			// result null, even after earlier entries were subtracted. Example: 1000 minus {200,
			// null, 300} in the same currency is 500.
			if ( currentMoney != null ){ 
			if ( minuendMoney.getCurrencyCode() != currentMoney.getCurrencyCode() ){
				return null;
			}
			diffAmount -= currentMoney.getAmount();
			}
		}		
		ECLMoney difMoney = new ECLMoney( minuendMoney.getCurrencyCode(), diffAmount );
		
		return difMoney;
		
	}
	
	/**
	 * Provides the total tax amount as an ECLMoney object, using the
	 * collection of ECLTax objects passed in.
	 */
	public static ECLMoney getTaxesTotal(Collection<ECLTax> taxes) {
		// A null or empty collection, or one with no non-null money, yields null.
		ECLMoney ret = null;
		
		if(taxes != null) {
			for(ECLTax tax: taxes) {
				if(tax != null && tax.getMoney() != null) {
					if(ret == null) {
						// The first money is kept as the same instance. With a single tax it is
						// returned as is, even with an UNKNOWN or UNSET currency, since add is
						// never called.
						ret=tax.getMoney();
					}
					else {
						// add rejects an UNKNOWN or UNSET running total and mismatched currencies,
						// so any such tax after the first makes the total null.
						ret = ECLMoneyUtil.add(ret, tax.getMoney());
						if(ret == null) {
							return null;  // mixed or unusable currencies
						}
					}
				}
			}
		}
		
		return ret;
		
	}
	

	/**
	 * Multiplies an ECLMoney amount (such as a price) by an arbitrary
	 * BigDecimal.
	 * @param multiplicandECLMoney the value to be multiplied
	 * @param multiplierBigDecimal the value with which to multiply
	 * @return the product
	 */
	public static BigDecimal multiplyAsBigDecimal(ECLMoney multiplicandECLMoney, BigDecimal multiplierBigDecimal) {
		// Works in base units: an amount of 250 times 1.5 gives 375, not a currency-unit value. A
		// null money throws NullPointerException.
		BigDecimal multiplicandBigDecimal = BigDecimal.valueOf(multiplicandECLMoney.getAmount());
		BigDecimal product = multiplierBigDecimal.multiply(multiplicandBigDecimal, MATH_CONTEXT);
		return normalizeBigDecimal(product);
	}

	/**
	 * Divides an ECLMoney amount by an arbitrary BigDecimal
	 * @param dividendMoney the value to be divided
	 * @param divisorBigDecimal the value with which to divide
	 * @return the quotient
	 */
	public static BigDecimal divideAsBigDecimal(ECLMoney dividendMoney, BigDecimal divisorBigDecimal) {
		BigDecimal dividendBigDecimal = BigDecimal.valueOf(dividendMoney.getAmount());
		// A zero divisor throws ArithmeticException. 1000 divided by 3 gives 333.33… to 50
		// significant digits.
		BigDecimal quotient = dividendBigDecimal.divide(divisorBigDecimal, MATH_CONTEXT);
		return normalizeBigDecimal(quotient);
	}

	/**
	 *  Mints an ECLMoney from a BigDecimal amount by rounding (HALF_UP) it to the pre-determined
	 *  number of fraction digits that the given ECLCurrencyCode justifies.
	 * @param currencyCode the currency to which the BigDecimal should be rounded
	 * @param decimalAmount a non-pennies decimal representation of an amount of money
	 */
	public static ECLMoney mintMoneyFromBigDecimal(ECLCurrencyCode currencyCode, BigDecimal decimalAmount) {
		int fractionDigits = currencyCode.getFractionDigits();
		// Rounds in currency units before shifting: 12.345 with two fraction digits becomes 12.35,
		// then 1235 base units. The input must be in currency units, not base units.
		BigDecimal amountAsBigDecimal = decimalAmount.setScale(currencyCode.getFractionDigits(), RoundingMode.HALF_UP);
		// The setScale above leaves no fraction after the shift, so longValue drops no digits.
		long amountAsLong = amountAsBigDecimal.movePointRight(fractionDigits).longValue();
		return new ECLMoney(currencyCode, amountAsLong);
	}

	/**
	 * Determines whether the amount of a given ECLMoney is non-null and non-zero.
	 * @param amount an ECLMoney whose amount is to be tested
	 * @return true if <code>amount != null && amount.getAmount() != 0</code>, false otherwise
	 */
	public static boolean isNonZero(ECLMoney amount) {
		return (amount != null && amount.getAmount() != 0L);
	}

	/*
	 * Accepts an ECLMoney and a Locale. Returns a String as formatted by the Java
	 * NumberFormat class for a currency in the identified locale. 
	 */
	public static String formatECLMoneyAsStringCurrency(ECLMoney eclMoney, Locale locale) {
		// Delegates with trimming off, so the result always shows the currency's full fraction
		// digits, e.g. 1250 with two digits formats as 12.50.
		return formatECLMoneyAsStringCurrency(eclMoney, locale, false);
	}
	
	/*
	 * Accepts an ECLMoney, a Locale and a boolean. Returns a String as formatted by the Java
	 * NumberFormat class for a currency in the identified locale. If the boolean is true
	 * trailing zero fraction digits may be omitted. 
	 */
	public static String formatECLMoneyAsStringCurrency(ECLMoney eclMoney, Locale locale, boolean trimFractionDigits) {

		// Get the Java specific format for the selected locale.
		NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(locale);

		// Get the Java specific currency definition for the ECLMoney currency code and set the
		// NumberFormat currency to that specification.
		currencyFormatter.setCurrency(Currency.getInstance(eclMoney.getCurrencyCode().toString()));

		// Set the default minimum fraction digits to the currency's fraction digits.
		currencyFormatter.setMinimumFractionDigits(eclMoney.getCurrencyCode().getFractionDigits());
		
		// Set the minimum fraction digits to 0 if trimFractionDigits is true.
		if( trimFractionDigits ) {
			// With minimum 0 and the maximum set below, trailing zeros are dropped: 1250 base
			// units shows as 12.5 and 1200 as 12.
			currencyFormatter.setMinimumFractionDigits(0);
		}

		// Set the maximum fraction digits to the currency's fraction digits.
		currencyFormatter.setMaximumFractionDigits(eclMoney.getCurrencyCode().getFractionDigits());

		// If the amount is positive, format the amount with the currency formatter and
		// return the value. If the amount is negative, format the absolute value and add "()" characters around the return string.
		if (eclMoney.getAmount() >= 0) {
			// Zero takes this branch, so it never gets parentheses.
			return currencyFormatter.format(moneyAsBigDecimal(eclMoney));
		} else {
			// Negative amounts are formatted from their absolute value and wrapped in parentheses
			// instead of a minus sign. Example: -1234 with two fraction digits gives "(" +
			// formatted 12.34 + ")".
			ECLMoney negativeECLMoneyAsPositive = new ECLMoney(eclMoney.getCurrencyCode(),
					eclMoney.getAmount() * -1);
			return "(" + currencyFormatter.format(moneyAsBigDecimal(negativeECLMoneyAsPositive)) + ")";
		}
	}

	/*
	 * Converts the amount contained in an ECLMoney into a BigDecimal of money
	 * units, shifted by the number of fraction digits of the ECLMoney currency.
	 */
	private static BigDecimal moneyAsBigDecimal(ECLMoney eclMoney) {

		// Dividing by an exact power of ten always terminates, so the divide below needs no
		// MathContext: 1234 with two fraction digits gives 12.34.
		BigDecimal amountBigDecimal = BigDecimal.valueOf(eclMoney.getAmount());

		// Divide the amount by the number equal to 10 ^ number of fraction digits for for that amount.
		amountBigDecimal = amountBigDecimal.divide(new BigDecimal(Math.pow(10, eclMoney.getCurrencyCode().getFractionDigits())));

		return amountBigDecimal;
	}
	
	/*
	 * Accepts a BigDecimal containing a currency amount. If the BigDecimal represents zero
	 * the method returns a normalized <code>"0"</code>, if not it will remove zeroes from 
	 * that object's trailing digits. For example an input BigDecimal(2.50) will produce
	 * BigDecimal(2.5). An input BigDecimal(2.53) will remain unchanged as BigDecimal(2.53).
	 */
	private static BigDecimal normalizeBigDecimal(BigDecimal moneyBigDecimal) {
		BigDecimal normalizedBigDecimal = new BigDecimal("0");
		// compareTo ignores scale, so 0.00 and 0E+5 both map to a plain 0 of scale 0.
		int comparision = moneyBigDecimal.compareTo(normalizedBigDecimal);

		if(comparision == 0)
			return normalizedBigDecimal;
		
		// stripTrailingZeros can give a negative scale: 1200 comes back as 1.2E+3, which is
		// numerically equal.
		normalizedBigDecimal = moneyBigDecimal.stripTrailingZeros();
		return normalizedBigDecimal;
	}

	/**
	 * Converts an ECLMoney instance to a String, in Amount format<BR>
	 *
	 * @param amountMoney an ECLMoney instance.
	 * @return the amount as a String (non-currency units).
	 */
	public static String formatECLMoneyAsStringAmount(ECLMoney amountMoney) {

		// A null money throws NullPointerException here.
		Long amount = amountMoney.getAmount();
		Long currencyFactor = ECLMoneyUtil.getCurrencyFactor(amountMoney.getCurrencyCode());

		return formatLongAmountAsStringAmount(amount, currencyFactor);
	}

	/**
	 * Converts a long amount to a String, in Amount format<BR>
	 *
	 * @param amount to format
	 * @param currencyFactor 10 ^ number of fraction digits, or 0 to format the amount as is
	 * @return the amount as a String (non-currency units).
	 */
	public static String formatLongAmountAsStringAmount(Long amount, Long currencyFactor) {
		if (currencyFactor != 0L) {
			// Example: amount 1234 with factor 100 gives "12.34", and 5 gives "0.05".
			int fractionDigits = Math.max(2, String.valueOf(currencyFactor).length() - 1);
			return BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(currencyFactor))
					.setScale(fractionDigits).toPlainString();
		} else {
			// A factor of 0 means no scaling: 1234 gives "1234".
			return String.format("%d", amount);			
		}
	}

	/**
	 * Returns 10 raised to the currency's fraction digits, e.g. 100 for two digits and 1 for none.
	 * A null currency gives 0, which formatLongAmountAsStringAmount reads as "format unscaled".
	 */
	public static long getCurrencyFactor(ECLCurrencyCode currencyCode) {
		if (currencyCode == null){
			return 0L;	
		}
		return (long) Math.pow(10, currencyCode.getFractionDigits());	
	}
}
