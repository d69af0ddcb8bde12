/*
 * Immutable transaction line item holding descriptive codes, unit price, quantity, total cost,
 * discount, tax amount and tax rate, made only through Builder. Builder collects its
 * RequiredField-annotated fields by reflection once at class load. build refuses to create an item
 * while any of those fields is null. Equality and hashing use all ten fields.
 */
package com.fenterio.commerce.datatype;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ECLTransactionLineItem {
    private final String description;
	private final String productCode;
	private final String commodityCode;
	private final String unitOfMeasure;
    private final ECLMoney pricePerUnit;
    private final BigDecimal quantity;
	private final ECLMoney totalCost;
    private final ECLMoney discountAmount;
	private final ECLMoney taxAmount;
	private final BigDecimal taxRate;

    /**
     * Copies the builder fields one for one and keeps no reference to the builder, so later setter
     * calls on it do not change this item.
     */
    private ECLTransactionLineItem(Builder theBuilder){
        this.description = theBuilder.description;
        this.productCode = theBuilder.productCode;
        this.commodityCode = theBuilder.commodityCode;
		this.unitOfMeasure = theBuilder.unitOfMeasure;
        this.pricePerUnit = theBuilder.pricePerUnit;
        this.quantity = theBuilder.quantity;
		this.totalCost = theBuilder.totalCost;
        this.discountAmount = theBuilder.discountAmount;
        this.taxAmount = theBuilder.taxAmount;
		this.taxRate = theBuilder.taxRate;
    }

    public String getDescription() {
        return this.description;
    }

	public ECLMoney getPricePerUnit() {
		return pricePerUnit;
	}

	public BigDecimal getQuantity(){
		return quantity;
	}

    public String getProductCode() {
        return productCode;
    }

    public String getCommodityCode() {
        return commodityCode;
    }

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

	public ECLMoney getTotalCost() {
		return totalCost;
	}

	public ECLMoney getDiscountAmount() {
		return discountAmount;
	}

	public ECLMoney getTaxAmount() {
		return taxAmount;
	}

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * Two items are equal only when every field matches by Objects.equals; BigDecimal quantity and
     * taxRate compare with their scale, so 1.0 and 1.00 differ.
     */
    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        ECLTransactionLineItem that = (ECLTransactionLineItem)o;
        if(!Objects.equals(quantity, that.quantity)) return false;
        if(!Objects.equals(description, that.description)) return false;
        if(!Objects.equals(pricePerUnit, that.pricePerUnit)) return false;
        if(!Objects.equals(productCode, that.productCode)) return false;
        if(!Objects.equals(commodityCode, that.commodityCode)) return false;
        if(!Objects.equals(unitOfMeasure, that.unitOfMeasure)) return false;
        if(!Objects.equals(totalCost,that.totalCost)) return false;
        if(!Objects.equals(discountAmount, that.discountAmount)) return false;
        if(!Objects.equals(taxAmount, that.taxAmount)) return false;
        return Objects.equals(taxRate, that.taxRate);
    }

    @Override
    public int hashCode(){
        // Folds each field's hash into a running total multiplied by 31, counting null as 0, over
        // the same fields equals compares, so equal items hash alike.
        int result = description == null ? 0 : description.hashCode();
        result = 31 * result + (pricePerUnit != null ? (int)pricePerUnit.hashCode() :(int)0);
        result = 31 * result + (quantity != null ? (int)quantity.hashCode() :(int)0);
        result = 31 * result + (productCode != null ? (int)productCode.hashCode() :(int)0);
        result = 31 * result + (commodityCode != null ? (int)commodityCode.hashCode() :(int)0);
        result = 31 * result + (unitOfMeasure != null ? (int)unitOfMeasure.hashCode() :(int)0);
        result = 31 * result + (totalCost != null ? (int)totalCost.hashCode() : (int)0);
        result = 31 * result + (discountAmount != null ? (int)discountAmount.hashCode() : (int)0);
        result = 31 * result + (taxAmount != null ? (int)taxAmount.hashCode() : (int)0);
        result = 31 * result + (taxRate != null ? (int)taxRate.hashCode() : (int)0);
        return result;
    }

    public static final class Builder {
		/**
		 * Ends up holding only commodityCode and unitOfMeasure with their messages; the other
		 * Builder fields carry no annotation and may stay null.
		 */
		private static HashMap<Field,String> requiredFields;
		static
		{
			requiredFields = new HashMap<>();

			Field[] fields = Builder.class.getDeclaredFields();
			for(Field f : fields)
			{
				RequiredField rf = f.getAnnotation(RequiredField.class);
				if(rf != null) requiredFields.put(f,rf.errorMessageWhenMissing());
			}
		}

        private String description;
        private String productCode;

        @RequiredField(errorMessageWhenMissing = "missing commodityCode")
        private String commodityCode;

        @RequiredField(errorMessageWhenMissing = "missing unitOfMeasure")
        private String unitOfMeasure;

        private ECLMoney pricePerUnit;
        /**
         * A BigDecimal, so fractional quantities such as 2.5 units can be given.
         */
        private BigDecimal quantity;
		private ECLMoney totalCost;
        private ECLMoney discountAmount;
        private ECLMoney taxAmount;
		private BigDecimal taxRate;

        public Builder() {
        }

        /**
         * Each setter stores its argument, null included, and returns this for chaining; nothing
         * is validated until build.
         */
        public Builder description(String description){
            this.description = description;
            return this;
        }

		public Builder productCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

		public Builder commodityCode(String commodityCode) {
            this.commodityCode = commodityCode;
            return this;
        }

		public Builder unitOfMeasure(String unitOfMeasure) {
            this.unitOfMeasure = unitOfMeasure;
            return this;
        }

		public Builder pricePerUnit(ECLMoney pricePerUnit) {
            this.pricePerUnit = pricePerUnit;
            return this;
        }

		public Builder quantity(BigDecimal quantity) {
            this.quantity = quantity;
            return this;
        }

		public Builder totalCost(ECLMoney totalCost) {
            this.totalCost = totalCost;
            return this;
        }

		public Builder discountAmount(ECLMoney discountAmount) {
            this.discountAmount = discountAmount;
            return this;
        }

		public Builder taxAmount(ECLMoney taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

		public Builder taxRate(BigDecimal taxRate){
			this.taxRate = taxRate;
			return this;
		}

		/**
		 * Only a null required field fails, so an empty commodityCode or unitOfMeasure passes.
		 * When both are missing, HashMap iteration order decides which message is thrown, so
		 * callers should not depend on which one they get.
		 */
		public ECLTransactionLineItem build() throws IllegalStateException {
			for(Map.Entry<Field,String> entry : requiredFields.entrySet())
			{
				// An IllegalAccessException while reading a field is swallowed, leaving that field
				// unchecked.
				try {
					Field field = entry.getKey();
					if(field.get(this) == null)
					{
						throw new IllegalStateException(entry.getValue());
					}
				} catch (IllegalAccessException e) {

				}
			}

		    // Values are copied as given, and build relates no field to another; for example,
		    // totalCost is not derived from pricePerUnit and quantity.
		    return new ECLTransactionLineItem(this);
    	}
	}
}
