/*
 * Collects a mobile number as the first signup step. The entered text is trimmed and checked, and
 * any error is shown on the field. A valid number goes to the hosting activity through
 * OnFragmentInteractionListener.onNext. The host is captured when the fragment attaches and
 * dropped on detach, so submit only forwards while attached, and attaching throws if the host
 * lacks the interface.
 */
package com.quatanix.user;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;

/**
 * 注册第一步：输入手机号
 */
public class Signup1 extends Fragment implements View.OnClickListener {

    private OnFragmentInteractionListener mListener;
    private EditText phoneText;

    public Signup1() {
    }

    public static Signup1 newInstance() {
        // The arguments are an empty Bundle, and nothing reads them back.
        Signup1 fragment = new Signup1();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /** 普通手机号码：11位的以数字1开头的号码 */
    public static boolean isPhone(String phone) {
        // matches needs the whole string to fit, so "13812345678" passes while "+8613812345678" or
        // a ten-digit number fails; null gives false.
        return phone != null && phone.matches("1\\d{10}");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup1, container, false);
        phoneText = (EditText) view.findViewById(R.id.phone);
        phoneText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard's Done action or on any key event in its down phase;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.next_step).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        submit();
    }

    private void submit() {
        // Trimmed first, so a field holding only spaces counts as empty and gets the
        // required-field error rather than the format one.
        String phone = phoneText.getText().toString().trim();
        if (phone.length() == 0) {
            phoneText.setError(getString(R.string.error_field_required));
            phoneText.requestFocus();
            return;
        }
        if (!isPhone(phone)) {
            phoneText.setError(getString(R.string.error_invalid_email));
            phoneText.requestFocus();
            return;
        }
        if (mListener != null) {
            mListener.onNext(phone);
        }
    }

    private void regListenter(Activity activity) {
        // Besides capturing the listener, this sets the activity title; a host without the
        // interface makes attaching throw.
        activity.setTitle("手机号注册");
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        regListenter(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        regListenter((Activity) context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onNext(String mobileNo);
    }
}
