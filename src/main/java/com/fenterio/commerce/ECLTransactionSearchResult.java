/*
 * Holds one transaction record returned by a transaction search: amounts, card and cardholder
 * data, shipping data, ICC fields, taxes, surcharge and service-fee figures, and links to a parent
 * record and child records. Instances come from the self-typed GenericBuilder. Builder.build()
 * first runs calculateAmounts, which derives the refundable amount and can fold a service fee into
 * the authorized amount. It then hands the builder to the constructor, which copies each field and
 * indexes the tax list by tax type. Most values have a paired ECLPropertyAvailability field that
 * neither constructor assigns; only setters fill those. Getters are public, and most setters are
 * package-private; setGratuity, setTax, setBalanceDue, the two card-short-description setters and
 * resetServiceFeeTransaction are the public mutators.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import nornelin.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fields are protected, so subclasses and code in com.fenterio.commerce can read and assign them
 * directly. The class is not final, and the protected copy constructor lets a subclass start from
 * an existing result.
 */
@SuppressWarnings("unused")
public class ECLTransactionSearchResult {

    /**
     * Most properties come as a pair: a value field and an ECLPropertyAvailability field. They
     * arrive by different paths. Values come from the builder or the copy constructor, while
     * availability fields are assigned only through setters. A freshly built result therefore has
     * every availability field null until something in the package sets it.
     */
    protected ECLCardEntryType cardEntryType;
    protected ECLPropertyAvailability cardEntryTypeAvailability;
    protected ECLPropertyAvailability localizedCardEntryTypeAvailability;
    protected ECLTransactionType type;
    protected ECLPropertyAvailability typeAvailability;
    protected ECLPropertyAvailability cardHoldersLastNameAvailability;
    protected String cardHoldersLastName;
    protected ECLPropertyAvailability localizedTypeAvailability;
    protected String localizedType;
    protected ECLPropertyAvailability localizedResultAvailability;
    protected String localizedResult;
    protected ECLPropertyAvailability signatureAvailability;
    /**
     * The signature can be held as a Bitmap, as a string with its ECLSignatureData.Format, or
     * both. Each form is copied on its own, and nothing in this class derives one form from
     * another.
     */
    protected Bitmap signature;
    protected String signatureString;
    protected ECLSignatureData.Format signatureFormat;
    protected ECLPropertyAvailability invoiceNumberAvailability;
    protected String invoiceNumber;
    protected ECLPropertyAvailability maskedCardNumberAvailability;
    protected String maskedCardNumber;
    protected ECLPropertyAvailability terminalIDAvailability;
    protected String terminalID;
    protected ECLPropertyAvailability localizedSettledAvailability;
    protected ECLPropertyAvailability settledAvailability;
    /**
     * Boolean values such as settled, refundable, voidable and tipAdjustable default to false when
     * the builder never sets them. False alone therefore does not say whether the value was
     * supplied. The matching availability field, where one exists, is separate; tipAdjustable has
     * none.
     */
    protected boolean settled;
    protected ECLPropertyAvailability amountRefundableAvailability;
    protected ECLMoney amountRefundable;
    protected ECLPropertyAvailability identifierAvailability;
    protected String identifier;
    protected ECLPropertyAvailability authCodeAvailability;
    protected String authCode;
    protected ECLPropertyAvailability resultAvailability;
    protected ECLTransactionAuthorizationResult authorizationResult;
    protected ECLPropertyAvailability refundableAvailability;
    protected boolean refundable;
    protected String localizedCardEntryType;
    protected ECLPropertyAvailability cardHoldersFirstNameAvailability;
    protected String cardHoldersFirstName;
    protected ECLPropertyAvailability amountAuthorizedAvailability;
    protected ECLMoney amountAuthorized;
    protected ECLPropertyAvailability stateAvailability;
    protected ECLTransactionState state;
    protected String localizedSettled;
    protected ECLPropertyAvailability amountRefundedAvailability;
    protected ECLMoney amountRefunded;
    protected ECLPropertyAvailability cardLastFourAvailability;
    protected ECLPropertyAvailability amountAvailability;
    protected ECLPropertyAvailability voidableAvailability;
    protected boolean voidable;
    protected boolean tipAdjustable;
    protected ECLPropertyAvailability machineReferenceAvailability;
    protected String machineReference;
    protected ECLPropertyAvailability localizedTenderTypeAvailability;
    protected String localizedTenderType;
    protected ECLPropertyAvailability childTransactionsAvailability;
    /**
     * The child list is stored by reference from the builder, and the copy constructor shares the
     * same list object. Adding to or removing from it later shows through every result that holds
     * it.
     */
    protected List<ECLTransactionSearchResult> childTransactions;
    protected ECLPropertyAvailability tenderTypeAvailability;
    protected ECLTenderType tenderType;
    protected ECLCardType cardType;
    protected ECLPropertyAvailability expirationDateAvailability;
    protected String expirationDate;
    protected ECLPropertyAvailability cardFirstSixAvailability;
    protected String cardFirstSix;
    protected ECLPropertyAvailability parentTransactionsAvailability;
    protected String merchantTransactionReference;
    protected ECLPropertyAvailability noteAvailability;
    protected String note;
    protected ECLPropertyAvailability userIDAvailability;
    protected String userID;
    protected ECLPropertyAvailability cardSchemeAvailability;
    protected ECLPropertyAvailability localizedStateAvailability;
    protected String localizedState;
    protected String cardLastFour;
    protected ECLPropertyAvailability utcDateTimeAvailability;
    /**
     * The Date object is shared with the builder and with any copy, so mutating it through one
     * holder changes it for all.
     */
    protected Date utcDateTime;
    protected ECLCardTenderScheme cardScheme;
    protected ECLPropertyAvailability localizedCardSchemeAvailability;
    protected String cardShortDescription;
    protected ECLPropertyAvailability cardShortDescriptionAvailability;
    protected String localizedCardScheme;
    /**
     * A record may point to its parent while the parent lists it among childTransactions. Neither
     * constructor links the two sides or walks the graph; both copy the references as given.
     */
    protected ECLTransactionSearchResult parentTransaction;
    protected ECLMoney amount;
    protected ECLPropertyAvailability balanceDueAvailability;
    protected ECLMoney balanceDue;
    protected ECLPropertyAvailability amountRequestedAvailability;
    protected ECLMoney amountRequested;
    protected ECLPropertyAvailability iccApplicationIdAvailability;
    protected String shipToCompany;
    protected ECLPropertyAvailability shipToCompanyAvailability;
    protected String departureDate;
    protected ECLPropertyAvailability departureDateAvailability;
    protected String completionDate;
    protected ECLPropertyAvailability completionDateAvailability;
    protected String shipToAddressLine1;
    protected ECLPropertyAvailability shipToAddressLine1Availability;
    protected String shipToAddressLine2;
    protected ECLPropertyAvailability shipToAddressLine2Availability;
    protected String iccAppName;
    protected String iccIad;
    protected String iccApplicationId;
    protected String iccTerminalVerificationResult;
    protected String iccTransactionStatusInfo;
    protected ECLCardholderVerificationMethod iccCardholderVerificationMethodResult;
    protected ECLPropertyAvailability iccTerminalVerificationResultAvailability;
    protected ECLPropertyAvailability iccTransactionStatusInfoAvailability;
    protected ECLPropertyAvailability iccCardholderVerificationMethodResultAvailability;
    protected ECLPropertyAvailability iccAppNameAvailability;
    protected String shipToAddressLine3;
    protected ECLPropertyAvailability shipToAddressLine3Availability;
    protected String shipToFirstName;
    protected ECLPropertyAvailability shipToFirstNameAvailability;
    protected String shipToLastName;
    protected ECLPropertyAvailability shipToLastNameAvailability;
    protected String shipToCity;
    protected ECLPropertyAvailability shipToCityAvailability;
    protected String shipToCountry;
    protected ECLPropertyAvailability shipToCountryAvailability;
    protected String shipToState;
    protected ECLPropertyAvailability shipToStateAvailability;
    protected String shipToZip;
    protected ECLPropertyAvailability shipToZipAvailability;
    protected String cardholderAddress;
    protected ECLPropertyAvailability cardholderAddressAvailability;
    protected String cardholderAddressLine2;
    protected ECLPropertyAvailability cardholderAddressLine2Availability;
    protected String cardholderAddressLine3;
    protected ECLPropertyAvailability cardholderAddressLine3Availability;
    protected String cardholderCompany;
    protected ECLPropertyAvailability cardholderCompanyAvailability;
    protected String cardholderCity;
    protected ECLPropertyAvailability cardholderCityAvailability;
    protected String cardholderCountry;
    protected ECLPropertyAvailability cardholderCountryAvailability;
    protected String cardholderState;
    protected ECLPropertyAvailability cardholderStateAvailability;
    protected String cardholderZip;
    protected ECLPropertyAvailability cardholderZipAvailability;
    protected String transactionDescription;
    protected ECLPropertyAvailability transactionDescriptionAvailability;
    protected ECLMoney gratuity;
    protected ECLPropertyAvailability gratuityAvailability;
    protected ECLPropertyAvailability taxAvailability;
    /**
     * The declared type is HashMap, but the instance is a LinkedHashMap, so getTaxes and
     * getTotalTax see taxes in the order each tax type was first inserted. The initializer runs
     * before either constructor body; the copy constructor then replaces this fresh map with the
     * source's map.
     */
    protected HashMap<ECLTaxType, ECLTax> taxes = new LinkedHashMap<>();
    protected String avsResponse;
    protected ECLPropertyAvailability avsResponseAvailability;
    /**
     * calculateAmounts removes totalSurchargeAmount from amount and refundedSurchargeAmount from
     * amountRefunded when it derives amountRefundable. surchargeAmountToRefund takes no part in
     * that derivation and is only stored.
     */
    protected ECLMoney totalSurchargeAmount;
    protected ECLMoney refundedSurchargeAmount;
    protected ECLMoney surchargeAmountToRefund;
    protected ECLSignatureOption signatureOption;
    protected String octRefNumber;
    protected String transactionLaneNumber;
    /**
     * The service-fee group: calculateAmounts adds totalServiceFeeAmount to amountAuthorized when
     * serviceFeeTransactionId is present, and resetServiceFeeTransaction clears the total,
     * refunded amount, id, approval code and date together.
     */
    protected ECLMoney totalServiceFeeAmount;
    protected ECLMoney refundedServiceFeeAmount;
    protected String serviceFeeTransactionId;
    protected String serviceFeeTransactionApprovalCode;
    protected Date serviceFeeTransactionDate;
    /**
     * Both strings are only carried from builder to result and returned by their getters; no
     * method here parses or checks them.
     */
    protected String originalAuthorizationResponseData;
    protected String ps2000Data;

