/*
 * register opens RegistrationActivity with the phone number as an intent extra. It fills name,
 * education and address, presses proceed, and idles so the reply is handled before it returns. The
 * first test expects a logged-in home screen whose drawer shows the new name and number. The
 * second test checks two errors shown in a dialog: a blank name, and a number that is already
 * registered in the current session.
 */
package pk.fenterex.fikr_e_naab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RegistrationTest extends AppTestBase {
    static RegistrationActivity register(String phone, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class).putExtra("phone", phone);
        RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
        registration.nameText.setText(name);
        registration.edText.setText("BA");
        registration.addrText.setText("Quetta");
        // The click sends the request, and idle() runs its reply before the caller checks the
        // result.
        registration.proceedButton.performClick();
        idle();
        return registration;
    }

    @Test
    public void registrationCreatesTheAccountAndLogsIn() {
        start();
        RegistrationActivity registration = register("+923331234567", "Bilal Ahmed");
        // The loader is hidden again once the reply has been handled.
        assertEquals(View.GONE, registration.findViewById(R.id.reg_loader).getVisibility());
        MainActivity home = next(registration, MainActivity.class);
        assertEquals("You are successfully registered", toast());
        assertEquals("Bilal Ahmed", home.unameText.getText().toString());
        assertEquals("+923331234567", home.phnText.getText().toString());
    }

    @Test
    public void emptyNameAndPortalRefusalsShowTheirMessages() {
        // A name of spaces is refused with "Please enter you name.", a text the app shows itself.
        register("+923331234567", "   ");
        assertEquals("Please enter you name.", message(dialog()));
        register(ALI, "Ali Raza");
        // By this call at the latest, ALI has a registration in the current session, so the portal
        // refuses it.
        register(ALI, "Ali Raza");
        assertEquals("This number is already registered in the current session.", message(dialog()));
    }
}
