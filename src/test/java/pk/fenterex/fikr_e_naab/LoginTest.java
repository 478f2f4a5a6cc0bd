/*
 * Opens the login screen from the drawer header and checks its phone flow. A known number logs in
 * and returns home. The dial-code field keeps its leading '+' and moves focus once the code is
 * complete, and the flag follows the dial code's region. An invalid number is refused in a dialog,
 * and an unknown one leads to registration carrying the full international number.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;

public class LoginTest extends AppTestBase {
    static LoginActivity openLogin() {
        MainActivity home = start();
        home.headerView.findViewById(R.id.nav_header).performClick();
        return next(home, LoginActivity.class);
    }

    /**
     * Fills in the dial code first, then the number; idling lets the text watchers and the flag
     * update finish.
     */
    static void type(LoginActivity login, String dialCode, String number) {
        ((EditText) login.findViewById(R.id.editText6)).setText(dialCode);
        ((EditText) login.findViewById(R.id.editText)).setText(number);
        idle();
    }

    /**
     * Compares top-left pixels of the shown flag and the raw flag_<region> resource, a simple way
     * to tell which image is displayed.
     */
    static int flagColour(LoginActivity login) {
        return ((BitmapDrawable) ((ImageView) login.findViewById(R.id.imageView2)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    static int rawColour(LoginActivity login, String region) {
        int id = login.getResources().getIdentifier("flag_" + region, "raw", login.getPackageName());
        return BitmapFactory.decodeResource(login.getResources(), id).getPixel(0, 0);
    }

    @Test
    public void registeredNumberLogsInAndReachesHome() {
        LoginActivity login = openLogin();
        assertEquals("+92", login.countryCodeText.getText().toString());
        assertEquals(rawColour(login, "pk"), flagColour(login));
        // The local form with its leading 0 is accepted and matches the number stored in ALI.
        type(login, "+92", "03001234567");
        login.proceedButton.performClick();
        idle();
        assertFalse(login.service.checkFlag(UserService.FLAG_NO_LOGIN));
        MainActivity home = next(login, MainActivity.class);
        assertEquals("You are successfully logged in.", toast());
        assertEquals("Ali Raza", home.unameText.getText().toString());
        assertEquals(ALI, home.phnText.getText().toString());
    }

    @Test
    public void dialCodeKeepsItsPlusAndTheFlagFollowsTheRegion() {
        LoginActivity login = openLogin();
        login.countryCodeText.requestFocus();
        // Clearing the field leaves '+', so the prefix cannot be deleted.
        login.countryCodeText.setText("");
        assertEquals("+", login.countryCodeText.getText().toString());
        // "+4-4" keeps focus on the code field; the complete "+44" moves focus to the number.
        login.countryCodeText.setText("+4-4");
        assertTrue(login.countryCodeText.isFocused());
        login.countryCodeText.setText("+44");
        assertTrue(login.phoneText.isFocused());
        type(login, "+44", "7400123456");
        assertEquals(rawColour(login, "gb"), flagColour(login));
    }

    @Test
    public void invalidNumberIsRefused() {
        LoginActivity login = openLogin();
        // Three digits are not a valid +92 number. The dialog is there without idling, so the
        // check happens before any request.
        type(login, "+92", "123");
        login.proceedButton.performClick();
        assertEquals("Invalid phone number! Ensure that you've selected correct country.", message(dialog()));
    }

    @Test
    public void unknownNumberOffersRegistration() {
        LoginActivity login = openLogin();
        // A well-formed number that the portal has no record of.
        type(login, "+92", "3331234567");
        login.proceedButton.performClick();
        idle();
        assertEquals("This number is not registered. Do you want to register?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        RegistrationActivity registration = next(login, RegistrationActivity.class);
        // Registration receives the dial code and the local number joined: "+92" plus
        // "3331234567".
        assertEquals("+923331234567", registration.phoneNumber);
    }
}
