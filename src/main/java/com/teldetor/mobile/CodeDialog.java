/*
 * Modal dialog where the user picks one of three options: enter a patient code, no patient code,
 * or new patient. The confirmed choice is kept in static fields that every instance shares. Radio
 * changes only touch the pending selection sLastCodeCheckboxTemp. OK validates and upper-cases a
 * typed code, then commits both the selection and the code. Cancel copies the committed selection
 * back into the pending one. reset clears everything for the next opening.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Locale;

class CodeDialog extends AppCompatDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Selection values stored in sLastCodeCheckbox and sLastCodeCheckboxTemp; only PATIENT_CODE
     * shows the code field.
     */
    static int NO_PATIENT_CODE = 1;
    static int PATIENT_CODE = 0;
    static int NEW_PATIENT_CODE = 2;

    /**
     * Last confirmed code, upper-cased. It is set only when OK is pressed with PATIENT_CODE
     * selected, and becomes null after any other confirmed choice or a reset.
     */
    static String sLastCode = null;
    /**
     * Selection committed by the last OK; being static, it carries over to every later dialog
     * instance.
     */
    static int sLastCodeCheckbox = PATIENT_CODE;
    // Selection shown in the dialog; only copied to sLastCodeCheckbox on OK
    static int sLastCodeCheckboxTemp = PATIENT_CODE;

    private EditText mCodeEdit;

    CodeDialog(@NonNull Context context) {
        super(context);
        final Window window = getWindow();
        if (window != null) {
            // requestFeature must run before setContentView or Android throws; the later setLayout
            // call stretches the dialog to full screen width.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.dialog_code);
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        mCodeEdit = (EditText) findViewById(R.id.code);

        RadioButton radio = (RadioButton) findViewById(R.id.patient_code);
        if (radio != null) {
            radio.setOnCheckedChangeListener(this);
        }

        radio = (RadioButton) findViewById(R.id.no_patient_code);
        if (radio != null) {
            radio.setOnCheckedChangeListener(this);
        }

        radio = (RadioButton) findViewById(R.id.new_patient_code);
        if (radio != null) {
            radio.setOnCheckedChangeListener(this);
        }

        // A selection left without OK (back key, outside tap) is not shown again.
        sLastCodeCheckboxTemp = sLastCodeCheckbox;
        updateRadioButtons();

        final Button ok = (Button) findViewById(R.id.ok);
        if (ok != null) {
            ok.setOnClickListener(this);
        }

        final Button cancel = (Button) findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
    }

    /**
     * Copies the static state into the views. It shows the code field only for PATIENT_CODE,
     * refills the field with the last confirmed code (dropping anything typed but not confirmed),
     * and checks the matching radio. Each setChecked call fires onCheckedChanged, which writes the
     * same value back into sLastCodeCheckboxTemp.
     */
    void updateRadioButtons() {
        mCodeEdit.setVisibility(sLastCodeCheckboxTemp == PATIENT_CODE ? View.VISIBLE : View.GONE);

        mCodeEdit.setText(sLastCode == null ? "" : sLastCode);
        RadioButton radio = (RadioButton) findViewById(R.id.patient_code);
        if (radio != null) {
            radio.setChecked(sLastCodeCheckboxTemp == PATIENT_CODE);
        }

        radio = (RadioButton) findViewById(R.id.no_patient_code);
        if (radio != null) {
            radio.setChecked(sLastCodeCheckboxTemp == NO_PATIENT_CODE);
        }

        radio = (RadioButton) findViewById(R.id.new_patient_code);
        if (radio != null) {
            radio.setChecked(sLastCodeCheckboxTemp == NEW_PATIENT_CODE);
        }
    }

    /**
     * Clears the committed selection, the pending selection and the code, so the next dialog opens
     * on PATIENT_CODE with an empty field.
     */
    static void reset() {
        sLastCodeCheckboxTemp = sLastCodeCheckbox = PATIENT_CODE;
        sLastCode = null;
    }



    @Override
    public void onClick(View v) {
        final TextInputLayout codeLayout = (TextInputLayout) findViewById(R.id.code_layout);

        // Any click other than OK is handled as Cancel.
        if (v.getId() == R.id.ok) {
            if (sLastCodeCheckboxTemp == PATIENT_CODE) {
                // Upper-casing with Locale.US turns input such as "ab12" into "AB12" whatever the
                // device locale, before Utils.isCodeValid checks it.
                String code = mCodeEdit.getText().toString().toUpperCase(Locale.US);
                if (codeLayout != null) {
                    if (!Utils.isCodeValid(code)) {
                        codeLayout.setErrorEnabled(true);
                        codeLayout.setError(getContext().getString(R.string.code_invalid));
                        // An invalid code keeps the dialog open with the error shown, and nothing
                        // is committed.
                        return;
                    }
                    codeLayout.setErrorEnabled(false);
                }
                sLastCode = code;
            } else {
                sLastCode = null;
            }

            // The commit happens only after validation has passed, so a failed OK leaves
            // sLastCodeCheckbox unchanged.
            sLastCodeCheckbox = sLastCodeCheckboxTemp;
            dismiss();

        } else {
            // Rolls the pending selection back and redraws, so the views match the committed state
            // again.
            sLastCodeCheckboxTemp = sLastCodeCheckbox;
            if (codeLayout != null) {
                codeLayout.setErrorEnabled(false);
            }
            updateRadioButtons();
            cancel();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.new_patient_code:
                // Only the checked event acts; the unchecked event from the previously selected
                // radio falls through doing nothing.
                if (isChecked) {
                    mCodeEdit.setVisibility(View.GONE);
                    sLastCodeCheckboxTemp = NEW_PATIENT_CODE;
                }
                break;

            case R.id.no_patient_code:
                if (isChecked) {
                    mCodeEdit.setVisibility(View.GONE);
                    sLastCodeCheckboxTemp = NO_PATIENT_CODE;
                }
                break;

            case R.id.patient_code:
                if (isChecked) {
                    mCodeEdit.setVisibility(View.VISIBLE);
                    sLastCodeCheckboxTemp = PATIENT_CODE;
                }
                break;
        }
    }
}
