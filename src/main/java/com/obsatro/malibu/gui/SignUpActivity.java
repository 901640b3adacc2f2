/*
 * Drives account creation. onCreate wires the labels, the input fields, the country and gender
 * spinners and the buttons, and each field is checked when it loses focus. Next runs
 * areValidInputFields, stores the diagnostics opt-in and opens the terms dialog. Only onAccepted
 * builds a User and sends it through MySportsWebServiceClient. RegisterUserCallback holds the
 * activity weakly and, once the request ends, either moves on to pairing or shows the
 * email-already-used dialog. The country spinner also decides whether a date of birth is asked
 * for, and the check on Next and the request both depend on that.
 */
package com.obsatro.malibu.gui;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obsatro.fitui.checkbox.TTCheckBox;
import com.obsatro.fitui.inputfield.TTInputField;
import com.obsatro.fitui.inputfield.TTInputFieldInterface;
import com.obsatro.fitui.label.TTLabel;
import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.view.PrimaryButton;
import com.obsatro.fitui.view.item.TTAboutItem;
import com.obsatro.logger.Logger;
import com.obsatro.malibu.R;
import com.obsatro.malibu.gui.dialog.AlertDialogFragment;
import com.obsatro.malibu.gui.dialog.DatePickerFragmentDialog;
import com.obsatro.malibu.gui.dialog.EmailAlreadyUsedDialogFragment;
import com.obsatro.malibu.gui.dialog.TermsAndConditionsDialogFragment;
import com.obsatro.malibu.gui.preferences.LocalWebViewActivity;
import com.obsatro.malibu.util.AssetsReaderUtil;
import com.obsatro.malibu.util.MalibuSharedPreferences;
import com.obsatro.malibu.util.MalibuTextUtil;
import com.obsatro.malibu.util.TimeUtil;
import com.obsatro.malibu.webservice.MySportsWebServiceClient;
import com.obsatro.malibu.webservice.model.BanditServiceConfigProvider;
import com.obsatro.malibu.webservice.model.ErrorDetail;
import com.obsatro.malibu.webservice.model.MySportsErrorResponse;
import com.obsatro.malibu.webservice.model.ServiceConfigProvider;
import com.obsatro.malibu.webservice.model.User;
import com.obsatro.util.StringHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the listener for both the terms dialog (onAccepted) and the email-already-used dialog
 * (onLogin), so those fragments call back into this activity.
 */
