/*
 * Builds one receipt as a byte array by writing text and raw printer control bytes through the
 * inherited printer in a fixed order: header, merchant contact lines, date and time, amounts
 * chosen by transaction type, the emphasized transaction type, card and chip details, transaction
 * reference, signature block, optional custom message and a final feed. All receipt data comes
 * from receiptInfoProvider, while formatProvider supplies alignment, emphasis and feed bytes and
 * turns signature data into printable images. Alignment and emphasis are printer modes that stay
 * in effect until changed, so most blocks that center or emphasize text switch back afterwards.
 * Labels pass through localize, which falls back to the key itself.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("nls")
public class SingleReceiptFormatter extends ReceiptGenerator {
    
    private static final Logger slf4jLogger = LoggerFactory.getLogger(SingleReceiptFormatter.class);
    /**
     * Wraps the SLF4J logger; in this class it only reports signature formats that cannot be
     * printed.
     */
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(slf4jLogger);    
	
    /**
     * Package-private, so only code in this package creates it; the provider and format source are
     * held by ReceiptGenerator.
     */
    SingleReceiptFormatter(ReceiptInfoProvider receipt, FormatProvider formatProvider) {
        super(receipt, formatProvider);
	}
	
	/**
	 * Reads the receipt data and writes each block in sequence; the order matters because
	 * alignment bytes written by one block stay active for the next.
	 */
	@Override
	public byte[] generate() throws IOException {
		// Initialize printer formatting
		printHeader();
		
		//Prints Contact Information
		printAccountInformation();
	       
		//Printing Date and Time
		printDateTime();
		
		// Read once and used both to pick the amount lines and to build the emphasized type label.
		ECLTransactionType transactionType = receiptInfoProvider.getTransactionType();
		
        printTransactionDetails(transactionType);
		
		//	Draw a horizontal line			
		printDivider();
		
		//	Transaction type
		String transactionTypeDescription = transactionTypeLabel(transactionType);		
		
    	// Emphasis bytes are turned on here and printTransactionType turns them off again after
    	// the value.
    	printTransactionType(transactionTypeDescription, "TransactionType", 
    							receiptInfoProvider.isTransactionOffline(), formatProvider.getEmphasizedText(true));
		printNewLine();
		printNewLine();

		printPaymentDetails();
        // printRightLabeledValue leaves right alignment set, so the divider and signature output
        // that follow run under whatever alignment they set themselves.
        printRightLabeledValue("TransRef", receiptInfoProvider.getTransactionIdentifier());        
		
		printDivider();
		
		printSignatureSection();
		
		printNewLine();
		
		// Whitespace-only text still counts as a message here, because only null and the empty
		// string are skipped.
		String customMessage = receiptInfoProvider.getCustomMessage();
				
		if (customMessage != null && ! customMessage.isEmpty()) {
			// Centered only for this line; the left alignment written below resets it.
			setCenterAlignment();
			printLine(customMessage);
			printNewLine();
		}
		
		// Also undoes the center alignment that printSignatureSection can leave behind after the
		// cardholder agreement text.
		setLeftAlignment();
		
		printNewLine();
		printFeed();
		
		// Requires the printer's stream to be a ByteArrayOutputStream; any other stream type makes
		// this cast throw ClassCastException.
		return ((ByteArrayOutputStream)printer.getOutputStream()).toByteArray();
	}

	/**
	 * Runs while the header's center alignment is active, so the name and contact lines print
	 * centered.
	 */
	protected void printAccountInformation() throws IOException {
	    ECLAccountInformation accountInformation = receiptInfoProvider.getAccountInformation();
	    
	    // Address, city/state and phone are only considered when an account name exists; without
	    // one a single blank line is printed and those fields are ignored even if set.
	    if (accountInformation != null && accountInformation.getName() != null) {
            printLine(accountInformation.getName());
            printNewLine();
            
            String address = receiptInfoProvider.getAddress();
            if (!ECLStringUtil.isNullOrEmpty(address, true)) {
                printLine(address);
                printNewLine();
            }
            
            String cityAndStateInfo = receiptInfoProvider.getCityAndStateInfo();
            if (!ECLStringUtil.isNullOrEmpty(cityAndStateInfo, true)) {
                printLine(cityAndStateInfo);
                printNewLine();
            }
            
            String phoneNumber = receiptInfoProvider.getContactPhone();
            if (!ECLStringUtil.isNullOrEmpty(phoneNumber, true)) {
                printLine(phoneNumber);
                printNewLine();
            }
	    } else {
            printNewLine();
	    }
            
        // Ends the centered header region so the following blocks start left aligned.
        printer.writeRaw(formatProvider.getLeftAlignmentBytes());
	}

	/**
	 * Used for JPG signatures; a signature whose bitmap is null prints nothing, but the caller
	 * still prints its trailing divider.
	 */
	protected void printSignatureImage(ECLSignatureData signature) throws IOException {
		Bitmap bitmap = signature.getBitmap();
		
		if (bitmap != null) {
    		byte[] printImageBytes = formatProvider.getPrintImageBytes(bitmap, false);
	    	printer.writeRaw(printImageBytes);
		}
	}

	/**
	 * Used for SIG_BIN_2 data, which formatProvider converts to a bitmap before producing the same
	 * image bytes as the JPG path.
	 */
	protected void printSignatureBin(ECLSignatureData signature) throws IOException {
        Bitmap bitmap = formatProvider.convertSigBin2ToBitmap(signature.getData());
        byte[] printImageBytes = formatProvider.getPrintImageBytes(bitmap, false);
        printer.writeRaw(printImageBytes);
	}

	protected void setCenterAlignment() throws IOException {
		printer.writeRaw(formatProvider.getCenterAlignmentBytes());
	}
    
    /**
     * Prints nothing, not even the divider, when no transaction date is set.
     */
    protected void printDateTime() throws IOException {
        Date transactionDate = receiptInfoProvider.getTransactionDate();
        
        if (transactionDate != null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            // Twelve-hour clock with an AM/PM marker; 15:05:09 prints as "03:05:09 PM", and the
            // marker text follows the JVM default locale, not the receipt locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");
            
            printNewLine();
            printLabeledValue(localize("Date"), dateFormat.format(transactionDate));
            printLabeledValue(localize("Time"), timeFormat.format(transactionDate));
            printDivider();
        }
    }
	
	protected void printFeed() throws IOException {
       printer.writeRaw(formatProvider.getFeedBytes());
	}
	
	protected void printHeader() throws IOException
	{
		// Initial formatting bytes come first so the center alignment written next is not
		// overridden by a printer reset.
		printer.writeRaw(formatProvider.getInitialFormattingBytes());
		printer.writeRaw(formatProvider.getCenterAlignmentBytes());
	}
	
	protected void setLeftAlignment() throws IOException {
		printer.writeRaw(formatProvider.getLeftAlignmentBytes());
	}
	
	/**
	 * Skips the whole line, label included, when contents is null; otherwise label and value are
	 * joined by one space, so label "TVR" with value "X" prints "TVR X".
	 */
	protected void printLabeledValue(String label, String contents) throws IOException {
	    if(contents != null) {
	        printLine(label + " " + contents);
	        printNewLine();
	    }
	}
	
	/**
	 * Localizes label itself, writes it with a trailing space, then switches to right alignment
	 * for the value; contents is not checked for null here, so callers test it first, and
	 * alignment is not restored.
	 */
	protected void printRightLabeledValue(String label, String contents) throws IOException {
        printLine(localize(label) + " ");
        printer.writeRaw(formatProvider.getRightAlignmentBytes());
        printLine(contents);
        printNewLine();
	}

	/**
	 * Leaves how much of the line is filled to the printer's fillWithCharacter.
	 */
	protected void printFillChar(char characterToFill) throws IOException {
		printer.fillWithCharacter(characterToFill);
	}
	
	protected void printNewLine() throws IOException {
		printer.newLine();
	}
	
	protected void printLine(String temp) throws IOException {
		printer.writeText(temp);
	}
	
	/**
	 * The first argument is the displayed value and the second is the label key; only the value is
	 * emphasized, e.g. an offline sale prints the localized label, then "Sale (Offline)" in
	 * emphasis.
	 */
	protected void printTransactionType(String transactionType,String transactionTypeLabel,boolean offline,byte [] emphasizedText) throws IOException {
        printLine(localize(transactionTypeLabel) + " ");
        printer.writeRaw(emphasizedText);
        printLine(transactionType + (offline ? " (" + localize("Offline") + ")" : ""));
        printer.writeRaw(formatProvider.getEmphasizedText(false));
	}

    /**
     * Healthcare amounts and item lines come first, then type-specific amount lines, then the
     * divider and total block unless the type is PRE_AUTH_DELETE.
     */
    protected void printTransactionDetails(ECLTransactionType transactionType) throws IOException {
    	if (hasHealthcareAmounts()) {
    		printHealthcareAmounts();
    	}
    	ECLItemizableInterface items = receiptInfoProvider.getItemizedList();
        if (items != null && !items.getItems().isEmpty()) {
            printItems(items);
            printNewLine();
        }
        // SALE and TIP_ADJUST add tip and discount after subtotal and taxes; the pre-auth family,
        // LINKED_REFUND and VOID get subtotal and taxes only; every other type gets no lines here.
        // A null transactionType throws NullPointerException at this switch.
        switch (transactionType) {
            case SALE:
            case TIP_ADJUST:
                printSubtotalAndTaxes();
                printLabeledLine(localize("Tip"), formatMoney(receiptInfoProvider.getGratuity()), false);
                printLabeledLine(localize("Discount"), formatMoney(receiptInfoProvider.getDiscount()), false);
                break;
            case PRE_AUTH:
            case PRE_AUTH_INCREMENT:
            case PRE_AUTH_COMPLETE:
            case LINKED_REFUND:
            case VOID:
            	printSubtotalAndTaxes();
            	break;
            default:
                break;
        }

        // PRE_AUTH_DELETE receipts get neither the divider nor any total, balance or settlement
        // lines.
        if (transactionType != ECLTransactionType.PRE_AUTH_DELETE) {
        	printDivider();
        	if (transactionType == ECLTransactionType.BALANCE_INQUIRY) {
        		printLabeledLine(localize("AccountBalance"), formatMoney(receiptInfoProvider.getAccountBalance()), true);
        	} else if (transactionType == ECLTransactionType.SCHEDULE_SETTLE) {
        		// Settlement counts are printed as right-aligned text and amounts as money, each
        		// only when the provider returns a value.
        		if (receiptInfoProvider.getSettleTransactionCount() != null) {
        			printRightLabeledValue(localize("TransactionCount"), receiptInfoProvider.getSettleTransactionCount());
        		}
        		if (receiptInfoProvider.getSettleTransactionAmount() != null) {
        			printLabeledLine(localize("TransactionAmount"), formatMoney(receiptInfoProvider.getSettleTransactionAmount()), true);
        		}
                if (receiptInfoProvider.getSettleGiftCardCount() != null) {
                    printRightLabeledValue(localize("GiftCardCount"), receiptInfoProvider.getSettleGiftCardCount());
                }
                if (receiptInfoProvider.getSettleGiftCardAmount() != null) {
                    printLabeledLine(localize("GiftCardAmount"), formatMoney(receiptInfoProvider.getSettleGiftCardAmount()), true);
                }
        	} else {
	            printLabeledLine(localize("Total"), formatMoney(receiptInfoProvider.getTotal()), true);

	            // Only a partial approval shows how much was authorized and what remains owed.
	            if (receiptInfoProvider.getTransactionAuthorizationResult() == ECLTransactionAuthorizationResult.PARTIALLY_APPROVED) {
	                if (receiptInfoProvider.getAmountAuthorized() != null) {
	                    printLabeledLine(localize("AmountAuthorized"), formatMoney(receiptInfoProvider.getAmountAuthorized()), true);
	                }

	                if (receiptInfoProvider.getBalanceDue() != null) {
	                    printLabeledLine(localize("BalanceDue"), formatMoney(receiptInfoProvider.getBalanceDue()), true);
	                }
	            }

	            if (receiptInfoProvider.getTenderType() == ECLTenderType.CASH && receiptInfoProvider.getAmountTendered() != null) {
	            	// Change is tendered minus total, e.g. 20.00 tendered against a 17.50 total
	            	// prints 2.50 as change due.
	            	ECLMoney changeDue = ECLMoneyUtil.subtract(receiptInfoProvider.getAmountTendered(), receiptInfoProvider.getTotal());
	                printLabeledLine(localize("AmountTendered"), formatMoney(receiptInfoProvider.getAmountTendered()), true);
	                printLabeledLine(localize("ChangeDue"), formatMoney(changeDue), true);
	            }
        	}
        }
    }
    
    /**
     * A key with no entry for the receipt locale is printed as the key itself, e.g. "Tip".
     */
    protected String localize(String key) {
    	String retVal = StringTables.getString(receiptInfoProvider.getLocale(), key);
    	return (retVal != null ? retVal : key);
    }

	/**
	 * SCHEDULE_SETTLE receipts skip this whole block, including the chip tag lines.
	 */
	private void printPaymentDetails() throws IOException {
		if (receiptInfoProvider.getTransactionType() == ECLTransactionType.SCHEDULE_SETTLE) {
			return;
		}
		
		// Non-card tenders print only the tender type before the shared trailing lines.
		if (!receiptInfoProvider.isCardTransaction()) {
			printLabeledValue(localize("TenderType"), LabelResolver.getTenderTypeLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getTenderType()));
		} else {
			printLabeledValue(localize("CardNumber"), receiptInfoProvider.getMaskedPAN());

			// Entry method is shown only for a known entry type.
			if (receiptInfoProvider.getCardEntryType() != null && receiptInfoProvider.getCardEntryType() != ECLCardEntryType.UNKNOWN &&
					receiptInfoProvider.getCardEntryType() != ECLCardEntryType.UNSET) {
			    String cardEntryTypeString;
			    
			    // A chip card read by swipe after a chip failure prints the "ChipCardSwiped" label
			    // instead of the plain swipe label.
			    if (receiptInfoProvider.getIccMode() == ECLTransactionMode.ICC_FALLBACK_TO_SWIPE_MODE &&
			            receiptInfoProvider.getCardEntryType() == ECLCardEntryType.SWIPE) {
			    	cardEntryTypeString = localize("ChipCardSwiped");
			    } else {
			        cardEntryTypeString = LabelResolver.getCardEntryTypeLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getCardEntryType());
                }
				printLabeledValue(localize("EntryMethod"), cardEntryTypeString);
			}

			if (receiptInfoProvider.getCardType() != null && receiptInfoProvider.getCardType() != ECLCardType.UNKNOWN) {
				printLabeledValue(localize("CardType"), LabelResolver.getCardTypeLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getCardType()));
			}

			if (receiptInfoProvider.getCardScheme() != null && receiptInfoProvider.getCardScheme() != ECLCardTenderScheme.UNKNOWN) {
				printLabeledValue(localize("CardScheme"), LabelResolver.getCardSchemeLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getCardScheme()));
			}
		
			// These values are printed directly, so each line disappears when the provider returns
			// null.
			printLabeledValue(localize("AuthorizationMode"), receiptInfoProvider.getAuthorizationMode());
			printLabeledValue(localize("Application"), receiptInfoProvider.getIccAppName());
			printLabeledValue(localize("ApprovalCode"), receiptInfoProvider.getAuthCode());
			printVerificationMethod();
						
			if (receiptInfoProvider.getTransactionAuthorizationResult() != null) {
				printLabeledValue(localize("ResultMessage"), LabelResolver.getAuthorizationResultLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getTransactionAuthorizationResult())); 
			}
		}
		
		// Print the cardholder name for OCT money transfers, then the AID, TVR, etc block
		printNewLine();
		
		// Only OCT money transfers print the reference number and cardholder name.
		if (receiptInfoProvider.getTransactionType() == ECLTransactionType.MONEY_TRANSFER_OCT) {
			printCardholderName();
		}
		
		printNewLine();
		
		// Reached for both card and non-card tenders; each tag line drops out when its value is
		// null.
		printIccTags();
	}

	private void printVerificationMethod() throws IOException {
		if (receiptInfoProvider.getIccCardholderVerificationMethodResult() != null && receiptInfoProvider.getIccCardholderVerificationMethodResult() != ECLCardholderVerificationMethod.UNKNOWN) {
			// The resolver is told whether signature capture is disabled.
			String cvmString = LabelResolver.getCardholderVerificationLabel(receiptInfoProvider.getLocale(), receiptInfoProvider.getIccCardholderVerificationMethodResult(), !receiptInfoProvider.isSignatureEnabled());
			printLabeledValue(localize("VerificationMethod"), cvmString);        
		}
	}

	private void printIccTags() throws IOException {
	    printLabeledValue(localize("AID"),receiptInfoProvider.getIccApplicationId());
	    printLabeledValue(localize("TVR"),receiptInfoProvider.getIccTerminalVerificationResult());
	    printLabeledValue(localize("IAD"),receiptInfoProvider.getIssuerApplicationData());
	    printLabeledValue(localize("TSI"),receiptInfoProvider.getIccTransactionStatusInfo());
	    printLabeledValue(localize("ARC"),receiptInfoProvider.getAuthorizationResponseCode());
	    printLabeledValue(localize("AC"),receiptInfoProvider.getApplicationCryptogram());
	    printLabeledValue(localize("ATC"),receiptInfoProvider.getApplicationTransactionCounter());
	}
	
    /**
     * Prints the OCT reference right aligned, then the trimmed first and last names centered and
     * joined by one space, e.g. "A " and null gives "A", "A " and " B" gives "A B"; names that
     * trim to empty are left out.
     */
    private void printCardholderName() throws IOException {
		if (receiptInfoProvider.getOctRefNumber() != null) {
			printRightLabeledValue(localize("OctReferenceNumber"), receiptInfoProvider.getOctRefNumber());
			printNewLine();
		}
		
		String firstName = null;
		String lastName = null;

		if (receiptInfoProvider.getCardHoldersFirstName() != null) {
			firstName = receiptInfoProvider.getCardHoldersFirstName().trim();
		}

		if (receiptInfoProvider.getCardHoldersLastName() != null) {
			lastName = receiptInfoProvider.getCardHoldersLastName().trim();
		}

		boolean hasFirstName = firstName != null && ! firstName.isEmpty();
		boolean hasLastName  = lastName  != null && ! lastName.isEmpty();
		
		if (hasFirstName || hasLastName) {
			printNewLine();
			
			setCenterAlignment();
			
			StringBuilder name = new StringBuilder();

			if (hasFirstName) {
				name.append(firstName);
			}

			if (hasLastName) {
				name.append(hasFirstName ? " " + lastName : lastName);
			}

			printLine(name.toString());
			
			printNewLine();
		}

		// Runs even when no name was printed, which also clears the right alignment left by the
		// reference line.
		setLeftAlignment();
	}

    /**
     * Returns before printing anything when signature capture is disabled for the receipt.
     */
    private void printSignatureSection() throws IOException {
    	
    	// don't print if signature disabled
		if (! receiptInfoProvider.isSignatureEnabled()) {
			return;
		}
		
		ECLTransactionType transactionType = receiptInfoProvider.getTransactionType();
		ECLSignatureData signature = receiptInfoProvider.getDigitalSignature();
		
		// True only for an approved chip transaction whose verification method was signature, with
		// a signature object present, and not a pre-auth completion or deletion.
		boolean cvmrSig =  transactionType != ECLTransactionType.PRE_AUTH_COMPLETE && 
		            transactionType != ECLTransactionType.PRE_AUTH_DELETE && 
		            signature != null && 
		            receiptInfoProvider.getIccCardholderVerificationMethodResult() == ECLCardholderVerificationMethod.SIGNATURE && 
		            ECLTransactionAuthorizationResult.APPROVED == receiptInfoProvider.getTransactionAuthorizationResult();
		
		if (cvmrSig) {
			printNewLine();
			printLine(localize("SignatureLabel"));
			printNewLine();
		}
		
		// populate the signature if we have it
		if (signature != null && !signature.isEmpty()) {
			// SIG_BIN_2 and JPG data are printed; legacy and other formats are only logged, yet
			// the divider below is still printed.
			switch (signature.getFormat()) {
    			case SIG_BIN_2:
    			    printSignatureBin(signature);
    			    break;
    			case JPG:
    				printSignatureImage(signature);
    			    break;
    			case RBA_LEGACY_BASE64:
    			    commerceLogger.error("legacy image type unsupported");
    				break;
    			default:
                    commerceLogger.error("unknown image type unsupported");
    				break;
			}

        	printNewLine();
	    	printDivider();
			printNewLine();
		}
		else {
			// With no signature image, the agreement text depends only on whether an empty
			// signature line was printed, replacing the earlier result.
			cvmrSig = printSignatureLineIfRequired();
		}
			
		if (cvmrSig) {
			printNewLine();
			// Center alignment is left on here; generate resets it to left later.
			printer.writeRaw(formatProvider.getCenterAlignmentBytes());
	
	        String temp = localize("CardHolderWillPay");
			printer.writeWrappedText(temp);
	
			printNewLine();
		}
	}
    /**
     * Only the two IVU tax types get their own labels; every other tax type prints the generic
     * "Tax" label.
     */
    private String taxLabel(ECLTaxType taxType) {
        switch (taxType) {
        case IVU_MUNICIPALITY:
            return localize("MunicipalityTax");
        case IVU_STATE:
            return localize("StateTax");
        default:
            return localize("Tax");
        }
    }
    
    /**
     * A forced SALE uses its own label; otherwise the locale's label is used, falling back to
     * transactionType.toString() when the resolver returns null.
     */
    private String transactionTypeLabel(ECLTransactionType transactionType) {
    	String txnTypeString;
    	if (ECLTransactionType.SALE.equals(transactionType) && receiptInfoProvider.isForced()) {
    		txnTypeString = localize("SaleForcedLabel");
    	} else {
    		txnTypeString = LabelResolver.getTransactionTypeLabel(receiptInfoProvider.getLocale(), transactionType);
    		if (txnTypeString == null) {
    			txnTypeString = transactionType.toString();
    		}
    	}
    	return txnTypeString;
    }
    
    // Is a signature required regardless of whether a signature image is present or not?
    private boolean requiresSignature() {
        // A null option or DISABLED means no line; ENABLED_MSR_ONLY requires a swipe or manual
        // entry; OPTIONAL is refused when device capture was cancelled. Then a line is needed for
        // an approved signature CVM, an empty captured signature, or token entry. Example:
        // ENABLED_MSR_ONLY with contactless entry returns false before any later check.
        ECLCardholderVerificationMethod vmr;
        ECLSignatureOption signatureOption = receiptInfoProvider.getSignatureOption();

        if (signatureOption == null) {
            return false;
        }

        switch (signatureOption) {
            case DISABLED:
                return false;

            case ENABLED_MSR_ONLY:
                if (receiptInfoProvider.getCardEntryType() != ECLCardEntryType.SWIPE && receiptInfoProvider.getCardEntryType() != ECLCardEntryType.MANUALLY_ENTERED) {
                    return false;
                }
                break;

            case OPTIONAL:
                ECLSignatureRequestReason signatureActionOnCardReader = receiptInfoProvider.getSignatureActionOnCardReader();

                if (signatureActionOnCardReader == ECLSignatureRequestReason.CVM_REQUIRED_DEVICE_CAPTURE_CANCELLED) {
                    return false;
                }
                break;

            default:
                break;
        }

        if ((vmr = receiptInfoProvider.getIccCardholderVerificationMethodResult()) != null
        	&& vmr == ECLCardholderVerificationMethod.SIGNATURE
        	&& ECLTransactionAuthorizationResult.APPROVED == receiptInfoProvider.getTransactionAuthorizationResult()) {
            // Signature is required if EMV CVM is signature.
            return true;
        }

        // check the captured signature data
        ECLSignatureData signature = receiptInfoProvider.getDigitalSignature();
        // A null signature does not count as empty, so that case falls through to the token check.
        if (signature != null && signature.isEmpty()) {

            // Signature line is required if the captured signature data is empty
            return true;
        }

        return (ECLCardEntryType.TOKEN == receiptInfoProvider.getCardEntryType());	// Signature is required if a token
    }
    
    /**
     * Prints an "X" followed by underscores for the customer to sign on and reports whether it
     * did.
     */
    private boolean printSignatureLineIfRequired() throws IOException {
    	if (requiresSignature()) {
	        printNewLine();
	        printLine("X");
	        printFillChar('_');
	        return true;
    	}
        
        return false;
    }
    
    /**
     * Order on the receipt is subtotal, surcharge, service fee, then each tax in list order;
     * getTaxes must not return null or the loop throws NullPointerException.
     */
    private void printSubtotalAndTaxes() throws IOException {
    	if (receiptInfoProvider.getSubtotal() != null) {
    		printLabeledLine(localize("Subtotal"), formatMoney(receiptInfoProvider.getSubtotal()), false);
    	}
    	
    	printSurcharge();
    	
    	printServiceFee();
    	
    	for (ECLTax tax : receiptInfoProvider.getTaxes()) {
			printLabeledLine(taxLabel(tax.getType()), formatMoney(tax.getMoney()), false);
		}
    }
    
    private void printSurcharge() throws IOException {
    	if (receiptInfoProvider.getSurchargeAmount() != null) {
    		printLabeledLine(localize("CreditSurcharge"), formatMoney(receiptInfoProvider.getSurchargeAmount()), false);
    	}
    }
    
    private void printServiceFee() throws IOException {
    	ECLMoney serviceFeeAmount = receiptInfoProvider.getServiceFeeAmount();
    	if (serviceFeeAmount != null) {
    		printLabeledLine(localize("ServiceFee"), formatMoney(serviceFeeAmount), false);
    	}
    }
    
    /**
     * Callers check hasHealthcareAmounts first, so the centered heading is only printed when at
     * least one amount line follows it.
     */
    protected void printHealthcareAmounts() throws IOException {
    	// print out healthcare amounts
    	printNewLine();
    	setCenterAlignment();
    	printLine(localize("PreAuthorizedHealthcare"));
    	setLeftAlignment();
    	
    	printNewLine();
    	printNewLine();
    	
    	ECLMoney overTheCounterAmount = receiptInfoProvider.getOverTheCounterAmount();
    	// Zero or negative amounts are left off, matching the test in hasHealthcareAmounts.
    	if (overTheCounterAmount != null && overTheCounterAmount.getAmount() > 0) {
    		printLabeledLine(localize("OverTheCounterAmount"), formatMoney(overTheCounterAmount), false);
    	}
    	
    	ECLMoney prescriptionAmount = receiptInfoProvider.getPrescriptionAmount();
    	if (prescriptionAmount != null && prescriptionAmount.getAmount() > 0) {
    		printLabeledLine(localize("PrescriptionAmount"), formatMoney(prescriptionAmount), false);
    	}
    	
    	ECLMoney clinicAmount = receiptInfoProvider.getClinicAmount();
    	if (clinicAmount != null && clinicAmount.getAmount() > 0) {
    		printLabeledLine(localize("ClinicOtherAmount"), formatMoney(clinicAmount), false);
    	}
    	
    	ECLMoney dentalAmount = receiptInfoProvider.getDentalAmount();
    	if (dentalAmount != null && dentalAmount.getAmount() > 0) {
    		printLabeledLine(localize("DentalAmount"), formatMoney(dentalAmount), false);
    	}
    	
    	ECLMoney visionAmount = receiptInfoProvider.getVisionAmount();
    	if (visionAmount != null && visionAmount.getAmount() > 0) {
    		printLabeledLine(localize("VisionAmount"), formatMoney(visionAmount), false);
    	}
    	
    	ECLMoney transitAmount = receiptInfoProvider.getTransitAmount();
    	if (transitAmount != null && transitAmount.getAmount() > 0) {
    		printLabeledLine(localize("TransitAmount"), formatMoney(transitAmount), false);
    	}
    }
    
    /**
     * Uses the same null and greater-than-zero checks as printHealthcareAmounts, so the two stay
     * in step; any one positive amount is enough.
     */
    private boolean hasHealthcareAmounts() {
    	return (receiptInfoProvider.getOverTheCounterAmount() != null && receiptInfoProvider.getOverTheCounterAmount().getAmount() > 0) ||
    		   (receiptInfoProvider.getPrescriptionAmount() != null && receiptInfoProvider.getPrescriptionAmount().getAmount() > 0) ||
    		   (receiptInfoProvider.getClinicAmount() != null && receiptInfoProvider.getClinicAmount().getAmount() > 0) ||
    		   (receiptInfoProvider.getDentalAmount() != null && receiptInfoProvider.getDentalAmount().getAmount() > 0) ||
    		   (receiptInfoProvider.getVisionAmount() != null && receiptInfoProvider.getVisionAmount().getAmount() > 0) ||
    		   (receiptInfoProvider.getTransitAmount() != null && receiptInfoProvider.getTransitAmount().getAmount() > 0);
    }
}
