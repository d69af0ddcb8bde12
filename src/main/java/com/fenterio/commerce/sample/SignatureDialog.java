package com.fenterio.commerce.sample;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * The signature screen the transaction asks for: OK hands the drawing to the activity as PNG bytes,
 * Cancel cancels the signature; either way the transaction goes on.
 */
class SignatureDialog extends Dialog {
	private final MainActivity mainActivity;

	SignatureDialog(Context context, MainActivity mainActivity) {
		super(context);
		this.mainActivity = mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signature_capture_view);

		setTitle(R.string.please_provide_signature);
		setCancelable(false);

		findViewById(R.id.fragment_transaction_signature_capture_button_done).setOnClickListener(view -> {
			SignatureView signatureView = (SignatureView) findViewById(R.id.fragment_transaction_signature_capture_component_signatureview);
			dismiss();
			mainActivity.continueTransaction(Activity.RESULT_OK, signatureView.toPng());
		});

		findViewById(R.id.fragment_transaction_signature_capture_button_cancel).setOnClickListener(view -> {
			dismiss();
			mainActivity.continueTransaction(Activity.RESULT_CANCELED, null);
		});
	}
}