    /**
     * The category amounts are carried through unchanged. They take no part in calculateAmounts or
     * getCurrencyCode and have no availability fields.
     */
    protected ECLMoney overTheCounterAmount;
    protected ECLMoney prescriptionAmount;
    protected ECLMoney clinicAmount;
    protected ECLMoney dentalAmount;
    protected ECLMoney visionAmount;
    protected ECLMoney transitAmount;    

    /**
     * Builder.build() calls this after calculateAmounts, so amountRefundable and amountAuthorized
     * are already the derived values when they are copied here. Every field is assigned by
     * reference, and mutable objects such as the child list, the Bitmap and the Date values stay
     * shared with the builder. No availability field is set here, so all start null.
     */
    protected ECLTransactionSearchResult(GenericBuilder<?> builder) {
        cardEntryType = builder.cardEntryType;
        type = builder.type;
        cardHoldersLastName = builder.cardHoldersLastName;
        localizedType = builder.localizedType;
        localizedResult = builder.localizedResult;
        signature = builder.signature;
        signatureString = builder.signatureString;
        signatureFormat = builder.signatureFormat;
        invoiceNumber = builder.invoiceNumber;
        maskedCardNumber = builder.maskedCardNumber;
        terminalID = builder.terminalID;
        settled = builder.settled;
        amountRefundable = builder.amountRefundable;
        identifier = builder.identifier;
        authCode = builder.authCode;
        authorizationResult = builder.authorizationResult;
        refundable = builder.refundable;
        localizedCardEntryType = builder.localizedCardEntryType;
        cardHoldersFirstName = builder.cardHoldersFirstName;
        amountAuthorized = builder.amountAuthorized;
        state = builder.state;
        localizedSettled = builder.localizedSettled;
        amountRequested = builder.amountRequested;
        voidable = builder.voidable;
        tipAdjustable = builder.tipAdjustable;
        machineReference = builder.machineReference;
        localizedTenderType = builder.localizedTenderType;
        childTransactions = builder.childTransactions;
        tenderType = builder.tenderType;
        cardType = builder.cardType;
        cardFirstSix = builder.cardFirstSix;
        merchantTransactionReference = builder.merchantTransactionReference;
        note = builder.note;
        localizedState = builder.localizedState;
        cardLastFour = builder.cardLastFour;
        utcDateTime = builder.utcDateTime;
        cardScheme = builder.cardScheme;
        userID = builder.userID;
        localizedCardScheme = builder.localizedCardScheme;
        parentTransaction = builder.parentTransaction;
        amount = builder.amount;
        expirationDate = builder.expirationDate;
        balanceDue = builder.balanceDue;
        shipToCompany = builder.shipToCompany;
        departureDate = builder.departureDate;
        completionDate = builder.completionDate;
        shipToAddressLine1 = builder.shipToAddressLine1;
        shipToAddressLine2 = builder.shipToAddressLine2;
        shipToAddressLine3 = builder.shipToAddressLine3;
        iccAppName = builder.iccAppName;
        iccIad = builder.iccIad;
        iccApplicationId = builder.iccApplicationId;
        iccTerminalVerificationResult = builder.iccTerminalVerificationResult;
        iccTransactionStatusInfo = builder.iccTransactionStatusInfo;
        iccCardholderVerificationMethodResult = builder.iccCardholderVerificationMethodResult;
        shipToFirstName = builder.shipToFirstName;
        shipToLastName = builder.shipToLastName;
        shipToCity = builder.shipToCity;
        shipToState = builder.shipToState;
        shipToZip = builder.shipToZip;
        shipToCountry = builder.shipToCountry;
        cardholderAddress = builder.cardholderAddress;
        cardholderAddressLine2 = builder.cardholderAddressLine2;
        cardholderAddressLine3 = builder.cardholderAddressLine3;
        cardholderCompany = builder.cardholderCompany;
        cardholderCity = builder.cardholderCity;
        cardholderState = builder.cardholderState;
        cardholderZip = builder.cardholderZip;
        cardholderCountry = builder.cardholderCountry;
        transactionDescription = builder.transactionDescription;
        gratuity = builder.gratuity;
        // builder.taxes starts as an empty list, but taxes(null) can replace it, hence the null
        // check. Each tax is keyed by its own type. When two taxes share a type, the later value
        // replaces the earlier one while the key keeps its first position. For example,
        // SALE_GENERAL 1.00, another type 2.00, then SALE_GENERAL 1.50 gives SALE_GENERAL at 1.50
        // first, then the other type.
        if(builder.taxes != null){
            Iterator<ECLTax> itr = builder.taxes.iterator();
            while (itr.hasNext()){
                ECLTax tax = itr.next();
                taxes.put(tax.getType(), tax);
            }
        }
        cardShortDescription = builder.cardShortDescription;
        avsResponse = builder.avsResponse;
        totalSurchargeAmount = builder.totalSurchargeAmount;
        refundedSurchargeAmount = builder.refundedSurchargeAmount;
        amountRefunded = builder.amountRefunded;
        surchargeAmountToRefund = builder.surchargeAmountToRefund;
        signatureOption = builder.signatureOption;
        octRefNumber = builder.octRefNumber;
        transactionLaneNumber = builder.transactionLaneNumber;
        totalServiceFeeAmount = builder.totalServiceFeeAmount;
        refundedServiceFeeAmount = builder.refundedServiceFeeAmount;
        serviceFeeTransactionId = builder.serviceFeeTransactionId;
        serviceFeeTransactionApprovalCode = builder.serviceFeeTransactionApprovalCode;
        serviceFeeTransactionDate = builder.serviceFeeTransactionDate;
        originalAuthorizationResponseData = builder.originalAuthorizationResponseData;
        ps2000Data = builder.ps2000Data;
        overTheCounterAmount = builder.overTheCounterAmount;
        prescriptionAmount = builder.prescriptionAmount;
        clinicAmount = builder.clinicAmount;
        dentalAmount = builder.dentalAmount;
        visionAmount = builder.visionAmount;
        transitAmount = builder.transitAmount;
    }

