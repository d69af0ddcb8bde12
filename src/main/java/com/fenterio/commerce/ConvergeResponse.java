/*
 * Holds one server response as public fields and fills them by reflection, one name/value pair per
 * call, matching each name to a field of the same name. Once filling is done, checkForErrorCode
 * reads errorCode and errorMessage and returns either an error object or null when no error was
 * reported.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.lang.reflect.Field;
import java.util.ArrayList;

//  This is the response message implementation for this sdk and corresponds to the response
//  returned by the server
//
class ConvergeResponse {



    //All the properties that corresponds to server response

    public String errorCode, errorMessage, errorName;
    public String ssl_invoice_number,ssl_card_type,ssl_account_balance,ssl_last_name,ssl_first_name,ssl_user_id,ssl_transaction_language,ssl_country,ssl_server,ssl_txn_id,ssl_exp_date,ssl_result,ssl_city,ssl_address2,ssl_amount,ssl_card_short_description,ssl_trans_status,ssl_entry_mode,ssl_company,ssl_salestax,ssl_address3,ssl_completion_Date,ssl_transaction_type,ssl_response_code,ssl_result_message,ssl_state,ssl_base_amount,ssl_txn_time,ssl_departure_Date,ssl_card_number;
    public String ssl_prescription_amount,ssl_dental_amount,ssl_otc_amount,ssl_clinic_other_amount,ssl_transit_amount,ssl_vision_amount,ssl_cvv2_response,ssl_cvm_signature_override_result,ssl_card_scheme,ssl_requested_amount,ssl_token,ssl_lane_number,ssl_eci_ind,ssl_refunded_amount,ssl_reference_number,ssl_issuer_response,ssl_avs_response,ssl_approval_code,ssl_avs_address,ssl_avs_zip,ssl_ps2000_data,ssl_account_data,ssl_shift,ssl_description;
    public String ssl_txn_main_count,ssl_txn_main_amount,ssl_txn_ecg_count,ssl_txn_ecg_amount;
    public String ssl_signature_image,ssl_update_emv_keys,ssl_token_response,ssl_add_token_response;
    public String ssl_service_fee_amount,ssl_credit_surcharge_amount,ssl_cardholder_amount,ssl_conversion_rate,ssl_cardholder_currency,ssl_cardholder_base_amount,ssl_cardholder_tip_amount;
    public String ssl_merchant_txn_id;
    public String ssl_signature_type;
    public String ssl_oct_ref_number;
    public String ssl_ship_to_address1;
    public String ssl_ship_to_address2;
    public String ssl_ship_to_address3;
    public String ssl_ship_to_city;
    public String ssl_ship_to_state;
    public String ssl_ship_to_country;
    public String ssl_ship_to_zip;
    public String ssl_ship_to_first_name;
    public String ssl_ship_to_last_name;
    public String ssl_ship_to_company;
    public String ssl_oar_data;
    public String ssl_tip_amount;
    public String ssl_credit_surcharge_refund;
    public String ssl_credit_surcharge_total_return;
    public String ssl_service_fee_total_return;
    public String ssl_service_fee_approval_code;
    public String ssl_service_fee_txn_id;
    public String ssl_service_fee_txn_time;
    public String ssl_balance_due;
    /**
     * List fields gather every value given under their name, so a repeated property appends
     * instead of overwriting; they start empty rather than null.
     */
    public ArrayList<String> ssl_promo_code = new ArrayList<String>();
    public ArrayList<String> ssl_promo_code_name = new ArrayList<String>();

    //Default accesor method to add data from parsed response
    public void setValueForProperty(String property, String value){
        Field field;
        // The search starts at the runtime class, so a subclass's own field wins over an inherited
        // one with the same name.
        Class currentClass = this.getClass();
        do {
            try {
                // getDeclaredField sees only fields declared directly in currentClass, which is
                // why the loop climbs through superclasses.
                field = currentClass.getDeclaredField(property);
                // Only a field whose declared type is exactly ArrayList takes the append path; for
                // example, setting ssl_promo_code to A and then to B leaves the list holding [A,
                // B].
                if (field.getType().equals(ArrayList.class)) {
                    @SuppressWarnings("unchecked")
                    ArrayList<String> listOfValues = (ArrayList<String>) field.get(this);
                    listOfValues.add(value);
                } else {
                    field.set(this, value);
                }
                return;
            } catch (Exception e) {
                // Any exception, whether a missing field or a failed set, moves the search up one
                // class; once past the root with no match, the value is dropped without notice.
                currentClass = currentClass.getSuperclass();
            }
        } while(currentClass != null);
    }

    //in many cases this will be set after the request is processed if this is set then an error must have occurred in processing the request
    protected ECCError checkForErrorCode() {
        ECCError error = null;
        // A null or all-whitespace errorCode means no error, so null is returned.
        if (errorCode != null) {
            String trimmedCode = errorCode.trim();
            if (trimmedCode.length() > 0) {
                try {
                    int error_code = Integer.parseInt(trimmedCode);
                    // A nonzero code such as " 42 " is mapped together with the server message,
                    // while zero, for example "0" or "00", still yields an error but of the
                    // Unknown kind.
                    if (0 != error_code) {
                        error = ConvergeResponseMapper.toCommerceError(error_code, errorMessage);
                    } else {
                        error = new ECLConvergeError(ECLConvergeError.Codes.Unknown, errorMessage);
                    }
                } catch (NumberFormatException nfe) {
                    // Non-numeric text such as "E12" is reported as a bad transaction response,
                    // and errorMessage is not carried over.
                    error = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseBad);
                }
            }
        }
        return error;
    }

}
