/*
 * Runs the phone-number signup screen: the user picks a country from a spinner filled from a raw
 * resource, types a number, confirms it in a dialog, and a background task starts SMS
 * registration. On success the verification screen opens, and its result, or the user-info
 * screen's result, leads to the home screen or back to the keyboard. While the screen is created,
 * a WebView loads a server-supplied fingerprint URL and releases a one-shot latch when the page
 * finishes or fails. The SMS task waits up to three seconds on that latch before registering.
 * Debuggable builds add a long-press override menu and an instant-verify shortcut.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.contacts.ContactsExportNotificationActivity;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationStatus;
import co.prisator.hbmx.mp.VerifyRegistrationResponse;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

public class SignupActivity
  extends BaseActionBarActivity
{
  static final org.slf4j.Logger Log = LoggerFactory.getLogger(SignupActivity.class);
  /**
   * Holds the parsed country list behind the spinner; onCreate and handleGoButtonClicked both read
   * the selected Country from it by spinner position.
   */
  private CountryArrayAdapter _adapter;
  /**
   * Stays null until onCreate assigns it, which is why onTouchEvent checks it before delegating.
   */
  private GestureDetector _gestureDetector;
  /**
   * The device's own normalized line number, or null when PhoneUtils cannot supply one. An exact
   * match with the submitted normalized number sets autoVerify.
   */
  private String _lineNumber;
  EditText _phoneEditText;
  /**
   * Count of one, so the first countDown from onPageFinished or onReceivedError opens it and later
   * calls do nothing. It is never reset, so a second send in the same activity does not wait.
   */
  final CountDownLatch _fingerprintLatch = new CountDownLatch(1);
  
  /**
   * The URL is fetched off the main thread through Task, and completeOnMain then touches the
   * WebView on the UI thread. Nothing here blocks; callers learn of completion only through
   * _fingerprintLatch.
   */
  private void fingerprint()
  {
    new Task<String>()
    {
      public String access()
      {
        return ApplicationIntf.getRestApi().browserFingerprintURL();
      }
    }.submit().completeOnMain(new TaskResult<String>()
    {
      public void onResult(String url)
      {
        SignupActivity.Log.trace("Fingerprint URL: " + url);
        final WebView webView = (WebView)SignupActivity.this.findViewById(R.id.signup_activity_webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptInterface(), "HtmlViewer");
        webView.setWebViewClient(new WebViewClient()
        {
          public void onPageFinished(WebView view, String finishedUrl)
          {
            super.onPageFinished(view, finishedUrl);
            // Counted down before the script injection, so a waiting send proceeds as soon as the
            // page itself has loaded.
            SignupActivity.this._fingerprintLatch.countDown();
            SignupActivity.Log.trace("Finished loading fingerprint URL: " + finishedUrl);
            webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
          }
          
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
          {
            super.onReceivedError(view, request, error);
            // A load error also opens the latch, so a failed page costs the send task no more than
            // the error's arrival time rather than the full three seconds.
            SignupActivity.this._fingerprintLatch.countDown();
            SignupActivity.Log.trace("Error loading fingerprint URL: " + request + " " + error);
          }
        });
        webView.loadUrl(url);
      }
    });
  }
  
  /**
   * Removes the country's dialing prefix only when the text starts with it, leaving any separator.
   * For example, "+44 20 7946 0018" with prefix "+44" becomes " 20 7946 0018", keeping the leading
   * space. Text without the prefix comes back unchanged.
   */
  private String stripCountryCodePrefix(String number, Country country)
  {
    String str = number;
    if (number.startsWith(country.getPrefix())) {
      str = number.substring(country.getPrefix().length());
    }
    return str;
  }
  
  /**
   * Prepends the prefix and a space unless the text already starts with it. For example, "7946
   * 0018" with "+44" becomes "+44 7946 0018", while "+44 7946 0018" is returned as is.
   */
  private String addCountryCodePrefix(String number, Country country)
  {
    String str = number;
    if (!number.startsWith(country.getPrefix())) {
      str = country.getPrefix() + " " + number;
    }
    return str;
  }
  
  /**
   * Shortcut reached only from the debug confirm dialog. It runs the inherited registration step
   * directly, without waiting on the fingerprint latch, and then asks the user manager to
   * auto-verify. An existing user record goes to home, no record goes to user info, and any
   * failure falls back to the normal SMS flow with the same arguments.
   */
  final void devAutoLogin(final String countryCode, final String phone, final String normalizedNumber)
  {
    CommonApplication.getEnvironment().isDebuggable();
    new SignupVerificationSendTask(this, phone, countryCode, RegistrationSendType.SMS)
    {
      // Written on the background thread only after a successful auto-verify, and read in
      // onPostExecute after doInBackground has returned.
      boolean _existingUser;
      
      protected Void doInBackground(Void... params)
      {
        super.doInBackground();
        if (_status == StartRegistrationStatus.NO_ERROR)
        {
          VerifyRegistrationResponse response = MPHbmx.getUserManager().autoVerify();
          if (response.getStatus() == VerifyRegistrationStatus.NO_ERROR) {
            _existingUser = response.getUserRecord() != null;
          } else {
            // Turning a failed verify into UNKNOWN_ERROR is what routes onPostExecute to the
            // sendVerificationSms fallback.
            _status = StartRegistrationStatus.UNKNOWN_ERROR;
          }
        }
        return null;
      }
      
      protected void onPostExecute(Void result)
      {
        // Once the activity is destroyed, neither the superclass handling nor any navigation runs.
        if (SignupActivity.this.isActivityDestroyed()) {
          return;
        }
        super.onPostExecute(result);
        if (_status == StartRegistrationStatus.NO_ERROR)
        {
          if (_existingUser) {
            SignupActivity.this.launchHomeActivity();
          } else {
            SignupActivity.this.launchUserInfoActivity(normalizedNumber, countryCode);
          }
        }
        else {
          SignupActivity.this.sendVerificationSms(countryCode, phone, normalizedNumber);
        }
      }
    }.execute();
  }
  
  /**
   * Computes autoVerify on the calling thread, then starts a task that waits for the fingerprint
   * before running the inherited registration. The phoneSubmit analytics event is recorded right
   * after execute is called, before the task finishes and whatever its outcome.
   */
  final void sendVerificationSms(final String countryCode, String phone, final String normalizedNumber)
  {
    final boolean autoVerify = (_lineNumber != null) && normalizedNumber.equals(_lineNumber);
    new SignupVerificationSendTask(this, phone, countryCode, RegistrationSendType.SMS)
    {
      protected Void doInBackground(Void... params)
      {
        SignupActivity.Log.info("Waiting for fingerprintLatch");
        MPCommonAnalytics.getInstance().fingerprintWaitStart();
        long start = System.currentTimeMillis();
        try
        {
          // The boolean from await is ignored, so a timeout and a release are treated alike. A
          // page finishing after 1.2 s gives a delay of about 1200 ms, and a page that never
          // reports gives about 3000 ms.
          SignupActivity.this._fingerprintLatch.await(3000L, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
          // An interrupt is only logged, and registration still proceeds as after a timeout.
          SignupActivity.Log.debug("Interrupted during _fingerprintLatch.await()");
        }
        long delay = System.currentTimeMillis() - start;
        MPCommonAnalytics.getInstance().fingerprintWaitDone(delay);
        SignupActivity.Log.info("passed fingerprintLatch, delay: " + delay);
        return super.doInBackground();
      }
      
      protected void onPostExecute(Void result)
      {
        if (SignupActivity.this.isActivityDestroyed()) {
          return;
        }
        super.onPostExecute(result);
        // _verificationPrefix comes from the inherited task state and is passed on to the
        // verification screen. Any non-success status opens nothing here.
        if (_status == StartRegistrationStatus.NO_ERROR) {
          SignupActivity.this.launchVerificationActivity(normalizedNumber, countryCode, autoVerify, _verificationPrefix);
        }
      }
    }.execute();
    MPCommonAnalytics.getInstance().phoneSubmit(countryCode, phone, normalizedNumber);
  }
  
  protected void launchHomeActivity()
  {
    startActivity(new Intent(this, ContactsExportNotificationActivity.class));
    // Finishing removes the signup screen, so Back from the next screen does not return to it.
    finish();
  }
  
  protected void launchUserInfoActivity(String phone, String countryCode)
  {
    Intent intent = new Intent(this, SignupUserInfoActivity.class);
    intent.putExtra("PHONE", phone);
    intent.putExtra("COUNTRY_CODE", countryCode);
    // Request code 2; onActivityResult handles it only by its resultCode.
    startActivityForResult(intent, 2);
  }
  
  protected void launchVerificationActivity(String phone, String countryCode, boolean autoVerify, String verificationPrefix)
  {
    Intent intent = new Intent(this, SignupVerifyActivity.class);
    intent.putExtra("PHONE", phone);
    intent.putExtra("COUNTRY_CODE", countryCode);
    intent.putExtra("AUTO_VERIFY", autoVerify);
    intent.putExtra("VERIFICATION_PREFIX", verificationPrefix);
    // Request code 0; RESULT_OK from this screen leads to home through onActivityResult.
    startActivityForResult(intent, 0);
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.trace("onCreate signup");
    ActivityUtils.setActionBarVisible(this, false);
    setContentView(R.layout.signup_activity);
    // The export text is shown (visibility 0 is VISIBLE) only when a stored "AVK_USER_ID"
    // preference exists.
    if (Preferences.getInstance().getString("AVK_USER_ID") != null)
    {
      TextView exportTextView = (TextView)findViewById(R.id.signup_activity_export_videos_text_view);
      exportTextView.setText(Html.fromHtml(getString(R.string.signup_export_videos)));
      exportTextView.setVisibility(0);
    }
    _phoneEditText = (EditText)findViewById(R.id.signup_activity_phone_edit_text);
    _adapter = new CountryArrayAdapter(this);
    _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner spinner = (Spinner)findViewById(R.id.signup_activity_country_spinner);
    spinner.setAdapter(_adapter);
    Locale locale = Locale.getDefault();
    String country = locale.getCountry();
    // Falls back to index 0, the first country in the resource, when the locale's country code is
    // not in the list.
    int countryCodeIndex = _adapter.getCountryCodeIndex(country);
    spinner.setSelection(countryCodeIndex);
    _lineNumber = PhoneUtils.getNormalizedLineNumber(this);
    if (_lineNumber != null)
    {
      String formattedNumber = PhoneUtils.getFormattedNumber(_lineNumber);
      if (formattedNumber != null)
      {
        // The prefix is stripped using the locale-selected country. If the line number belongs to
        // another country, its prefix stays in the field. The cursor is then placed at the end of
        // the text.
        formattedNumber = stripCountryCodePrefix(formattedNumber, _adapter.getItem(countryCodeIndex));
        _phoneEditText.setText(formattedNumber);
        _phoneEditText.setSelection(formattedNumber.length());
      }
      else
      {
        Log.trace("Failed to format line number: " + _lineNumber);
      }
    }
    TextView privacyTextView = (TextView)findViewById(R.id.signup_activity_privacy_text_view);
    String policy = getString(R.string.signup_privacy_policy);
    String terms = getString(R.string.signup_privacy_terms);
    // Both link words are inserted into one format string, and each clickifyTextView call then
    // makes its own substring tappable.
    privacyTextView.setText(getString(R.string.signup_privacy_txt, new Object[] { terms, policy }));
    StringUtils.clickifyTextView(privacyTextView, new ClickableSpan()
    {
      public void onClick(View view)
      {
        SignupActivity.Log.debug("Policy clicked!");
        SignupActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example/privacy.html")));
        MPCommonAnalytics.getInstance().viewPrivacyPolicy();
      }
    }, policy);
    StringUtils.clickifyTextView(privacyTextView, new ClickableSpan()
    {
      public void onClick(View view)
      {
        SignupActivity.Log.debug("Terms clicked!");
        SignupActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.app.example/terms.html")));
        MPCommonAnalytics.getInstance().viewTermsOfService();
      }
    }, terms);
    _gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
    {
      // Returning true on down lets the detector keep receiving the gesture, without which
      // onLongPress would not fire.
      public boolean onDown(MotionEvent event)
      {
        return true;
      }
      
      public void onLongPress(MotionEvent event)
      {
        // Debug builds only: long press opens the dev override menu
        if (CommonApplication.getEnvironment().isDebuggable()) {
          new SignupDevOverrideTask(SignupActivity.this)
          {
            public void onConfigurationScreenSelected(Intent intent)
            {
              SignupActivity.this.startActivity(intent);
            }
            
            public void onUserAuthenticated(boolean authenticated)
            {
              if (authenticated)
              {
                SignupActivity.this.launchHomeActivity();
              }
              else
              {
                SignupActivity.Log.error("Error creating test user");
                DialogBuilder.showAlert("Error", "Error creating test user");
              }
            }
          }.selectOverride();
        }
      }
    });
    // The signup-start event is logged only when there is no current user or the user is
    // unregistered.
    if ((User.currentUser() == null) || (!User.currentUser().isRegistered())) {
      MPCommonAnalytics.getInstance().signupStart();
    }
    findViewById(R.id.signup_activity_welcome_go_button).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        SignupActivity.this.handleGoButtonClicked(view);
      }
    });
    // Started during creation so the page has the time the user spends typing to load before the
    // latch is needed.
    fingerprint();
    View container = findViewById(R.id.signup_activity_container);
    // The container is measured with unspecified specs because layout has not run yet. It then
    // starts one measured height plus 40 px below its place and slides up over 500 ms.
    container.measure(0, 0);
    container.setTranslationY(container.getMeasuredHeight() + 40);
    container.animate().setInterpolator(new DecelerateInterpolator()).setDuration(500L).translationY(0.0F);
  }
  
  /**
   * Request code 1 always goes to the contacts-export screen. Otherwise RESULT_OK (-1) from
   * verification or user info goes home, and any other result, such as Back, reopens the keyboard
   * after a 500 ms delay so the user can edit the number.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1)
    {
      startActivity(new Intent(this, ContactsExportNotificationActivity.class));
      finish();
    }
    else if (resultCode == -1)
    {
      launchHomeActivity();
    }
    else
    {
      ActivityUtils.runOnUiThread(new Runnable()
      {
        public void run()
        {
          ActivityUtils.showKeyboard(_phoneEditText);
        }
      }, 500L);
    }
  }
  
  /**
   * Empty input and numbers that PhoneUtils cannot normalize stop here with an alert. An accepted
   * number is rewritten into the field in formatted form, without the prefix, and must still be
   * confirmed in a dialog before any SMS is sent.
   */
  public void handleGoButtonClicked(View view)
  {
    ActivityUtils.hideKeyboard(_phoneEditText);
    Country country = _adapter.getItem(((Spinner)findViewById(R.id.signup_activity_country_spinner)).getSelectedItemPosition());
    // Reads the same view that _phoneEditText holds, trimmed, so input made only of spaces counts
    // as empty.
    String input = ((TextView)findViewById(R.id.signup_activity_phone_edit_text)).getText().toString().trim();
    if (input.length() == 0)
    {
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          ActivityUtils.showKeyboard(_phoneEditText);
        }
      };
      DialogBuilder.showErrorAlert(null, getString(R.string.signup_client_invalid_phone_number_error_title), getString(R.string.signup_client_invalid_phone_number_empty), listener);
      return;
    }
    final String phone = addCountryCodePrefix(input, country);
    final String countryCode = country.getCode();
    final String normalizedNumber = PhoneUtils.getNormalizedNumber(phone, countryCode);
    if (normalizedNumber == null)
    {
      String message = "Failed client-side validation of phone number " + phone;
      // The Throwable is created only so that the log entry carries a stack trace.
      Log.error(message, new Throwable(message));
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          ActivityUtils.showKeyboard(_phoneEditText);
        }
      };
      DialogBuilder.showErrorAlert(null, getString(R.string.signup_client_invalid_phone_number_error_title), getString(R.string.signup_client_invalid_phone_number_error), listener);
      return;
    }
    String formattedNumber = PhoneUtils.getFormattedNumber(normalizedNumber);
    // When formatting fails, the normalized string is shown instead, so the field is never left
    // empty after a successful normalization.
    if (formattedNumber == null) {
      formattedNumber = normalizedNumber;
    }
    String displayNumber = stripCountryCodePrefix(formattedNumber, country);
    _phoneEditText.setText(displayNumber);
    _phoneEditText.setSelection(displayNumber.length());
    DialogInterface.OnClickListener verifyListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // Debuggable builds insert a second dialog: Yes takes the dev shortcut and No sends the
        // normal SMS.
        if (CommonApplication.getEnvironment().isDebuggable())
        {
          DialogBuilder.showConfirm("Dev: instant verify?", "Yes", "No", new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface innerDialog, int innerWhich)
            {
              SignupActivity.this.devAutoLogin(countryCode, phone, normalizedNumber);
            }
          }, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface innerDialog, int innerWhich)
            {
              SignupActivity.this.sendVerificationSms(countryCode, phone, normalizedNumber);
            }
          });
        }
        else
        {
          SignupActivity.this.sendVerificationSms(countryCode, phone, normalizedNumber);
        }
      }
    };
    DialogInterface.OnClickListener editListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        ActivityUtils.showKeyboard(_phoneEditText);
      }
    };
    DialogBuilder.showConfirm(getString(R.string.signup_check_phone, new Object[] { formattedNumber }), getString(R.string.signup_check_phone_verify_button), getString(R.string.signup_check_phone_edit_button), verifyListener, editListener);
  }
  
  public boolean onTouchEvent(MotionEvent event)
  {
    // Touches that reach the activity before onCreate has built the detector go to the default
    // handling.
    return _gestureDetector != null ? _gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
  }
  
  /**
   * Builds the spinner's countries from the country_list raw resource. Each line is split at its
   * last space, so "United Kingdom GB" gives the name "United Kingdom", the code "GB" and, through
   * libphonenumber, the prefix "+44". On an IOException the entries already read remain.
   */
  private class CountryArrayAdapter
    extends ArrayAdapter<SignupActivity.Country>
  {
    public CountryArrayAdapter(Context context)
    {
      super(context, android.R.layout.simple_spinner_item);
      InputStream stream = null;
      InputStreamReader streamReader = null;
      BufferedReader reader = null;
      try
      {
        com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        stream = context.getResources().openRawResource(R.raw.country_list);
        streamReader = new InputStreamReader(stream);
        reader = new BufferedReader(streamReader);
        // Each line holds a country name followed by its region code
        for (;;)
        {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          int i = line.lastIndexOf(' ');
          String name = line.substring(0, i);
          String code = line.substring(i + 1);
          int countryCode;
          if (!phoneUtil.getSupportedRegions().contains(code))
          {
            // Unknown region codes get dialing code 0
            Logger logger = Logger.getLogger(com.google.i18n.phonenumbers.PhoneNumberUtil.class.getName());
            logger.log(Level.WARNING, "Invalid or missing region code (" + code + ") provided.");
            // The country is still added, with the prefix "+0".
            countryCode = 0;
          }
          else
          {
            countryCode = phoneUtil.getCountryCodeForRegion(code);
          }
          add(new Country(name, code, "+" + countryCode));
        }
      }
      catch (IOException e)
      {
        SignupActivity.Log.warn("Failed to load countries file", e);
      }
      finally
      {
        // Each of the three layers is closed separately, and a close failure is only logged, so
        // later closes still run.
        if (reader != null) {
          try
          {
            reader.close();
          }
          catch (IOException e)
          {
            SignupActivity.Log.warn("Failed to close reader for load countries file", e);
          }
        }
        if (streamReader != null) {
          try
          {
            streamReader.close();
          }
          catch (IOException e)
          {
            SignupActivity.Log.warn("Failed to close reader for load countries file", e);
          }
        }
        if (stream != null) {
          try
          {
            stream.close();
          }
          catch (IOException e)
          {
            SignupActivity.Log.warn("Failed to close reader for load countries file", e);
          }
        }
      }
    }
    
    /**
     * Linear search by region code that returns the first match, or 0 when nothing matches.
     */
    public int getCountryCodeIndex(String code)
    {
      int count = getCount();
      for (int i = 0; i < count; i++) {
        if (getItem(i).getCode().equals(code)) {
          return i;
        }
      }
      return 0;
    }
    
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
      TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
      SignupActivity.Country country = getItem(position);
      // Drop-down rows read as name plus prefix, for example "United Kingdom (+44)".
      textView.setText(country.getName() + " (" + country.getPrefix() + ")");
      return textView;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
      TextView textView = (TextView)super.getView(position, convertView, parent);
      SignupActivity.Country country = getItem(position);
      // The closed spinner shows the short form, for example "GB +44".
      textView.setText(country.getCode() + " " + country.getPrefix());
      return textView;
    }
  }
  
  /**
   * Immutable record of one list entry. The prefix already includes the "+", which the prefix
   * helpers rely on when matching typed text.
   */
  private class Country
  {
    private final String _code;
    private final String _countryCodePrefix;
    private final String _name;
    
    public Country(String name, String code, String countryCodePrefix)
    {
      _name = name;
      _code = code;
      _countryCodePrefix = countryCodePrefix;
    }
    
    public String getCode()
    {
      return _code;
    }
    
    public String getName()
    {
      return _name;
    }
    
    public String getPrefix()
    {
      return _countryCodePrefix;
    }
  }
  
  private class JavascriptInterface
  {
    JavascriptInterface() {}
  }
}