    /**
     * Copies every value field of another result by reference, with no recalculation of amounts.
     * Availability fields are not copied and start null in the new object.
     */
    protected ECLTransactionSearchResult(ECLTransactionSearchResult copy) {
        cardEntryType = copy.cardEntryType;
        type = copy.type;
        cardHoldersLastName = copy.cardHoldersLastName;
        localizedType = copy.localizedType;
        localizedResult = copy.localizedResult;
        signature = copy.signature;
        signatureString = copy.signatureString;
        signatureFormat = copy.signatureFormat;
        invoiceNumber = copy.invoiceNumber;
        maskedCardNumber = copy.maskedCardNumber;
        terminalID = copy.terminalID;
        settled = copy.settled;
        amountRefundable = copy.amountRefundable;
        identifier = copy.identifier;
        authCode = copy.authCode;
        authorizationResult = copy.authorizationResult;
        refundable = copy.refundable;
        localizedCardEntryType = copy.localizedCardEntryType;
        cardHoldersFirstName = copy.cardHoldersFirstName;
        amountAuthorized = copy.amountAuthorized;
        state = copy.state;
        localizedSettled = copy.localizedSettled;
        amountRequested = copy.amountRequested;
        voidable = copy.voidable;
        tipAdjustable = copy.tipAdjustable;
        machineReference = copy.machineReference;
        localizedTenderType = copy.localizedTenderType;
        childTransactions = copy.childTransactions;
        tenderType = copy.tenderType;
        cardType = copy.cardType;
        cardFirstSix = copy.cardFirstSix;
        merchantTransactionReference = copy.merchantTransactionReference;
        note = copy.note;
        localizedState = copy.localizedState;
        cardLastFour = copy.cardLastFour;
        utcDateTime = copy.utcDateTime;
        cardScheme = copy.cardScheme;
        userID = copy.userID;
        localizedCardScheme = copy.localizedCardScheme;
        parentTransaction = copy.parentTransaction;
        amount = copy.amount;
        expirationDate = copy.expirationDate;
        balanceDue = copy.balanceDue;
        shipToCompany = copy.shipToCompany;
        departureDate = copy.departureDate;
        completionDate = copy.completionDate;
        shipToAddressLine1 = copy.shipToAddressLine1;
        shipToAddressLine2 = copy.shipToAddressLine2;
        shipToAddressLine3 = copy.shipToAddressLine3;
        iccAppName = copy.iccAppName;
        iccIad = copy.iccIad;
        iccApplicationId = copy.iccApplicationId;
        iccTerminalVerificationResult = copy.iccTerminalVerificationResult;
        iccTransactionStatusInfo = copy.iccTransactionStatusInfo;
        iccCardholderVerificationMethodResult = copy.iccCardholderVerificationMethodResult;
        shipToFirstName = copy.shipToFirstName;
        shipToLastName = copy.shipToLastName;
        shipToCity = copy.shipToCity;
        shipToState = copy.shipToState;
        shipToZip = copy.shipToZip;
        shipToCountry = copy.shipToCountry;
        cardholderAddress = copy.cardholderAddress;
        cardholderAddressLine2 = copy.cardholderAddressLine2;
        cardholderAddressLine3 = copy.cardholderAddressLine3;
        cardholderCompany = copy.cardholderCompany;
        cardholderCity = copy.cardholderCity;
        cardholderState = copy.cardholderState;
        cardholderZip = copy.cardholderZip;
        cardholderCountry = copy.cardholderCountry;
        transactionDescription = copy.transactionDescription;
        gratuity = copy.gratuity;
        // Unlike the builder path, the tax map object itself is shared. A later setTax on either
        // the copy or the source changes the taxes of both, and getTotalTax on both reflects it.
        taxes = copy.taxes;
        cardShortDescription = copy.cardShortDescription;
        avsResponse = copy.avsResponse;
        totalSurchargeAmount = copy.totalSurchargeAmount;
        refundedSurchargeAmount = copy.refundedSurchargeAmount;
        amountRefunded = copy.amountRefunded;
        surchargeAmountToRefund = copy.surchargeAmountToRefund;
        signatureOption = copy.signatureOption;
        octRefNumber = copy.octRefNumber;
        transactionLaneNumber = copy.transactionLaneNumber;
        totalServiceFeeAmount = copy.totalServiceFeeAmount;
        refundedServiceFeeAmount = copy.refundedServiceFeeAmount;
        serviceFeeTransactionId = copy.serviceFeeTransactionId;
        serviceFeeTransactionApprovalCode = copy.serviceFeeTransactionApprovalCode;
        serviceFeeTransactionDate = copy.serviceFeeTransactionDate;
        originalAuthorizationResponseData = copy.originalAuthorizationResponseData;
        ps2000Data = copy.ps2000Data;
        overTheCounterAmount = copy.overTheCounterAmount;
        prescriptionAmount = copy.prescriptionAmount;
        clinicAmount = copy.clinicAmount;
        dentalAmount = copy.dentalAmount;
        visionAmount = copy.visionAmount;
        transitAmount = copy.transitAmount;
    }

    /**
     * The ship-to and cardholder address values come only from the builder. No method in this
     * class assigns their availability fields, so those read null unless a subclass or
     * same-package code sets the protected fields directly.
     */
    public ECLPropertyAvailability getShipToCompanyAvailability() {
        return shipToCompanyAvailability;
    }

    public String getShipToCompany() {
        return shipToCompany;
    }

    public ECLPropertyAvailability getDepartureDateAvailability() {
        return departureDateAvailability;
    }

    /**
     * Departure and completion dates are kept as strings exactly as supplied; no parsing or format
     * check happens here.
     */
    public String getDepartureDate() {
        return departureDate;
    }

    public ECLPropertyAvailability getCompletionDateAvailability() {
        return completionDateAvailability;
    }

    public String getCompletionDate() {
        return completionDate;
    }

    public ECLPropertyAvailability getShipToAddressLine1Availability() {
        return shipToAddressLine1Availability;
    }

    public String getShipToAddressLine1() {
        return shipToAddressLine1;
    }

    public ECLPropertyAvailability getShipToAddressLine2Availability() {
        return shipToAddressLine2Availability;
    }

    public String getShipToAddressLine2() {
        return shipToAddressLine2;
    }

    public ECLPropertyAvailability getShipToAddressLine3Availability() {
        return shipToAddressLine3Availability;
    }

    public String getShipToAddressLine3() {
        return shipToAddressLine3;
    }

    public ECLPropertyAvailability getShipToFirstNameAvailability() {
        return shipToFirstNameAvailability;
    }

    public String getShipToFirstName() {
        return shipToFirstName;
    }

    public ECLPropertyAvailability getShipToLastNameAvailability() {
        return shipToLastNameAvailability;
    }

    public String getShipToLastName() {
        return shipToLastName;
    }

    public ECLPropertyAvailability getShipToCityAvailability() {
        return shipToCityAvailability;
    }

    public String getShipToCity() {
        return shipToCity;
    }

    public ECLPropertyAvailability getShipToCountryAvailability() {
        return shipToCountryAvailability;
    }

    public String getShipToCountry() {
        return shipToCountry;
    }

    public ECLPropertyAvailability getShipToStateAvailability() {
        return shipToStateAvailability;
    }

    public String getShipToState() {
        return shipToState;
    }

    public ECLPropertyAvailability getShipToZipAvailability() {
        return shipToZipAvailability;
    }

    public String getShipToZip() {
        return shipToZip;
    }

    /**
     * The cardholder address block follows the same pattern as the ship-to block above: a
     * builder-supplied value and an availability field that this class never assigns.
     */
    public ECLPropertyAvailability getCardholderAddressAvailability() {
        return cardholderAddressAvailability;
    }

    public String getCardholderAddress() {
        return cardholderAddress;
    }

    public ECLPropertyAvailability getCardholderAddressLine2Availability() {
        return cardholderAddressLine2Availability;
    }

    public String getCardholderAddressLine2() {
        return cardholderAddressLine2;
    }

    public ECLPropertyAvailability getCardholderAddressLine3Availability() {
        return cardholderAddressLine3Availability;
    }

    public String getCardholderAddressLine3() {
        return cardholderAddressLine3;
    }

    public ECLPropertyAvailability getCardholderCompanyAvailability() {
        return cardholderCompanyAvailability;
    }

    public String getCardholderCompany() {
        return cardholderCompany;
    }

    public ECLPropertyAvailability getCardholderCityAvailability() {
        return cardholderCityAvailability;
    }

    public String getCardholderCity() {
        return cardholderCity;
    }

    public ECLPropertyAvailability getCardholderCountryAvailability() {
        return cardholderCountryAvailability;
    }

    public String getCardholderCountry() {
        return cardholderCountry;
    }

    public ECLPropertyAvailability getCardholderStateAvailability() {
        return cardholderStateAvailability;
    }

    public String getCardholderState() {
        return cardholderState;
    }

    public ECLPropertyAvailability getCardholderZipAvailability() {
        return cardholderZipAvailability;
    }

    public String getCardholderZip() {
        return cardholderZip;
    }

