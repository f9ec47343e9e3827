/*
 * Drives the registration screen against the server's country list. The first test opens it from
 * the drawer and waits until the phone prefix is enabled, the sign that the countries have loaded.
 * It picks row 2 for the country and the prefix and checks both against the server's JSON. It
 * fills the form with a unique email, sets the birthday through the date dialog, registers, and
 * then logs in as the new user through the account service. The other two tests build the screen
 * directly and break one field after fill. They expect the error dialog, an error on that field
 * and no success panel. choose and fill are package-visible so other tests can reuse them.
 */
package ru.talvinex;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.RegistrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration from the drawer with the server's countries, then a login as the new user.
 */
public class RegistrationTest extends TalvinexTestBase {

    @After
    public void logout() {
        // Logs out after each test, so the login the first test makes does not reach later tests.
        LSAppHelper.logout();
    }

    @Test
    public void registersFromTheDrawerAndTheNewUserCanLogIn() throws Exception {
        final MainActivity main = startMain();
        final NavigationView navigation = main.findViewById(R.id.navigationView);
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick(navigation, R.id.drawer_menu_reg);
        final Intent started = nextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started).setup().get();
        final View prefix = reg.findViewById(R.id.regMobilePrefix);
        // The prefix picker is enabled only once it can be used, so its enabled state stands in
        // for the countries having arrived.
        waitUntil("the server's countries", prefix::isEnabled);

        // The country and the phone's country from the server's list: Belarus, nine digits.
        final JSONArray countries = new JSONArray(get("/api/Info/Countries.json/GetSupportedCountries"));
        // Row 2 indexes both the dialog list and the server's array, which holds only while the
        // picker keeps the server's order.
        choose(reg.findViewById(R.id.regCountryContainer), 2);
        assertEquals(countries.getJSONObject(2).getString("LocalizedName"),
                ((TextView) reg.findViewById(R.id.regCountry)).getText().toString());
        choose(prefix, 2);
        // The prefix shows "+" followed by the country's PhoneCode.
        assertEquals("+" + countries.getJSONObject(2).getString("PhoneCode"), ((TextView) prefix).getText().toString());

        // nanoTime makes the email new on each run, so the server never sees a duplicate address.
        final String email = "reg" + System.nanoTime() + "@mail.test";
        fill(reg, email);
        reg.findViewById(R.id.regBirthdayContainer).performClick();
        idle();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 2 is March; only the year is checked below.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) reg.findViewById(R.id.regBirthdayDescription)).getText().toString().contains("1990"));
        screenshot(reg, "registration");

        reg.findViewById(R.id.regRegistration).performClick();
        waitUntil("the success panel", () -> reg.findViewById(R.id.regSuccessContainer).isShown());
        screenshot(reg, "registration_done");

        final AtomicBoolean logged = new AtomicBoolean();
        // Errors are swallowed, leaving the flag false, so a failed login shows up as the wait
        // below not passing.
        LSApplication.getInstance().getAccountComponent().getAccountService().login(email, "secret12")
                .subscribe(pair -> logged.set(true), error -> { });
        waitUntil("the new user's login", logged::get);
    }

    @Test
    public void refusesAnEmptyRequiredFieldAndAPhoneOffTheCountrysPattern() throws Exception {
        final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitUntil("the server's countries", reg.findViewById(R.id.regMobilePrefix)::isEnabled);
        fill(reg, "refused" + System.nanoTime() + "@mail.test");
        // Sets the birthday through the screen's date callback instead of opening the dialog.
        reg.onDateChanged(1990, 2, 5);
        // Clears one required field after fill, which set it to Petrov.
        text(reg, R.id.regSurname, "");
        // Russia, the default, has ten digits: nine are too few.
        reg.findViewById(R.id.regRegistration).performClick();

        // Both faults land in one dialog: the general error title and the phone error formatted
        // with the ten digits Russia needs.
        final String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(reg.getString(R.string.reg_error_title)));
        assertTrue(message, message.contains(reg.getString(R.string.reg_error_phone, 10)));
        // The empty field is also marked on the field itself.
        assertNotNull(((EditText) reg.findViewById(R.id.regSurname)).getError());
        // Idling lets anything queued by the click run before checking that no success panel
        // appeared.
        idle();
        assertFalse(reg.findViewById(R.id.regSuccessContainer).isShown());
    }

    @Test
    public void refusesAnEmptySecretAnswer() throws Exception {
        final RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        waitUntil("the server's countries", reg.findViewById(R.id.regMobilePrefix)::isEnabled);
        fill(reg, "noanswer" + System.nanoTime() + "@mail.test");
        reg.onDateChanged(1990, 2, 5);
        // Russia, the default, has ten digits.
        text(reg, R.id.regMobile, "9161234567");
        text(reg, R.id.regAnswer, "");
        reg.findViewById(R.id.regRegistration).performClick();

        final String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains(reg.getString(R.string.reg_error_title)));
        assertNotNull(((EditText) reg.findViewById(R.id.regAnswer)).getError());
        idle();
        assertFalse(reg.findViewById(R.id.regSuccessContainer).isShown());
    }

    /** Opens a country list and taps a row. */
    static void choose(View picker, int row) {
        // The click opens an alert dialog listing the countries; it is read back as the latest
        // one.
        picker.performClick();
        final ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // performClick runs only a listener set on the row view itself, so this relies on the
        // picker's rows handling their own taps.
        list.getAdapter().getView(row, null, list).performClick();
    }

    static void fill(RegistrationActivity reg, String email) {
        text(reg, R.id.regSurname, "Petrov");
        text(reg, R.id.regName, "Ivan");
        text(reg, R.id.regMidName, "Sergeevich");
        text(reg, R.id.regCity, "Minsk");
        // Nine digits fit the country row 2 picks; on the default country they are one short,
        // which the second test uses.
        text(reg, R.id.regMobile, "291234567");
        text(reg, R.id.regEmail, email);
        // Both password fields match; this password is also what the first test logs in with.
        text(reg, R.id.regPwd, "secret12");
        text(reg, R.id.regPwdRepeat, "secret12");
        text(reg, R.id.regAnswer, "Rex");
        ((CheckBox) reg.findViewById(R.id.regMr)).setChecked(true);
        ((CheckBox) reg.findViewById(R.id.regApproval)).setChecked(true);
    }

    private static void text(RegistrationActivity reg, int id, String text) {
        ((EditText) reg.findViewById(id)).setText(text);
    }
}
