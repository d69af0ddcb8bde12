/*
 * Immutable level 3 transaction details (shipping, customer, order, tax and money amounts) built
 * only through Builder. When the class initialises, Builder finds its required fields once by
 * reflection, reading the RequiredField annotation on its own fields. build checks those fields in
 * name order before copying every field into the new instance. Discount, duty and freight are
 * optional and may be null.
 */
package com.fenterio.commerce.datatype;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

public final class ECLTransactionLevel3Info {
    private final String destinationCountryCode;
    private final String destinationZipCode;
    private final String customerCode;
    private final String shipFromZipCode;
    private final ECLMoney discountAmount;
    private final ECLMoney freightAmount;
    private final ECLMoney dutyAmount;
    private final String productDescription;
    private final String merchantTaxId;
    private final String purchaseOrderNumber;
    private final ECLMoney tax;

    private ECLTransactionLevel3Info(Builder theBuilder){
        this.destinationCountryCode = theBuilder.destinationCountryCode;
        this.destinationZipCode = theBuilder.destinationZipCode;
        this.customerCode = theBuilder.customerCode;
        this.shipFromZipCode = theBuilder.shipFromZipCode;
        this.discountAmount = theBuilder.discountAmount;
        this.freightAmount = theBuilder.freightAmount;
        this.dutyAmount = theBuilder.dutyAmount;
        this.productDescription = theBuilder.productDescription;
        this.merchantTaxId = theBuilder.merchantTaxId;
        this.purchaseOrderNumber = theBuilder.purchaseOrderNumber;
        this.tax = theBuilder.tax;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getDestinationCountryCode() {
        return destinationCountryCode;
    }

    public String getDestinationZipCode() {
        return destinationZipCode;
    }

    public ECLMoney getDiscountAmount() {
        return discountAmount;
    }

    public ECLMoney getDutyAmount() {
        return dutyAmount;
    }

    public ECLMoney getFreightAmount() {
        return freightAmount;
    }

    public String getShipFromZipCode() {
        return shipFromZipCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public String getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public String getMerchantTaxId() {
        return merchantTaxId;
    }

    public ECLMoney getTax() {
        return tax;
    }

    /**
     * Setters only store values; no check runs until build, so fields may be set in any order and
     * overwritten freely.
     */
    public static final class Builder {
        /**
         * Maps each annotated field to its missing-value message, sorted by field name ignoring
         * case, which fixes the order in which build reports problems.
         */
        private static final TreeMap<FieldWrapper, String> requiredFieldErrors;
        static
        {
            requiredFieldErrors = new TreeMap<>();
            // getDeclaredFields also returns this static map, but it has no RequiredField
            // annotation and is skipped like the three optional amount fields.
            Field[] fields = Builder.class.getDeclaredFields();
            for(Field f : fields)
            {
                RequiredField rf = f.getAnnotation(RequiredField.class);
                if(rf != null) requiredFieldErrors.put(new FieldWrapper(f), rf.errorMessageWhenMissing());
            }
        }

        @RequiredField(errorMessageWhenMissing = "missing customerCode")
        private String customerCode;

        @RequiredField(errorMessageWhenMissing = "missing purchase order number")
        private String purchaseOrderNumber;

        @RequiredField(errorMessageWhenMissing = "missing merchant tax id")
        private String merchantTaxId;

        @RequiredField(errorMessageWhenMissing = "missing tax")
        private ECLMoney tax;

        @RequiredField(errorMessageWhenMissing = "missing product description")
        private String productDescription;

        @RequiredField(errorMessageWhenMissing = "missing destinationCountryCode")
        private String destinationCountryCode;

        @RequiredField(errorMessageWhenMissing = "missing destinationZipCode")
        private String destinationZipCode;

        private ECLMoney discountAmount;

        private ECLMoney dutyAmount;

        private ECLMoney freightAmount;

        @RequiredField(errorMessageWhenMissing = "missing shipFromZipCode")
        private String shipFromZipCode;

        public Builder() {
        }

        public Builder customerCode(String customerCode) {
            this.customerCode = customerCode;
            return this;
        }

        public Builder purchaseOrderNumber(String purchaseOrderNumber) {
            this.purchaseOrderNumber = purchaseOrderNumber;
            return this;
        }

        public Builder merchantTaxId(String merchantTaxId) {
            this.merchantTaxId = merchantTaxId;
            return this;
        }

        public Builder tax(ECLMoney tax) {
            this.tax = tax;
            return this;
        }

        public Builder productDescription(String productDescription){
            this.productDescription = productDescription;
            return this;
        }

        public Builder destinationCountryCode(String destinationCountryCode) {
            this.destinationCountryCode = destinationCountryCode;
            return this;
        }

        public Builder destinationZipCode(String destinationZipCode) {
            this.destinationZipCode = destinationZipCode;
            return this;
        }

        public Builder discountAmount(ECLMoney discountAmount) {
            this.discountAmount = discountAmount;
            return this;
        }

        public Builder dutyAmount(ECLMoney dutyAmount) {
            this.dutyAmount = dutyAmount;
            return this;
        }

        public Builder freightAmount(ECLMoney freightAmount) {
            this.freightAmount = freightAmount;
            return this;
        }

        public Builder shipFromZipCode(String shipFromZipCode) {
            this.shipFromZipCode = shipFromZipCode;
            return this;
        }

        /**
         * Throws on the first missing field in alphabetical order: customerCode,
         * destinationCountryCode, destinationZipCode, merchantTaxId, productDescription,
         * purchaseOrderNumber, shipFromZipCode, tax. If both customerCode and tax are unset, the
         * message is "missing customerCode", and "missing tax" appears only after customerCode is
         * set.
         */
        public ECLTransactionLevel3Info build() throws IllegalStateException {
            for(Map.Entry<FieldWrapper,String> entry : requiredFieldErrors.entrySet()) {
                // Reading a field reflectively may raise IllegalAccessException, which is
                // swallowed, so that field goes unchecked and the loop continues.
                try {
                    Field field = entry.getKey().field;
                    Object savedVal = field.get(this);
                    // Any required field still null fails, whatever its type; for tax, an
                    // ECLMoney, this is the only check.
                    if (savedVal == null) {
                        throw new IllegalStateException(entry.getValue());
                    }
                    else if(savedVal instanceof String && ECLStringUtil.isNullOrEmpty((String)savedVal,true)){
                        throw new IllegalStateException(entry.getValue());
                    }
                } catch (IllegalAccessException e) {
                	//intentionally left blank
                }
            }

            // Reached only when every required field passed; the instance takes each builder value
            // as is.
            return new ECLTransactionLevel3Info(this);
    	}

        /**
         * Wraps a Field so the TreeMap can order keys by field name, ignoring case; two fields
         * whose names differ only by case would compare equal and keep only one map entry.
         */
        private static class FieldWrapper implements Comparable<FieldWrapper>{
    		final Field field;

    		FieldWrapper(Field theField){
				this.field = theField;
    		}

			@Override
			public int compareTo(FieldWrapper o){
				return field.getName().compareToIgnoreCase(o.field.getName());
			}
		}
	}
}