public class SignUpActivity extends BaseActivity implements
    TermsAndConditionsDialogFragment.OnTermsAndConditionsDialogFragmentListener,
    EmailAlreadyUsedDialogFragment.OnLoginListener {

  public static final String TAG = "SignUpActivity";

  /**
   * Shown just before the create-user request. The callback reads it through its weak reference
   * and dismisses it when the request ends.
   */
  ProgressDialog mPrgDialog;
  /**
   * Kept in a field for the whole request. The callback itself holds the activity only weakly, so
   * this field is the only strong link from here to it.
   */
  private RegisterUserCallback mRegisterUserCallback;
  /**
   * Minimum age in years for a chosen date of birth. It applies only when the date field is
   * visible, which happens only for the United States.
   */
  private static final int US_YEARS_LIMIT = 14;

  private TTLabel mTitle;
  private TTLabel mSignupText;

  private TTInputField mFirstName;
  private TTInputField mLastName;
  private TTInputField mEmail;
  private TTInputField mPassword;
  private TTInputField mDateOfBirth;

  private Spinner mGender;
  private Spinner mCountries;

  private TTCheckBox mNewslettter;
  private TTCheckBox mHelpUsImprove;

  private MySportsWebServiceClient mWebServiceClient;
  /**
   * Maps a country's display name in the default locale to its country code. createAndRegisterUser
   * uses it to turn the spinner's text back into the code it sends.
   */
  HashMap<String, String> mAllowedCountries = new HashMap<String, String>();

  private TTLabel mTxtHowWeUseInfo;

  private TTAboutItem mBtnAlreadyHaveAnAccount;
  private PrimaryButton mBtnNext;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The client is built once per activity with the service config from this provider. Every
    // registration request from this screen goes through it.
    ServiceConfigProvider serviceConfigProvider = new BanditServiceConfigProvider();
    mWebServiceClient = new MySportsWebServiceClient(serviceConfigProvider.getServiceConfig());

    // Signup Title
    mTitle = (TTLabel) findViewById(R.id.txt_signup_title);
    mTitle.setNewText(getResources().getString(R.string.sign_up_title));
    mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimensionPixelSize(R.dimen.text_medium));
    mTitle.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

    // Signup Text
    mSignupText = (TTLabel) findViewById(R.id.txt_signup_text);
    mSignupText.setNewText(getResources().getString(R.string.sign_up_text));
    mSignupText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimensionPixelSize(R.dimen.text_regular));
    mSignupText.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));


    //Get Text Fields
    mFirstName = (TTInputField) findViewById(R.id.txt_first_name);
    mLastName = (TTInputField) findViewById(R.id.txt_last_name);
    mDateOfBirth = (TTInputField) findViewById(R.id.txt_date_of_birth);

    // When focus leaves an empty first-name field, the field is put into warn mode and an alert is
    // shown. The last-name listener below does the same for its own field.
    mFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && TextUtils.isEmpty(mFirstName.getText())) {
          mFirstName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
          showAlert(R.string.sign_up_invalid_first_last_name_title,
              getResources().getString(R.string.sign_up_invalid_first_last_name_message));
        }
      }
    });

    mLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && TextUtils.isEmpty(mLastName.getText())) {
          mLastName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
          showAlert(R.string.sign_up_invalid_first_last_name_title,
              getResources().getString(R.string.sign_up_invalid_first_last_name_message));
        }
      }
    });


    mEmail = (TTInputField) findViewById(R.id.txt_email);

    // An empty or malformed address is cleared before the alert is shown. A cleared field then
    // fails the empty check in areValidInputFields when Next is tapped.
    mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && (TextUtils.isEmpty(mEmail.getText().toString())
            || !MalibuTextUtil.isValidEmail(mEmail.getText().toString()))) {
          mEmail.setText("");
          showAlert(R.string.sign_up_invalid_email_title,
              getResources().getString(R.string.sign_up_invalid_email_message));
        }
      }
    });

    mPassword = (TTInputField) findViewById(R.id.txt_password);
    // Rejects a password that is empty, shorter than 6 characters or refused by
    // MalibuTextUtil.isValidPassword. For example, "abc12" has length 5, so it is cleared and the
    // message is shown with 6 filled in.
    mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && (TextUtils.isEmpty(mPassword.getText().toString())
            || mPassword.length() < 6
            || !MalibuTextUtil.isValidPassword(mPassword.getText()))) {
          mPassword.setText("");
          showAlert(R.string.sign_up_invalid_password_title,
              String.format(getResources().getString(R.string.sign_up_invalid_password_message),
                  6));
        }
      }
    });

    //Get CheckBoxes
    mNewslettter = (TTCheckBox) findViewById(R.id.chk_newsletter);

    mHelpUsImprove = (TTCheckBox) findViewById(R.id.chk_help_us_improve);

    //Text how we use info
    mTxtHowWeUseInfo = (TTLabel) findViewById(R.id.txt_signup_how_we_use_info);
    mTxtHowWeUseInfo.setNewText(getResources().getString(
        R.string.sign_up_learn_how_we_use_your_info));
    mTxtHowWeUseInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
        getResources().getDimensionPixelSize(R.dimen.text_regular));
    mTxtHowWeUseInfo.setTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM));

    // Builds the label text, a comma and a space, then the tap-here phrase, so that only the
    // appended phrase can be linked to the local web page.
    String text = mTxtHowWeUseInfo.getText().toString()+", " + getResources().getString(
        R.string.sign_up_learn_how_we_use_your_info_tap_here);
    String aboutInformationPath = AssetsReaderUtil.getYourInfoAssetsFilePath(this);
    Intent localWebViewActivityIntent = new Intent(this,LocalWebViewActivity.class);
    localWebViewActivityIntent.putExtra("filePath", aboutInformationPath);
    localWebViewActivityIntent.putExtra("webViewTitle", getResources()
        .getString(R.string.about_section_your_information));
    // Skips the label text plus the two characters of ", ". With a 20-character label the value is
    // 22, which is the first index of the tap-here phrase.
    final int targetOffsetCharIndex = mTxtHowWeUseInfo.getText().length()+2;
    mTxtHowWeUseInfo.setText(StringHelper.setActivityForLinkedText(this, localWebViewActivityIntent,
        text, targetOffsetCharIndex));
    // Without LinkMovementMethod the span set just above would draw but would not react to taps.
    mTxtHowWeUseInfo.setMovementMethod(LinkMovementMethod.getInstance());

    //Already have an account button
    mBtnAlreadyHaveAnAccount = (TTAboutItem) findViewById(R.id.btn_already_have_an_account);
    mBtnAlreadyHaveAnAccount.setTitle(getResources().getString(
    R.string.sign_up_already_have_an_account));
    mBtnAlreadyHaveAnAccount.setSeparatorLineVisibility(View.GONE);
    mBtnAlreadyHaveAnAccount.setTitleTypeface(Typefaces.get(this, Typefaces.Font.GOTHAM_BOLD));

    //Set Country Spinner
    Locale[] locales = Locale.getAvailableLocales();
    // Collects code-to-name pairs from every available locale. Locales that share a country code
    // overwrite one another, which is harmless here because they carry the same country name.
    HashMap<String, String> allCountries = new HashMap<String, String>();

    for (Locale locale: locales) {
      String countryName = locale.getDisplayCountry();
      String countryCode = locale.getCountry();
      allCountries.put(countryCode, countryName);
    }

    // Only codes in the country_codes array are offered. A code with no matching locale yields no
    // name and is skipped, so it never reaches the spinner.
    String[] allowedCountryCodes = this.getResources().getStringArray(R.array.country_codes);
    ArrayList<String> countryNames = new ArrayList<String>();
    for (String countryCode: allowedCountryCodes) {
      String country = allCountries.get(countryCode);
      if (!TextUtils.isEmpty(country)) {
        mAllowedCountries.put(country, countryCode);
        countryNames.add(country);
      }
    }


    // Sorts the names alphabetically before the hint is appended, so the hint always stays last.
    Collections.sort(countryNames);
    // The last item is the "choose a country" hint. Both the adapter and the validation treat this
    // exact string as "nothing chosen".
    countryNames.add(countryNames.size(), getResources().getString(R.string.sign_up_country));

    // Hides the trailing hint from the drop-down while still letting the spinner show it as its
    // initial selection.
    ArrayAdapter<String> countryNamesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, countryNames) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The hint sits at index getCount(), one past the last visible item. When asked for that
        // position, the view shows the hint as grey hint text instead of normal text.
        if (position == getCount()) {
          ((TextView)v.findViewById(android.R.id.text1)).setText("");
          ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
          ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(
              getResources().getColor(R.color.silver));
        }

        ((TextView)v.findViewById(android.R.id.text1)).setTextColor(
            getResources().getColor(R.color.dim_gray));
        ((TextView)v.findViewById(android.R.id.text1)).setTypeface(Typefaces.get(SignUpActivity.this,
            Typefaces.Font.GOTHAM));

        return v;
      }

      // Reports one item fewer than the backing list, so the hint is never offered as a choice in
      // the drop-down. With 40 countries plus the hint, the count is 40.
      @Override
      public int getCount() {
        return super.getCount() - 1;
      }
    };

    // Specify the layout to use when the list of choices appears
    countryNamesAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);

    mCountries = (Spinner) findViewById(R.id.spinner_country);
    mCountries.setAdapter(countryNamesAdapter);
    // getCount() is the index of the hidden hint, so the spinner starts with the hint showing and
    // no country picked.
    mCountries.setSelection(countryNamesAdapter.getCount()); //Last will be the hint
    // Shows the date-of-birth field only when the chosen name matches the United States display
    // name in the default locale.
    mCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String selectedCountry
            = mCountries.getItemAtPosition(position).toString();
        if (selectedCountry.equals(Locale.US.getDisplayCountry())) {
          mDateOfBirth.setVisibility(View.VISIBLE);
        } else {
          // Clearing the field before hiding it matters. areValidInputFields then skips the age
          // check, and createAndRegisterUser sends a null birth date.
          mDateOfBirth.setText("");
          mDateOfBirth.setVisibility(View.GONE);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
      }

    });


    // Uses the same hidden-trailing-hint scheme as the country adapter. Male and female are the
    // selectable items and the third string is the hint.
    ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_spinner_item, new String[] {
        getResources().getString(R.string.sign_up_gender_male),
        getResources().getString(R.string.sign_up_gender_female),
        getResources().getString(R.string.sign_up_gender)
    }) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        if (position == getCount()) {
          ((TextView)v.findViewById(android.R.id.text1)).setText("");
          ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
          ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(
              getResources().getColor(R.color.silver));
        }

        ((TextView)v.findViewById(android.R.id.text1)).setTextColor(
            getResources().getColor(R.color.dim_gray));
        ((TextView)v.findViewById(android.R.id.text1)).setTypeface(Typefaces.get(SignUpActivity.this,
            Typefaces.Font.GOTHAM));

        return v;
      }

      @Override
      public int getCount() {
        return super.getCount() - 1;
      }
    };

    // Specify the layout to use when the list of choices appears
    genderAdapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);

    mGender = (Spinner) findViewById(R.id.spinner_gender);
    mGender.setAdapter(genderAdapter);
    // Starts on the hint, so getGender returns null and validation fails until a gender is picked.
    mGender.setSelection(genderAdapter.getCount()); //Last will be the hint


    //Already have an account click
    mBtnAlreadyHaveAnAccount.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Goes to sign-in and finishes this screen, so going back from sign-in does not return to
        // the half-filled form.
        SignUpActivity.this.startActivity(new Intent(SignUpActivity.this, SignInActivity.class));
        SignUpActivity.this.finish();
      }
    });

    mDateOfBirth.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A new picker is created on every tap. Its listener writes into mDateOfBirth only when
        // the chosen date passes the age check.
        final DatePickerFragmentDialog datePickerDialog = new DatePickerFragmentDialog();
        datePickerDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, 0, 0,
                0);
            // The chosen day is set at midnight and compared with now through
            // TimeUtil.yearsBetween. A result under US_YEARS_LIMIT leaves the field unchanged and
            // shows the under-age alert.
            if (TimeUtil.yearsBetween(new Date().getTime(), cal.getTimeInMillis()) >= US_YEARS_LIMIT) {
              // Formats with the default locale's date format. createAndRegisterUser parses with
              // the same getDateInstance format, so the text converts back to a Date.
              mDateOfBirth.setText(SimpleDateFormat.getDateInstance().format(cal.getTime()));
            } else {
              showAlert(R.string.sign_up_under_years_alert_title,
                  getResources().getString(R.string.sign_up_under_years_alert_message));
            }
          }
        });
        datePickerDialog.show(SignUpActivity.this.getFragmentManager(),"datePickerFragment");
      }
    });

    //Set Next button
    mBtnNext = (PrimaryButton) findViewById(R.id.btn_next);
    // Nothing is sent from here. This only validates, records the diagnostics choice and opens the
    // terms dialog, and registration waits for onAccepted.
    mBtnNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (areValidInputFields()) {
          // Stores the help-us-improve checkbox as a shared-preferences flag before terms are
          // shown, whatever the user later answers in that dialog.
          if (SignUpActivity.this.mHelpUsImprove.isChecked()) {
            MalibuSharedPreferences.setCrashlyticsEnabled(true);
          } else {
            MalibuSharedPreferences.setCrashlyticsEnabled(false);
          }
          showTermsAndConditionsDialog();
        }
      }
    });
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_signup;
  }

  /**
   * Shows a simple dialog with a title resource and an already-resolved message. Callers resolve
   * the text first so they can fill in format arguments such as the minimum password length.
   */
  private void showAlert(int title, String messageText) {
    AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
    alertDialogFragment.setAlertTitle(title);
    alertDialogFragment.setAlertMessage(messageText);
    alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
  }

  /**
   * Registers this activity as the login listener, so the dialog's login action ends in onLogin.
   */
  private void showEmailAlreadyUsedDialog() {
    EmailAlreadyUsedDialogFragment emailAlreadyUsedDialogFragment = new EmailAlreadyUsedDialogFragment();
    emailAlreadyUsedDialogFragment.setOnLoginListener(this);
    emailAlreadyUsedDialogFragment.show(getSupportFragmentManager(), "EmailAlreadyUsedDialogFragment");
  }

  /**
   * Builds the User from the current field values and starts the asynchronous create-user request,
   * showing a progress dialog in the meantime.
   */
  private void createAndRegisterUser() throws ParseException {
    // The country code comes from a reverse lookup of the selected display name. The birth date is
    // parsed only when the field has text, otherwise it is null. A ParseException is thrown before
    // the progress dialog or the request, so nothing is sent.
    User user = new User(mEmail.getText().toString(), mFirstName.getText().toString(),
        mLastName.getText().toString(), mAllowedCountries.get(
            mCountries.getSelectedItem().toString()),
        !TextUtils.isEmpty(mDateOfBirth.getText().toString())?
            SimpleDateFormat.getDateInstance().parse(mDateOfBirth.getText().toString())
            :
            null,
        mNewslettter.isChecked(),
        getGender(), Locale.getDefault().getCountry());

    // Logs the User as JSON through Gson at debug level. The password is passed separately to
    // createUser and is not a field of this object.
    Logger.debug(TAG, "USER " + new Gson().toJson(user));

    // Both the title and the message use the sign_in_title string.
    mPrgDialog = ProgressDialog.show(this,
        getResources().getString(R.string.sign_in_title), getResources().getString(
            R.string.sign_in_title));

    // Replacing the field drops the strong link to any earlier callback object. Each request gets
    // its own callback with its own weak reference.
    mRegisterUserCallback = new RegisterUserCallback(this);
    mWebServiceClient.createUser(user, mPassword.getText().toString(), mRegisterUserCallback);
  }

  /**
   * Opens pairing with a fade and finishes this activity, so back does not return to the sign-up
   * form.
   */
  private void startPairingActivity() {
    Intent pairingIntent = new Intent(this, PairingActivity.class);
    startActivity(pairingIntent);
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    finish();
  }

  /**
   * Shown through the platform fragment manager, unlike the alert dialogs, which use the support
   * manager. Passing this makes onAccepted the continuation.
   */
  private void showTermsAndConditionsDialog() {
    TermsAndConditionsDialogFragment termsAndConditionsDialogFragment = new TermsAndConditionsDialogFragment();
    termsAndConditionsDialogFragment.show(
        getFragmentManager().beginTransaction(), "TermsAndConditionsDialogFragment", this);
  }

  /**
   * Maps the spinner text to "M" or "F". The hint maps to null. Any text other than the hint or
   * the male string falls to "F".
   */
  private String getGender() {
    String genderItem = mGender.getSelectedItem().toString();
    if (!genderItem.equals(getResources().getString(R.string.sign_up_gender))) {
      if (genderItem.equals(getResources().getString(R.string.sign_up_gender_male))) {
        return "M";
      } else {
        return "F";
      }
    } else {
      return null;
    }
  }

  /**
   * Called by the terms dialog when the user accepts.
   */
  @Override
  public void onAccepted() {
    // Acceptance is stored before the request is sent. RegisterUserCallback.onError sets it back
    // to false if the server rejects the sign-up.
    MalibuSharedPreferences.setTermsAndConditionsChoice(true);
    try {
      createAndRegisterUser();
    } catch (ParseException e) {
      Logger.exception(e);
    }
  }

  /**
   * Checks the fields in a fixed order and stops at the first one that fails, so only one alert is
   * shown per tap. The order is email, password, first name, last name, country, date of birth
   * when visible, then gender. It checks only for emptiness and hint selection, while format and
   * length are checked in the focus listeners.
   */
  private boolean areValidInputFields() {
    boolean isValid = false;
    if (TextUtils.isEmpty(mEmail.getText())) {
      mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
      showAlert(R.string.sign_up_invalid_email_title,
          getResources().getString(R.string.sign_up_invalid_email_message));
    } else if (TextUtils.isEmpty(mPassword.getText())) {
      mPassword.setMode(TTInputFieldInterface.InputFieldMode.WARN);
      showAlert(R.string.sign_up_invalid_password_title,
          String.format(getResources().getString(R.string.sign_up_invalid_password_message), 6));
    } else if (TextUtils.isEmpty(mFirstName.getText())) {
      mFirstName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
      showAlert(R.string.sign_up_invalid_first_last_name_title,
          getResources().getString(R.string.sign_up_invalid_first_last_name_message));
    } else if (TextUtils.isEmpty(mLastName.getText())) {
      mLastName.setMode(TTInputFieldInterface.InputFieldMode.WARN);
      showAlert(R.string.sign_up_invalid_first_last_name_title,
          getResources().getString(R.string.sign_up_invalid_first_last_name_message));
    } else if (mCountries.getSelectedItem().toString().equals(getResources().getString(R.string.sign_up_country))) {
      showAlert(R.string.sign_up_invalid_country_title,
          getResources().getString(R.string.sign_up_invalid_country_message));
    } else if (mDateOfBirth.getVisibility() == View.VISIBLE
        && TextUtils.isEmpty(mDateOfBirth.getText())) {
      showAlert(R.string.sign_up_invalid_years_alert_title,
          getResources().getString(R.string.sign_up_invalid_years_alert_message));
      mDateOfBirth.setMode(TTInputFieldInterface.InputFieldMode.WARN);
    } else if (mGender.getSelectedItem().toString().equals(getResources().getString(R.string.sign_up_gender))) {
      showAlert(R.string.sign_up_invalid_gender_title,
          getResources().getString(R.string.sign_up_invalid_gender_message));
    } else {
      isValid = true;
    }

    return isValid;
  }

  /**
   * Called from the email-already-used dialog. It moves to sign-in and closes this form, the same
   * path as the already-have-an-account button.
   */
  @Override
  public void onLogin() {
    SignUpActivity.this.startActivity(new Intent(SignUpActivity.this, SignInActivity.class));
    SignUpActivity.this.finish();
  }

  /**
   * Static and holding only a weak reference, so a pending request does not keep a finished
   * activity alive. Each handler does nothing to the UI once the activity has been collected.
   */
  private static class RegisterUserCallback implements MySportsWebServiceClient.RegisterUserCallback {
    /**
     * Never null after construction. Handlers still check get(), which turns null once the
     * activity is garbage-collected.
     */
    WeakReference<SignUpActivity> mActivity;
    public RegisterUserCallback(SignUpActivity activity) {
      mActivity = new WeakReference<>(activity);
    }

    /**
     * On success, dismisses the progress dialog if it is still showing, then hands over to
     * pairing.
     */
    @Override
    public void onUserRegistered() {
      Logger.debug(TAG, "User registered");
      if (mActivity != null && mActivity.get() != null) {
        if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
          mActivity.get().mPrgDialog.dismiss();
        }
        mActivity.get().startPairingActivity();
      }
    }

    /**
     * Sets the stored terms choice back to false, picks an error code and updates the UI only
     * while the activity is alive and not finishing.
     */
    @Override
    public void onError(MySportsErrorResponse error) {
      MalibuSharedPreferences.setTermsAndConditionsChoice(false);
      ErrorDetail.ErrorCode errorCode;
      // A null response or an empty details list is treated as ERROR_UNKNOWN. Only the first
      // detail's code is used when several are present.
      if (error == null || error.getDetails() == null || error.getDetails().isEmpty()) {
        Logger.warning(TAG, "ErrorCode not received");
        errorCode = ErrorDetail.ErrorCode.ERROR_UNKNOWN;

      } else {
        errorCode = error.getDetails().get(0).getErrorCode();
        Logger.debug(TAG, "Error registering user: " + errorCode.name());
      }
      // Besides the weak-reference check, the activity must not be destroyed or finishing before
      // any dialog is dismissed or shown.
      if (mActivity != null && mActivity.get() != null && !mActivity.get().isDestroyed() && !mActivity.get().isFinishing()) {
        if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
          mActivity.get().mPrgDialog.dismiss();
        }
        // Only the email-exists code gets a reaction, which is the warn state and the login
        // prompt. For every other code the progress dialog just closes and the form stays as
        // filled.
        if (errorCode == ErrorDetail.ErrorCode.ERROR_EMAIL_EXISTS) {
          mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              mActivity.get().mEmail.setMode(TTInputFieldInterface.InputFieldMode.WARN);
              mActivity.get().showEmailAlreadyUsedDialog();
            }
          });
        }
      }
    }

    /**
     * Called when no server answer arrives. As the log says, it still dismisses the dialog and
     * goes on to pairing, just like success.
     */
    @Override
    public void onFailure() {
      Logger.debug(TAG, "Failure, possible no network. Proceed to pairing...");
      if (mActivity != null && mActivity.get() != null) {
        if (mActivity.get().mPrgDialog != null && mActivity.get().mPrgDialog.isShowing()) {
          mActivity.get().mPrgDialog.dismiss();
        }
        mActivity.get().startPairingActivity();
      }
    }
  }
}