    /**
     * transactionDescriptionAvailability, like the address availability fields, has a getter but
     * no setter in this class.
     */
    public ECLPropertyAvailability getTransactionDescriptionAvailability() {
        return transactionDescriptionAvailability;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public ECLPropertyAvailability getGratuityAvailability() {
        return gratuityAvailability;
    }

    public ECLMoney getGratuity() {
        return gratuity;
    }

    /**
     * Replaces gratuity without touching any amount derived at build time. getCurrencyCode can
     * fall back on the new gratuity when amountAuthorized, amount, amountRefundable,
     * amountRefunded, amountRequested and balanceDue are all null.
     */
    public void setGratuity(ECLMoney gratuityAmount) {
        gratuity = gratuityAmount;
    }

    /**
     * taxAvailability is never assigned in this class, so it reads null unless set directly
     * through the protected field.
     */
    public ECLPropertyAvailability getTaxAvailability() {
        return taxAvailability;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    public ECLMoney getSalesTax() {
        // Reads only the SALE_GENERAL entry, ignoring every other tax type. A missing entry gives
        // null rather than a zero amount; getTax and getTotalTax reach the rest.
        ECLTax saleTax = taxes.get(ECLTaxType.SALE_GENERAL);
        return saleTax != null ? saleTax.getMoney() : null;
    }

    public ECLMoney getTotalTax() {
        // Reads the live map, so taxes added or replaced through setTax after construction are
        // included. The sum runs over the values in map order. What it returns for an empty map is
        // decided by ECLMoneyUtil.getTaxesTotal.
        return ECLMoneyUtil.getTaxesTotal(taxes.values());
    }

    public Collection<ECLTax> getTaxes() {
    	// Returns a read-only live view of the tax values. Later setTax calls show up in a
    	// collection obtained earlier, and any attempt to remove through it throws
    	// UnsupportedOperationException.
    	return Collections.unmodifiableMap(taxes).values();
    }

    public void setTax(ECLTaxType taxType, ECLMoney tax) {
    	if (taxType != null) {
			// A null type is ignored without error. The money is wrapped in a new ECLTax even when
			// it is null. An existing entry of the same type is replaced and keeps its original
			// iteration position. With a shared map from the copy constructor, the change is
			// visible to both objects.
			taxes.put(taxType, new ECLTax(taxType, tax));
    	}
    }

    public ECLTax getTax(ECLTaxType taxType) {
    	if (taxType != null) {
    		// A null type returns null without touching the map, as does a type that was never
    		// stored.
    		return taxes.get(taxType);
    	}

		return null;
    }
    
    public ECLPropertyAvailability getCardShortDescriptionAvailability() {
        return cardShortDescriptionAvailability;
    }

    @SuppressWarnings("WeakerAccess")
    public void setCardShortDescriptionAvailability(ECLPropertyAvailability cardShortDescriptionAvailability) {
        // Public, like the value setter below, so code outside the package can change the card
        // short description and its availability after the result is built.
        this.cardShortDescriptionAvailability = cardShortDescriptionAvailability;
    }

    public String getCardShortDescription() {
        return cardShortDescription;
    }

    @SuppressWarnings("WeakerAccess")
    public void setCardShortDescription(String cardShortDescription) {
        this.cardShortDescription = cardShortDescription;
    }

    public String getAVSResponse() {
        return avsResponse;
    }

    /**
     * Package-private. The public getter above uses the spelling getAVSResponse, and
     * avsResponseAvailability has no accessor in this class.
     */
    void setAvsResponse(String avsResponse) {
        this.avsResponse = avsResponse;
    }

    public ECLPropertyAvailability getLocalizedTenderTypeAvailability() {
        return localizedTenderTypeAvailability;
    }

    /**
     * Setters without an access modifier, here and below, are package-private. Only code in
     * com.fenterio.commerce can change a built result through them, while the getters stay public.
     */
    void setLocalizedTenderTypeAvailability(ECLPropertyAvailability availability) {
        this.localizedTenderTypeAvailability = availability;
    }

    public ECLPropertyAvailability getCardFirstSixAvailability() {
        return cardFirstSixAvailability;
    }

    void setCardFirstSixAvailability(ECLPropertyAvailability availability) {
        this.cardFirstSixAvailability = availability;
    }

    public ECLPropertyAvailability getSettledAvailability() {
        return settledAvailability;
    }

    void setSettledAvailability(ECLPropertyAvailability availability) {
        this.settledAvailability = availability;
    }

    public ECLPropertyAvailability getAmountRefundedAvailability() {
        return amountRefundedAvailability;
    }

    void setAmountRefundedAvailability(ECLPropertyAvailability availability) {
        this.amountRefundedAvailability = availability;
    }

    public ECLPropertyAvailability getIdentifierAvailability() {
        return identifierAvailability;
    }

    void setIdentifierAvailability(ECLPropertyAvailability availability) {
        this.identifierAvailability = availability;
    }

    public ECLCardEntryType getCardEntryType() {
        return cardEntryType;
    }

    void setCardEntryType(ECLCardEntryType cardEntryType) {
        this.cardEntryType = cardEntryType;
    }

    public ECLTransactionType getType() {
        return type;
    }

    void setType(ECLTransactionType type) {
        this.type = type;
    }

    public String getCardHoldersLastName() {
        return cardHoldersLastName;
    }

    void setCardHoldersLastName(String cardHoldersLastName) {
        this.cardHoldersLastName = cardHoldersLastName;
    }

    public ECLPropertyAvailability getSignatureAvailability() {
        return signatureAvailability;
    }

    void setSignatureAvailability(ECLPropertyAvailability availability) {
        this.signatureAvailability = availability;
    }

    public ECLPropertyAvailability getInvoiceNumberAvailability() {
        return invoiceNumberAvailability;
    }

    void setInvoiceNumberAvailability(ECLPropertyAvailability availability) {
        this.invoiceNumberAvailability = availability;
    }

    public ECLPropertyAvailability getLocalizedTypeAvailability() {
        return localizedTypeAvailability;
    }

    void setLocalizedTypeAvailability(ECLPropertyAvailability availability) {
        this.localizedTypeAvailability = availability;
    }

    public String getLocalizedType() {
        return localizedType;
    }

    void setLocalizedType(String localizedType) {
        this.localizedType = localizedType;
    }

    public String getLocalizedResult() {
        return localizedResult;
    }

    void setLocalizedResult(String localizedResult) {
        this.localizedResult = localizedResult;
    }

    public Bitmap getSignature() {
        return signature;
    }

    /**
     * Replacing the Bitmap leaves signatureString and signatureFormat unchanged, so after this
     * call the forms may describe different signatures.
     */
    void setSignature(Bitmap signature) { this.signature = signature; }

    /**
     * There is no setter for the string form; only the builder or the copy constructor assigns it.
     */
    public String getSignatureString() {
        return signatureString;
    }

    public ECLPropertyAvailability getAmountAuthorizedAvailability() {
        return amountAuthorizedAvailability;
    }

    public ECLSignatureData.Format getSignatureFormat() {
        return signatureFormat;
    }

    void setSignatureFormat(ECLSignatureData.Format signatureFormat) {
        this.signatureFormat = signatureFormat;
    }

    void setAmountAuthorizedAvailability(ECLPropertyAvailability availability) {
        this.amountAuthorizedAvailability = availability;
    }

    public ECLPropertyAvailability getCardHoldersLastNameAvailability() {
        return cardHoldersLastNameAvailability;
    }

    void setCardHoldersLastNameAvailability(ECLPropertyAvailability availability) {
        this.cardHoldersLastNameAvailability = availability;
    }

    public ECLPropertyAvailability getCardSchemeAvailability() {
        return cardSchemeAvailability;
    }

    void setCardSchemeAvailability(ECLPropertyAvailability availability) {
        this.cardSchemeAvailability = availability;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public ECLPropertyAvailability getCardHoldersFirstNameAvailability() {
        return cardHoldersFirstNameAvailability;
    }

    void setCardHoldersFirstNameAvailability(ECLPropertyAvailability availability) {
        this.cardHoldersFirstNameAvailability = availability;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public ECLPropertyAvailability getUtcDateTimeAvailability() {
        return utcDateTimeAvailability;
    }

    void setUtcDateTimeAvailability(ECLPropertyAvailability availability) {
        this.utcDateTimeAvailability = availability;
    }

    /**
     * Prefers the stored masked number when it is non-empty. Otherwise it composes one from the
     * first six and last four digits, and only when both are non-empty. For example, cardFirstSix
     * "123456" and cardLastFour "7890" give "123456 - 7890". If either part is missing or empty,
     * the result is null. The result can therefore be non-null while the maskedCardNumber field
     * itself is null.
     */
    public String getMaskedCardNumber() {
        if (maskedCardNumber != null && !maskedCardNumber.isEmpty()) {
            return maskedCardNumber;
        } else if (cardFirstSix != null && !cardFirstSix.isEmpty() && cardLastFour != null && !cardLastFour.isEmpty()) {
            return String.format("%s - %s", cardFirstSix, cardLastFour);
        }

        return null;
    }

    void setMaskedCardNumber(String maskedCardNumber) {
        this.maskedCardNumber = maskedCardNumber;
    }

    public String getTerminalID() {
        return terminalID;
    }

    void setTerminalID(String terminalID) {
        this.terminalID = terminalID;
    }

    public ECLPropertyAvailability getLocalizedSettledAvailability() {
        return localizedSettledAvailability;
    }

    void setLocalizedSettledAvailability(ECLPropertyAvailability availability) {
        this.localizedSettledAvailability = availability;
    }

    public boolean isSettled() {
        return settled;
    }

    void setSettled(boolean settled) {
        this.settled = settled;
    }

    /**
     * Holds the value derived by calculateAmounts unless the builder supplied one. It is null when
     * amount was null or a subtraction there threw IllegalArgumentException. There is no setter
     * for it.
     */
    public ECLMoney getAmountRefundable() {
        return amountRefundable;
    }

    public String getIdentifier() {
        return identifier;
    }

    void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public ECLPropertyAvailability getAmountRefundableAvailability() {
        return amountRefundableAvailability;
    }

    void setAmountRefundableAvailability(ECLPropertyAvailability availability) {
        this.amountRefundableAvailability = availability;
    }

    public ECLPropertyAvailability getLocalizedResultAvailability() {
        return localizedResultAvailability;
    }

    void setLocalizedResultAvailability(ECLPropertyAvailability availability) {
        this.localizedResultAvailability = availability;
    }

    public String getAuthCode() {
        return authCode;
    }

    void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public ECLTransactionAuthorizationResult getAuthorizationResult() {
        return authorizationResult;
    }

    void setAuthorizationResult(ECLTransactionAuthorizationResult authorizationResult) {
        this.authorizationResult = authorizationResult;
    }

    public boolean isRefundable() {
        return refundable;
    }

    void setRefundable(boolean refundable) {
        this.refundable = refundable;
    }

    public String getLocalizedCardEntryType() {
        return localizedCardEntryType;
    }

    void setLocalizedCardEntryType(String localizedCardEntryType) {
        this.localizedCardEntryType = localizedCardEntryType;
    }

    public String getCardHoldersFirstName() {
        return cardHoldersFirstName;
    }

    void setCardHoldersFirstName(String cardHoldersFirstName) {
        this.cardHoldersFirstName = cardHoldersFirstName;
    }

    /**
     * May already include totalServiceFeeAmount, which calculateAmounts adds when a service-fee
     * transaction id is present. resetServiceFeeTransaction does not undo that addition.
     */
    public ECLMoney getAmountAuthorized() {
        return amountAuthorized;
    }

    void setAmountAuthorized(ECLMoney amountAuthorized) {
        this.amountAuthorized = amountAuthorized;
    }

    public ECLPropertyAvailability getMaskedCardNumberAvailability() {
        return maskedCardNumberAvailability;
    }

    void setMaskedCardNumberAvailability(ECLPropertyAvailability availability) {
        this.maskedCardNumberAvailability = availability;
    }

    public ECLTransactionState getState() {
        return state;
    }

    void setState(ECLTransactionState state) {
        this.state = state;
    }

    public ECLPropertyAvailability getNoteAvailability() {
        return noteAvailability;
    }

    void setNoteAvailability(ECLPropertyAvailability availability) {
        this.noteAvailability = availability;
    }

    public String getLocalizedSettled() {
        return localizedSettled;
    }

    void setLocalizedSettled(String localizedSettled) {
        this.localizedSettled = localizedSettled;
    }

    /**
     * calculateAmounts treats this total as containing refundedSurchargeAmount and removes that
     * part before subtracting it from the refundable amount. Changing it through the setter after
     * build does not recompute amountRefundable.
     */
    public ECLMoney getAmountRefunded() {
        return amountRefunded;
    }

    void setAmountRefunded(ECLMoney amountRefunded) {
        this.amountRefunded = amountRefunded;
    }

    public ECLPropertyAvailability getCardLastFourAvailability() {
        return cardLastFourAvailability;
    }

    void setCardLastFourAvailability(ECLPropertyAvailability availability) {
        this.cardLastFourAvailability = availability;
    }

    public ECLPropertyAvailability getAmountAvailability() {
        return amountAvailability;
    }

    void setAmountAvailability(ECLPropertyAvailability availability) {
        this.amountAvailability = availability;
    }

    public ECLPropertyAvailability getVoidableAvailability() {
        return voidableAvailability;
    }

    @SuppressWarnings("WeakerAccess")
    void setVoidableAvailability(ECLPropertyAvailability availability) {
        this.voidableAvailability = availability;
    }

    public boolean isVoidable() {
        return voidable;
    }

    void setVoidable(boolean voidable) {
        this.voidable = voidable;
    }

    public boolean isTipAdjustable() {
        return tipAdjustable;
    }

    void setTipAdjustable(boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
    }

    public String getMachineReference() {
        return machineReference;
    }

    void setMachineReference(String machineReference) {
        this.machineReference = machineReference;
    }

    public ECLPropertyAvailability getStateAvailability() {
        return stateAvailability;
    }

    void setStateAvailability(ECLPropertyAvailability availability) {
        this.stateAvailability = availability;
    }

    public ECLPropertyAvailability getMachineReferenceAvailability() {
        return machineReferenceAvailability;
    }

    void setMachineReferenceAvailability(ECLPropertyAvailability availability) {
        this.machineReferenceAvailability = availability;
    }

    public String getLocalizedTenderType() {
        return localizedTenderType;
    }

    void setLocalizedTenderType(String localizedTenderType) {
        this.localizedTenderType = localizedTenderType;
    }

    /**
     * Returns the stored list itself, not a copy; it is null when the builder never received one.
     */
    public List<ECLTransactionSearchResult> getChildTransactions() {
        return childTransactions;
    }

    void setChildTransactions(List<ECLTransactionSearchResult> childTransactions) {
        this.childTransactions = childTransactions;
    }

    public ECLCardType getCardType() {
        return cardType;
    }

    void setCardType(ECLCardType cardType) {
        this.cardType = cardType;
    }

    public ECLTenderType getTenderType() {
        return tenderType;
    }

    void setTenderType(ECLTenderType tenderType) {
        this.tenderType = tenderType;
    }

    public ECLPropertyAvailability getExpirationDateAvailability() {
        return expirationDateAvailability;
    }

    void setExpirationDateAvailability(ECLPropertyAvailability availability) {
        this.expirationDateAvailability = availability;
    }

    public String getCardFirstSix() {
        return cardFirstSix;
    }

    void setCardFirstSix(String cardFirstSix) {
        this.cardFirstSix = cardFirstSix;
    }

    public ECLPropertyAvailability getParentTransactionsAvailability() {
        return parentTransactionsAvailability;
    }

    void setParentTransactionsAvailability(ECLPropertyAvailability availability) {
        this.parentTransactionsAvailability = availability;
    }

    /**
     * merchantTransactionReference has neither a setter nor an availability field; it is set only
     * through the builder or the copy constructor.
     */
    public String getMerchantTransactionReference() {
        return merchantTransactionReference;
    }

    public String getNote() {
        return note;
    }

    void setNote(String note) {
        this.note = note;
    }

    public ECLPropertyAvailability getUserIDAvailability() {
        return userIDAvailability;
    }

    void setUserIDAvailability(ECLPropertyAvailability availability) {
        this.userIDAvailability = availability;
    }

    public ECLPropertyAvailability getLocalizedCardEntryTypeAvailability() {
        return localizedCardEntryTypeAvailability;
    }

    void setLocalizedCardEntryTypeAvailability(ECLPropertyAvailability availability) {
        this.localizedCardEntryTypeAvailability = availability;
    }

    public ECLPropertyAvailability getRefundableAvailability() {
        return refundableAvailability;
    }

    void setRefundableAvailability(ECLPropertyAvailability availability) {
        this.refundableAvailability = availability;
    }

    public String getLocalizedState() {
        return localizedState;
    }

    void setLocalizedState(String localizedState) {
        this.localizedState = localizedState;
    }

    /**
     * Together with cardFirstSix, this feeds the fallback in getMaskedCardNumber when no masked
     * number was stored.
     */
    public String getCardLastFour() {
        return cardLastFour;
    }

    public ECLPropertyAvailability getTenderTypeAvailability() {
        return tenderTypeAvailability;
    }

    void setTenderTypeAvailability(ECLPropertyAvailability availability) {
        this.tenderTypeAvailability = availability;
    }

    /**
     * cardEntryTypeAvailability has no setter in this class, unlike the value itself.
     */
    public ECLPropertyAvailability getCardEntryTypeAvailability() {
        return cardEntryTypeAvailability;
    }

    /**
     * Returns the stored Date object; a caller that mutates it changes this record and any builder
     * or copy sharing it.
     */
    public Date getUtcDateTime() {
        return utcDateTime;
    }

    public ECLPropertyAvailability getChildTransactionsAvailability() {
        return childTransactionsAvailability;
    }

    void setChildTransactionsAvailability(ECLPropertyAvailability availability) {
        this.childTransactionsAvailability = availability;
    }

    public ECLCardTenderScheme getCardScheme() {
        return cardScheme;
    }

    public ECLPropertyAvailability getLocalizedStateAvailability() {
        return localizedStateAvailability;
    }

    void setLocalizedStateAvailability(ECLPropertyAvailability availability) {
        this.localizedStateAvailability = availability;
    }

    public ECLPropertyAvailability getLocalizedCardSchemeAvailability() {
        return localizedCardSchemeAvailability;
    }

    public String getUserID() {
        return userID;
    }

    /**
     * The terminal ID, type, result and auth code availability getters here have no matching
     * setters in this class, so those fields stay null unless assigned directly through the
     * protected fields.
     */
    public ECLPropertyAvailability getTerminalIDAvailability() {
        return terminalIDAvailability;
    }

    public ECLPropertyAvailability getTypeAvailability() {
        return typeAvailability;
    }

    public String getLocalizedCardScheme() {
        return localizedCardScheme;
    }

    public ECLPropertyAvailability getResultAvailability() {
        return resultAvailability;
    }

    public ECLPropertyAvailability getAuthCodeAvailability() {
        return authCodeAvailability;
    }

    public ECLTransactionSearchResult getParentTransaction() {
        return parentTransaction;
    }

    void setParentTransaction(ECLTransactionSearchResult parentTransaction) {
        this.parentTransaction = parentTransaction;
    }

    public ECLMoney getAmount() {
        return amount;
    }

    void setAmount(ECLMoney amount) {
        this.amount = amount;
    }

    public ECLPropertyAvailability getBalanceDueAvailability() {
        return balanceDueAvailability;
    }

    public ECLMoney getBalanceDue() {
        return balanceDue;
    }

    /**
     * Public and independent of the builder. Replacing balanceDue changes getCurrencyCode only
     * when amountAuthorized, amount, amountRefundable, amountRefunded and amountRequested are all
     * null.
     */
    public void setBalanceDue(ECLMoney balanceDue) {
        this.balanceDue = balanceDue;
    }

    public ECLPropertyAvailability getAmountRequestedAvailability() {
        return amountRequestedAvailability;
    }

    public ECLMoney getAmountRequested() {
        return amountRequested;
    }

    /**
     * The ICC availability fields have getters but no setters in this class, and iccIad has no
     * availability field at all.
     */
    public ECLPropertyAvailability getIccApplicationIdAvailability() {
        return iccApplicationIdAvailability;
    }

    public String getIccApplicationId() {
        return iccApplicationId;
    }

    public String getIccIad() {
        return iccIad;
    }

    public ECLPropertyAvailability getIccTerminalVerificationResultAvailability() {
        return iccTerminalVerificationResultAvailability;
    }

    public String getIccTerminalVerificationResult() {
        return iccTerminalVerificationResult;
    }

    public ECLPropertyAvailability getIccTransactionStatusInfoAvailability() {
        return iccTransactionStatusInfoAvailability;
    }

    public String getIccTransactionStatusInfo() {
        return iccTransactionStatusInfo;
    }

    public ECLPropertyAvailability getIccAppNameAvailability() {
        return iccAppNameAvailability;
    }

    public String getIccAppName() {
        return iccAppName;
    }

    public ECLPropertyAvailability getIccCardholderVerificationMethodResultAvailability() {
        return iccCardholderVerificationMethodResultAvailability;
    }

    public ECLCardholderVerificationMethod getIccCardholderVerificationMethodResult() {
        return iccCardholderVerificationMethodResult;
    }

    public String getAttribute(String attributeName) {
        return null;
    }

    /**
     * totalSurchargeAmount and refundedSurchargeAmount were inputs to the refundable-amount
     * derivation at build time. surchargeAmountToRefund is only stored and used as a late fallback
     * in getCurrencyCode.
     */
    public ECLMoney getTotalSurchargeAmount() {
        return totalSurchargeAmount;
    }

    public ECLMoney getRefundedSurchargeAmount() {
        return refundedSurchargeAmount;
    }

    public ECLMoney getSurchargeAmountToRefund() {
        return surchargeAmountToRefund;
    }

    public ECLSignatureOption getSignatureOption() {
        return signatureOption;
    }

	public String getOctRefNumber() {
        return octRefNumber;
    }

    public String getTransactionLaneNumber() {
        return transactionLaneNumber;
    }

    /**
     * The service-fee getters return null for every field cleared by resetServiceFeeTransaction.
     */
    public ECLMoney getTotalServiceFeeAmount() {
        return totalServiceFeeAmount;
    }

    public ECLMoney getRefundedServiceFeeAmount() {
        return refundedServiceFeeAmount;
    }

    public String getServiceFeeTransactionId() {
        return serviceFeeTransactionId;
    }

    public String getServiceFeeTransactionApprovalCode() {
        return serviceFeeTransactionApprovalCode;
    }

    public Date getServiceFeeTransactionDate() { return serviceFeeTransactionDate; }

    public String getOriginalAuthorizationResponseData() { return originalAuthorizationResponseData; }

    public String getPs2000Data() { return ps2000Data; }

    /**
     * The category amounts are returned exactly as supplied to the builder; no total or check
     * across them is made here.
     */
    public ECLMoney getOverTheCounterAmount() {
        return overTheCounterAmount;
    }

    public ECLMoney getPrescriptionAmount() {
        return prescriptionAmount;
    }

    public ECLMoney getClinicAmount() {
        return clinicAmount;
    }

    public ECLMoney getDentalAmount() {
        return dentalAmount;
    }

    public ECLMoney getVisionAmount() {
        return visionAmount;
    }

    public ECLMoney getTransitAmount() {
        return transitAmount;
    }
    
    /**
     * Takes the currency of the first non-null money field, checked in the order written:
     * authorized, amount, refundable, refunded, requested, balance due, gratuity, then the
     * surcharge and service-fee amounts. For example, with amountAuthorized null and amount set,
     * amount's code is returned even if other fields carry a different code. Taxes and the
     * category amounts are never consulted. UNSET is returned when every checked field is null.
     */
    public ECLCurrencyCode getCurrencyCode() {
        ECLCurrencyCode currencyCode = ECLCurrencyCode.UNSET;

        if (amountAuthorized != null) {
            currencyCode = amountAuthorized.getCurrencyCode();
        } else if (amount != null) {
            currencyCode = amount.getCurrencyCode();
        } else if (amountRefundable != null) {
            currencyCode = amountRefundable.getCurrencyCode();
        } else if (amountRefunded != null) {
            currencyCode = amountRefunded.getCurrencyCode();
        } else if (amountRequested != null) {
            currencyCode = amountRequested.getCurrencyCode();
        } else if (balanceDue != null) {
            currencyCode = balanceDue.getCurrencyCode();        
        } else if (amountRequested != null) {
            currencyCode = amountRequested.getCurrencyCode();
        } else if (gratuity != null) {
            currencyCode = gratuity.getCurrencyCode();
        } else if (totalSurchargeAmount != null) {
            currencyCode = totalSurchargeAmount.getCurrencyCode();
        } else if (refundedSurchargeAmount != null) {
            currencyCode = refundedSurchargeAmount.getCurrencyCode();
        } else if (surchargeAmountToRefund != null) {
            currencyCode = surchargeAmountToRefund.getCurrencyCode();
        } else if (totalServiceFeeAmount != null) {
            currencyCode = totalServiceFeeAmount.getCurrencyCode();
        } else if (refundedServiceFeeAmount != null) {
            currencyCode = refundedServiceFeeAmount.getCurrencyCode();
        }

        return currencyCode;
    }

    /**
     * Clears all five service-fee fields at once, leaving amountAuthorized as it is even when
     * calculateAmounts added the fee to it. After the reset, getCurrencyCode can no longer fall
     * back on the service-fee amounts.
     */
    public void resetServiceFeeTransaction() {
        totalServiceFeeAmount = null;
        serviceFeeTransactionId = null;
        serviceFeeTransactionApprovalCode = null;
        serviceFeeTransactionDate = null;
        refundedServiceFeeAmount = null;
    }

    /**
     * The type parameter T is the concrete builder. Each setter returns T through self(), so a
     * chain of calls keeps the subclass type and can end with that subclass's build(). Builder
     * fields mirror the result's value fields; there are no availability fields here.
     */
    public abstract static class GenericBuilder<T extends GenericBuilder<T>> {
        protected ECLCardEntryType cardEntryType;
        protected ECLTransactionType type;
        protected String cardHoldersLastName;
        protected String localizedType;
        protected String localizedResult;
        protected Bitmap signature;
        protected String signatureString;
        protected ECLSignatureData.Format signatureFormat;
        protected String invoiceNumber;
        protected String maskedCardNumber;
        protected String terminalID;
        protected boolean settled;
        protected ECLMoney amountRefundable;
        protected String identifier;
        protected String authCode;
        protected ECLTransactionAuthorizationResult authorizationResult;
        protected boolean refundable;
        protected String localizedCardEntryType;
        protected String cardHoldersFirstName;
        protected ECLMoney amountAuthorized;
        protected ECLTransactionState state;
        protected String localizedSettled;
        protected ECLMoney amountRefunded;
        protected boolean voidable;
        protected boolean tipAdjustable;
        protected String machineReference;
        protected String localizedTenderType;
        protected List<ECLTransactionSearchResult> childTransactions;
        protected ECLTenderType tenderType;
        protected ECLCardType cardType;
        protected String cardFirstSix;
        protected String merchantTransactionReference;
        protected String note;
        protected String localizedState;
        protected String cardLastFour;
        protected Date utcDateTime;
        protected ECLCardTenderScheme cardScheme;
        protected String userID;
        protected String localizedCardScheme;
        protected ECLTransactionSearchResult parentTransaction;
        protected ECLMoney amount;
        protected String expirationDate;
        protected ECLMoney balanceDue;
        protected String shipToCompany;
        protected String departureDate;
        protected String completionDate;
        protected String shipToAddressLine1;
        protected String shipToAddressLine2;
        protected String iccAppName;
        protected String iccIad;
        protected String iccApplicationId;

        protected ECLMoney amountRequested;
        protected String shipToAddressLine3;
        protected String iccTerminalVerificationResult;
        protected String iccTransactionStatusInfo;
        protected ECLCardholderVerificationMethod iccCardholderVerificationMethodResult;
        protected String shipToFirstName;
        protected String shipToLastName;
        protected String shipToCity;
        protected String shipToCountry;
        protected String shipToState;
        protected String shipToZip;
        protected String cardholderAddress;
        protected String cardholderAddressLine2;
        protected String cardholderAddressLine3;
        protected String cardholderCompany;
        protected String cardholderCity;
        protected String cardholderCountry;
        protected String cardholderState;
        protected String cardholderZip;
        protected String transactionDescription;
        protected ECLMoney gratuity;
        /**
         * Starts as an empty list, so a builder that never calls taxes(...) produces an empty tax
         * map.
         */
        protected Collection<ECLTax> taxes = new ArrayList<>();
        protected String cardShortDescription;
        protected String avsResponse;
        protected ECLMoney totalSurchargeAmount;
        protected ECLMoney refundedSurchargeAmount;
        protected ECLMoney surchargeAmountToRefund;

        protected ECLMoney totalServiceFeeAmount;
        protected ECLMoney refundedServiceFeeAmount;
        protected ECLSignatureOption signatureOption;
        protected String octRefNumber;
        protected String transactionLaneNumber;
        protected String serviceFeeTransactionId;
        protected String serviceFeeTransactionApprovalCode;
        protected Date serviceFeeTransactionDate;

        protected String originalAuthorizationResponseData;
        protected String ps2000Data;
        
        protected ECLMoney overTheCounterAmount;
        protected ECLMoney prescriptionAmount;
        protected ECLMoney clinicAmount;
        protected ECLMoney dentalAmount;
        protected ECLMoney visionAmount;
        protected ECLMoney transitAmount;            
        

        /**
         * Each setter stores its argument as given, with no validation or copying, and returns
         * self() for chaining; a later call for the same field overwrites the earlier one.
         */
        @SuppressWarnings("WeakerAccess")
        public T cardEntryType(ECLCardEntryType cardEntryType) {
            this.cardEntryType = cardEntryType;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T type(ECLTransactionType type) {
            this.type = type;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T cardHoldersLastName(String cardHoldersLastName) {
            this.cardHoldersLastName = cardHoldersLastName;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T localizedType(String localizedType) {
            this.localizedType = localizedType;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T localizedResult(String localizedResult) {
            this.localizedResult = localizedResult;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T signature(Bitmap signature) {
            this.signature = signature;
            return self();
        }

        public T signatureString(String signatureString) {
            this.signatureString = signatureString;
            return self();
        }

        public T signatureFormat(ECLSignatureData.Format signatureFormat) {
            this.signatureFormat = signatureFormat;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T expirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T invoiceNumber(String invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T maskedCardNumber(String maskedCardNumber) {
            this.maskedCardNumber = maskedCardNumber;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T terminalID(String terminalID) {
            this.terminalID = terminalID;
            return self();
        }

        /**
         * Boolean builder fields default to false when their setter is never called.
         */
        @SuppressWarnings("WeakerAccess")
        public T settled(boolean settled) {
            this.settled = settled;
            return self();
        }

        /**
         * Supplying any refundable amount, even one equal to amount, makes calculateAmounts return
         * at once. No refundable amount is then derived, and no service fee is added to
         * amountAuthorized.
         */
        @SuppressWarnings("WeakerAccess")
        public T amountRefundable(ECLMoney amountRefundable) {
            this.amountRefundable = amountRefundable;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T identifier(String identifier) {
            this.identifier = identifier;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T authCode(String authCode) {
            this.authCode = authCode;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T authorizationResult(ECLTransactionAuthorizationResult authorizationResult) {
            this.authorizationResult = authorizationResult;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T refundable(boolean refundable) {
            this.refundable = refundable;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T localizedCardEntryType(String localizedCardEntryType) {
            this.localizedCardEntryType = localizedCardEntryType;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T cardHoldersFirstName(String cardHoldersFirstName) {
            this.cardHoldersFirstName = cardHoldersFirstName;
            return self();
        }

        /**
         * The value given here may be increased by totalServiceFeeAmount during build when a
         * service-fee transaction id is set and amount is non-null.
         */
        @SuppressWarnings("WeakerAccess")
        public T amountAuthorized(ECLMoney amountAuthorized) {
            this.amountAuthorized = amountAuthorized;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T state(ECLTransactionState state) {
            this.state = state;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T localizedSettled(String localizedSettled) {
            this.localizedSettled = localizedSettled;
            return self();
        }

        /**
         * Used as given for the result, and also reduced by refundedSurchargeAmount inside
         * calculateAmounts when deriving the refundable amount.
         */
        @SuppressWarnings("WeakerAccess")
        public T amountRefunded(ECLMoney amountRefunded) {
            this.amountRefunded = amountRefunded;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T voidable(boolean voidable) {
            this.voidable = voidable;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T tipAdjustable(boolean tipAdjustable) {
            this.tipAdjustable = tipAdjustable;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T machineReference(String machineReference) {
            this.machineReference = machineReference;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T localizedTenderType(String localizedTenderType) {
            this.localizedTenderType = localizedTenderType;
            return self();
        }

        /**
         * The list is kept by reference, so adding children to it after this call still shows in
         * the built result.
         */
        @SuppressWarnings("WeakerAccess")
        public T childTransactions(List<ECLTransactionSearchResult> childTransactions) {
            this.childTransactions = childTransactions;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T tenderType(ECLTenderType tenderType) {
            this.tenderType = tenderType;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T cardType(ECLCardType cardType) {
            this.cardType = cardType;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T cardFirstSix(String cardFirstSix) {
            this.cardFirstSix = cardFirstSix;
            return self();
        }

        public T merchantTransactionReference(String merchantTransactionReference) {
            this.merchantTransactionReference = merchantTransactionReference;
            return self();
        }

        public T note(String note) {
            this.note = note;
            return self();
        }

        public T localizedState(String localizedState) {
            this.localizedState = localizedState;
            return self();
        }

        public T cardLastFour(String cardLastFour) {
            this.cardLastFour = cardLastFour;
            return self();
        }

        public T utcDateTime(Date utcDateTime) {
            this.utcDateTime = utcDateTime;
            return self();
        }

        public T cardScheme(ECLCardTenderScheme cardScheme) {
            this.cardScheme = cardScheme;
            return self();
        }

        public T userID(String userID) {
            this.userID = userID;
            return self();
        }

        public T localizedCardScheme(String localizedCardScheme) {
            this.localizedCardScheme = localizedCardScheme;
            return self();
        }

        @SuppressWarnings("WeakerAccess")
        public T parentTransaction(ECLTransactionSearchResult parentTransaction) {
            this.parentTransaction = parentTransaction;
            return self();
        }

        /**
         * The starting point for the derived refundable amount. When amount is null,
         * calculateAmounts derives nothing and adds no service fee.
         */
        @SuppressWarnings("WeakerAccess")
        public T amount(ECLMoney amount) {
            this.amount = amount;
            return self();
        }

        public T balanceDue(ECLMoney balanceDue) {
            this.balanceDue = balanceDue;
            return self();
        }

        public T amountRequested(ECLMoney amountRequested) {
            this.amountRequested = amountRequested;
            return self();
        }

        public T shipToCompany(String shipToCompany) {
            this.shipToCompany = shipToCompany;
            return self();
        }

        public T departureDate(String departureDate) {
            this.departureDate = departureDate;
            return self();
        }

        public T completionDate(String completionDate) {
            this.completionDate = completionDate;
            return self();
        }

        public T shipToAddressLine1(String shipToAddressLine1) {
            this.shipToAddressLine1 = shipToAddressLine1;
            return self();
        }

        public T shipToAddressLine2(String shipToAddressLine2) {
            this.shipToAddressLine2 = shipToAddressLine2;
            return self();
        }

        public T iccAppName(String iccAppName) {
            this.iccAppName = iccAppName;
            return self();
        }

        public T iccIad(String iccIad) {
            this.iccIad = iccIad;
            return self();
        }

        public T iccApplicationId(String iccApplicationId) {
            this.iccApplicationId = iccApplicationId;
            return self();
        }

        public T iccTerminalVerificationResult(String iccTerminalVerificationResult) {
            this.iccTerminalVerificationResult = iccTerminalVerificationResult;
            return self();
        }

        public T iccTransactionStatusInfo(String iccTransactionStatusInfo) {
            this.iccTransactionStatusInfo = iccTransactionStatusInfo;
            return self();
        }

        public T iccCardholderVerificationMethodResult(ECLCardholderVerificationMethod iccCardholderVerificationMethodResult) {
            this.iccCardholderVerificationMethodResult = iccCardholderVerificationMethodResult;
            return self();
        }

        public T shipToAddressLine3(String shipToAddressLine3) {
            this.shipToAddressLine3 = shipToAddressLine3;
            return self();
        }

        public T shipToFirstName(String shipToFirstName) {
            this.shipToFirstName = shipToFirstName;
            return self();
        }

        public T shipToLastName(String shipToLastName) {
            this.shipToLastName = shipToLastName;
            return self();
        }

        public T shipToCity(String shipToCity) {
            this.shipToCity = shipToCity;
            return self();
        }

        public T shipToCountry(String shipToCountry) {
            this.shipToCountry = shipToCountry;
            return self();
        }

        public T shipToState(String shipToState) {
            this.shipToState = shipToState;
            return self();
        }

        public T shipToZip(String shipToZip) {
            this.shipToZip = shipToZip;
            return self();
        }

        public T cardholderAddress(String cardholderAddress) {
            this.cardholderAddress = cardholderAddress;
            return self();
        }

        public T cardholderAddressLine2(String cardholderAddressLine2) {
            this.cardholderAddressLine2 = cardholderAddressLine2;
            return self();
        }

        public T cardholderAddressLine3(String cardholderAddressLine3) {
            this.cardholderAddressLine3 = cardholderAddressLine3;
            return self();
        }

        public T cardholderCompany(String cardholderCompany) {
            this.cardholderCompany = cardholderCompany;
            return self();
        }

        public T cardholderCity(String cardholderCity) {
            this.cardholderCity = cardholderCity;
            return self();
        }

        public T cardholderCountry(String cardholderCountry) {
            this.cardholderCountry = cardholderCountry;
            return self();
        }

        public T cardholderState(String cardholderState) {
            this.cardholderState = cardholderState;
            return self();
        }

        public T cardholderZip(String cardholderZip) {
            this.cardholderZip = cardholderZip;
            return self();
        }

        public T transactionDescription(String transactionDescription) {
            this.transactionDescription = transactionDescription;
            return self();
        }

        public T gratuity(ECLMoney gratuity) {
            this.gratuity = gratuity;
            return self();
        }

        /**
         * Replaces the default list rather than adding to it. Null is allowed and yields an empty
         * tax map. Taxes sharing a type collapse during construction, with the last one's value
         * kept.
         */
        @SuppressWarnings("WeakerAccess")
        public T taxes(Collection<ECLTax> taxes) {
            this.taxes = taxes;
            return self();
        }

        public T cardShortDescription(String cardShortDescription) {
            this.cardShortDescription = cardShortDescription;
            return self();
        }

        public T avsResponse(String avsResponse) {
            this.avsResponse = avsResponse;
            return self();
        }

        /**
         * Subtracted from amount during build; if that subtraction throws
         * IllegalArgumentException, the derived refundable amount becomes null.
         */
        public T totalSurchargeAmount(ECLMoney totalSurchargeAmount) {
            this.totalSurchargeAmount = totalSurchargeAmount;
            return self();
        }

        public T refundedSurchargeAmount(ECLMoney refundedSurchargeAmount) {
            this.refundedSurchargeAmount = refundedSurchargeAmount;
            return self();
        }

        public T surchargeAmountToRefund(ECLMoney surchargeAmountToRefund) {
            this.surchargeAmountToRefund = surchargeAmountToRefund;
            return self();
        }

        /**
         * Added to amountAuthorized during build only when serviceFeeTransactionId is non-empty,
         * amount is non-null and no amountRefundable was supplied.
         */
        public T totalServiceFeeAmount(ECLMoney totalServiceFeeAmount) {
            this.totalServiceFeeAmount = totalServiceFeeAmount;
            return self();
        }

        public T refundedServiceFeeAmount(ECLMoney refundedServiceFeeAmount) {
            this.refundedServiceFeeAmount = refundedServiceFeeAmount;
            return self();
        }

        public T signatureOption(ECLSignatureOption signatureOption) {
        	this.signatureOption = signatureOption;
        	return self();
        }
        
        public T octRefNumber(String octRef) {
        	this.octRefNumber = octRef;
        	return self();
        }
        
        public T transactionLaneNumber(String transactionLaneNumber) {
        	this.transactionLaneNumber = transactionLaneNumber;
        	return self();
        }

        /**
         * The presence of this id, checked with ECLStringUtil.isNullOrEmpty, is what triggers
         * adding totalServiceFeeAmount to amountAuthorized in calculateAmounts.
         */
        public T serviceFeeTransactionId(String serviceFeeTransactionId) {
            this.serviceFeeTransactionId = serviceFeeTransactionId;
            return self();
        }

        public T serviceFeeTransactionApprovalCode(String serviceFeeTransactionApprovalCode) {
            this.serviceFeeTransactionApprovalCode = serviceFeeTransactionApprovalCode;
            return self();
        }

        public T serviceFeeTransactionDate(Date serviceFeeTransactionDate) {
            this.serviceFeeTransactionDate = serviceFeeTransactionDate;
            return self();
        }

        public T originalAuthorizationResponseData(String originalAuthorizationResponseData) {
            this.originalAuthorizationResponseData = originalAuthorizationResponseData;
            return self();
        }

        public T ps2000Data(String ps2000Data) {
            this.ps2000Data = ps2000Data;
            return self();
        }
        
        /**
         * The category amounts only pass through the builder; calculateAmounts does not read them.
         */
        public T overTheCounterAmount(ECLMoney overTheCounterAmount)
        {
        	this.overTheCounterAmount = overTheCounterAmount;
        	return self();
        }
        
        public T prescriptionAmount(ECLMoney prescriptionAmount)
        {
        	this.prescriptionAmount = prescriptionAmount;
        	return self();
        }
        
        public T clinicAmount(ECLMoney clinicAmount)
        {
        	this.clinicAmount = clinicAmount;
        	return self();
        }
        
        public T dentalAmount(ECLMoney dentalAmount)
        {
        	this.dentalAmount = dentalAmount;
        	return self();
        }
        
        public T visionAmount(ECLMoney visionAmount)
        {
        	this.visionAmount = visionAmount;
        	return self();
        }
        
        public T transitAmount(ECLMoney transitAmount)
        {
        	this.transitAmount = transitAmount;
        	return self();
        }        

        // Derives the refundable amount when none was given and adds any service fee to the authorized amount.
        protected void calculateAmounts() {
            // A refundable amount supplied to the builder is trusted as it is. The early return
            // also skips the service-fee addition further down.
            if (amountRefundable != null) {
                return;
            }

            // Every later step works on this builder field, so the derived value is what the
            // constructor copies. If amount is null, the outer block below is skipped.
            amountRefundable = amount;

            if (amountRefundable != null) {
                // Surcharge comes off first. A subtraction that throws IllegalArgumentException
                // leaves no refundable amount rather than failing the build.
                if (totalSurchargeAmount != null) {
                    try {
                        amountRefundable = ECLMoneyUtil.subtract(amountRefundable, totalSurchargeAmount);
                    } catch (IllegalArgumentException e) {
                        amountRefundable = null;
                    }
                }

                // Checked again because the surcharge step may have set the value to null.
                if (amountRefundable != null) {
                    // A local copy, so reassigning it to remove the refunded surcharge leaves the
                    // amountRefunded field pointing at its original value, which the constructor
                    // then copies unchanged.
                    ECLMoney amountRefundedTemp = amountRefunded;

                    if (amountRefundedTemp != null) {
                        if (refundedSurchargeAmount != null) {
                            // This subtraction sits outside any try block, so an exception from it
                            // is not caught here and propagates out of build().
                            amountRefundedTemp = ECLMoneyUtil.subtract(amountRefundedTemp, refundedSurchargeAmount);
                        }
                    }

                    // Worked example: amount 100.00 with surcharge 3.00 gives 97.00. Refunded
                    // 20.00, of which 1.00 was refunded surcharge, gives 19.00. The refundable
                    // amount is then 97.00 - 19.00 = 78.00. An IllegalArgumentException here also
                    // yields null.
                    try {
                        amountRefundable = ECLMoneyUtil.subtract(amountRefundable, amountRefundedTemp);
                    } catch (IllegalArgumentException e) {
                        amountRefundable = null;
                    }
                }

                // Runs whenever amount was non-null, even if the refundable amount ended up null.
                // The boolean second argument is passed through to ECLStringUtil.isNullOrEmpty
                // unchanged.
                if (!ECLStringUtil.isNullOrEmpty(serviceFeeTransactionId, true)) {
                    amountAuthorized = ECLMoneyUtil.add(amountAuthorized, totalServiceFeeAmount);
                }
            }
        }

        /**
         * Concrete builders return this, which lets the generic setters hand back the subclass
         * type.
         */
        public abstract T self();
        public abstract ECLTransactionSearchResult build();
    }

    /**
     * The concrete, final builder for plain results; it fixes T to itself.
     */
    public static final class Builder extends GenericBuilder<Builder> {

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ECLTransactionSearchResult build() {
            // calculateAmounts must run before the constructor, which copies the derived
            // amountRefundable and amountAuthorized. If build() is called again on the same
            // builder, calculateAmounts returns at once when the first pass left a non-null
            // amountRefundable, so the fee is not added twice in that case.
            calculateAmounts();
            return new ECLTransactionSearchResult(this);
        }
    }
}
