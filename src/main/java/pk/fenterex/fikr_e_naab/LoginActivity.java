/*
 * Collects a phone number as a dial-code field plus a local-number field, checks it with
 * libphonenumber, and then either logs the user in or opens registration. On create, a background
 * lookup of the device's country from ipinfo.io prefills the dial code. After that, every edit in
 * either field runs onTextChange, which refreshes the flag image, puts the button back in login
 * mode and keeps a leading "+" in the dial code. finalIso is shared state: it starts as "US", the
 * country lookup and flag loading replace it, and it is the default region used when parsing
 * numbers.
 */
package pk.fenterex.fikr_e_naab;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText phoneText;
    EditText countryCodeText;
    PhoneNumberUtil util;
    ImageView flagImage;
    String finalIso = "US";
    AsyncTask<Void, Void, Bitmap> flagLoadTask = null;
    Button proceedButton;
    UserService service;
    boolean doRegister = false;
    /**
     * Set only after the country lookup succeeds; until then setFlagImage returns at once, so no
     * flag is chosen from the "US" default.
     */
    boolean loaded = false;

    @Override
    public void onBackPressed(){
        // Back starts MainActivity and finishes this screen instead of just popping it.
        Intent i = new Intent(this,MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneText = findViewById(R.id.editText);
        countryCodeText = findViewById(R.id.editText6);
        util = PhoneNumberUtil.createInstance(getApplicationContext());
        flagImage = findViewById(R.id.imageView2);
        proceedButton = findViewById(R.id.proceedButton);

        service = new UserService(this);
        // Runs in the background and reports later on the main thread, so the user may already
        // have typed a dial code by the time it finishes.
        setDefaultCountry();
        try {
            // One watcher serves both fields, so an edit to either one refreshes the flag and the
            // mode.
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                   LoginActivity.this.onTextChange();
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            };
            phoneText.addTextChangedListener(textWatcher);
            countryCodeText.addTextChangedListener(textWatcher);
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!doRegister)
                        login();
                    else
                        register();
                }
            });
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        focusInput(countryCodeText, -1);

    }

    protected void login(){
        // The dial-code text is joined to the local digits, e.g. "+92" and "03001234567" give
        // "+923001234567".
        final String phoneNumber = getPhoneNumber();
        Log.e("Phone number", phoneNumber);
        if(!this.isValidNumber(phoneNumber)){
            service.showDialog("Error", "Invalid phone number! Ensure that you've selected correct country.","", "Cancel", null, null);
            return;
        }else{
            final Dialog processingDialog = service.createLoadingDialog("Processing");
            processingDialog.show();
            // The server call runs off the main thread; onPostExecute dismisses the loading dialog
            // before it looks at the result.
            AsyncTask<Void,Void,String> task = new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... voids) {
                    return service.login(phoneNumber);
                }

                @Override
                protected void onPostExecute(String response){
                    processingDialog.dismiss();
                    // A null response means the request failed; any other text is read as the
                    // server's answer.
                    if(response == null){
                        service.showDialog("Error", "An error occurred during login process. Please check your internet connection.","", "Cancel", null, null);
                    }else if(response == ""){
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        i.putExtra("toast", "You are successfully logged in.");
                        startActivity(i);
                    }else {
                        // A reply like "Not found;REGISTER" splits into a message and a marker,
                        // and the message becomes the text of a dialog that offers registration;
                        // other non-empty replies are shown as an unregistered number.
                        String[] comps = response.split(";");
                        if(comps.length > 1 && comps[1].equals("REGISTER")){
                            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LoginActivity.this.register();
                                }
                            };
                            service.showDialog("Register", comps[0], "Register", "Cancel", callback, null);
                        }else{
                            service.showDialog("Error", "This number is not registered.","", "Cancel", null, null);
                        }
                    }
                }
            };
            task.execute();
        }
    }

    protected void setDefaultCountry(){
        AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // Returns the "country" field of the JSON reply; any failure returns null,
                    // which leaves the fields untouched.
                    URL url = new URL(UserService.address("https://ipinfo.io/json"));
                    InputStream stream = url.openConnection().getInputStream();
                    String content = Utility.readFromStream(stream);
                    JSONObject obj = new JSONObject(content);
                    return obj.getString("country");
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj){
                // More than one character means there is more than the lone "+" that onTextChange
                // inserts, so the user's own dial code is kept.
                if(LoginActivity.this.countryCodeText.length() > 1){
                    return;
                }

                if(obj != null) {
                    String iso = (String) obj;
                    LoginActivity.this.finalIso = iso;
                    // e.g. "PK" gives "+92". setText fires the watcher, and its call to
                    // setFlagImage returns early because loaded is still false, which is why
                    // setFlagImage is called again once loaded is set.
                    LoginActivity.this.countryCodeText.setText("+" + util.getCountryCodeForRegion(LoginActivity.this.finalIso));
                    LoginActivity.this.loaded = true;
                    LoginActivity.this.setFlagImage();
                }
            }
        };
        task.execute();
    }

    protected void setFlagImage(){
        if(!this.loaded)
            return;
        flagLoadTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap != null) {
                    flagImage.setImageBitmap(bitmap);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                String phoneNumber = LoginActivity.this.getPhoneNumber();
                String regionCode = "";
                try {
                    // finalIso is the default region only for input that lacks a leading "+"; when
                    // parsing throws, the region is taken from the dial code alone.
                    Phonenumber.PhoneNumber phone = util.parse(phoneNumber, LoginActivity.this.finalIso);
                    regionCode = util.getRegionCodeForNumber(phone);

                } catch (Exception e) {
                    e.printStackTrace();
                    regionCode = LoginActivity.this.getRegionCodeByDialCode();
                    // "ZZ" is the library's unknown-region code
                    if(regionCode == "ZZ"){
                        regionCode = "";
                    }
                } finally {
                    // The finally block runs after both the parse and the fallback, so both paths
                    // reach the flag loading below.
                    try {
                        Log.e("Set flag", regionCode);
                        // Past this comparison, a non-empty region code replaces finalIso, and the
                        // flag is read from the raw resource named "flag_" plus the lowercase
                        // code, e.g. "PK" gives flag_pk; a missing resource throws, the exception
                        // is caught, and the task returns null.
                        if (regionCode != LoginActivity.this.finalIso) {
                            if (regionCode != "")
                                LoginActivity.this.finalIso = regionCode;
                            String isoCode = LoginActivity.this.finalIso;
                            InputStream flag = LoginActivity.this
                                    .getResources()
                                    .openRawResource(getResources()
                                            .getIdentifier("flag_" + isoCode.toLowerCase(), "raw", LoginActivity.this.getPackageName()));
                            try {
                                // The stream is closed even if decoding throws; a null bitmap
                                // leaves the current image in place.
                                return BitmapFactory.decodeStream(flag);
                            } finally {
                                flag.close();
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
                return null;
            }
        };
        flagLoadTask.execute();

    }

    protected void register(){
        String phone = this.getPhoneNumber();
        // The combined number is passed on under the "phone" extra.
        Intent i = new Intent(this, RegistrationActivity.class);
        i.putExtra("phone", phone);
        this.startActivity(i);
    }

    protected boolean isValidNumber(String phoneNumber){
        try {
            // Any parse exception counts as invalid rather than crashing the login flow.
            Phonenumber.PhoneNumber parsed = util.parse(phoneNumber, this.finalIso);
            return util.isValidNumber(parsed);
        }
        catch (Exception ex){
            return false;
        }
    }

    protected String getPhoneNumber(){
        String phoneNum = phoneText.getText().toString();
        // Only one leading zero is dropped, e.g. "0300" becomes "300", and "00300" becomes "0300".
        if(phoneNum.length() > 0 && phoneNum.charAt(0) == '0'){
            phoneNum = phoneNum.substring(1);
        }
        return countryCodeText.getText() + phoneNum;
    }


    protected void onTextChange(){
        this.setFlagImage();
        // Any edit puts the button back in login mode.
        if(this.doRegister){
            this.proceedButton.setText("login");
            this.doRegister = false;
        }
        if(countryCodeText.isFocused()){
            StringBuilder countryCode = new StringBuilder(countryCodeText.getText().toString());
            // The region for the typed dial code is compared with "ZZ", the library's
            // unknown-region code, to decide whether to move focus to the local-number field.
            if(getRegionCodeByDialCode() != "ZZ"){
                focusInput(phoneText, 0);
            }
            // A first character other than '+' is overwritten, not prefixed, so "92" becomes "+2",
            // and an empty field becomes "+".
            if(countryCode.length() == 0 || countryCode.charAt(0) != '+'){
                if(countryCode.length() == 0){
                    countryCode.append("+");
                }
                else{
                    countryCode.setCharAt(0, '+');
                }
                // setText fires the watcher again; on that pass the '+' is already there, so this
                // branch is skipped and the recursion stops.
                countryCodeText.setText(countryCode);
                focusInput(countryCodeText, -1);
            }
        }
    }
    protected String getRegionCodeByDialCode(){
        // e.g. "+92" becomes 92, which the library maps to "PK".
        String dialCode = countryCodeText.getText().toString().replace("+","");
        // An empty code, other non-digits or an overflow map to 0, which the library reports as
        // "ZZ".
        int code;
        try { code = Integer.parseInt(dialCode); }
        catch (NumberFormatException e) { code = 0; }
        return util.getRegionCodeForCountryCode(code);
    }

    protected void focusInput(EditText textBox, int pos){
        textBox.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(textBox, InputMethodManager.SHOW_IMPLICIT);
        // Only -1 moves the cursor, to the end; any other pos, such as the 0 passed from
        // onTextChange, leaves the selection where it is.
        if(pos == -1)
            textBox.setSelection(textBox.getText().length());
    }
}
