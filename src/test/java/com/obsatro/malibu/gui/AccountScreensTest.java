/*
 * Drives the account screens from the app's launch. session() runs newline-separated commands and
 * returns a transcript, and the assertions search it. The transcript echoes each command and
 * prints the view tree at each "screen". TO_WELCOME reaches the welcome screen, and TO_SIGN_IN
 * extends it to the sign-in form. Tests that need a taken e-mail call existingAccount first, so
 * the 409 and 401 replies can be provoked. Requests show in the transcript as "web services:"
 * lines.
 */
package com.obsatro.malibu.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obsatro.malibu.util.MalibuSharedPreferences;

import java.util.Collections;

import org.junit.Test;

/**
 * From the app's start on the phone host: the intro and welcome screens, sign up with its
 * field rules, sign in and forgot password, against the web-services stand-in.
 */
public class AccountScreensTest extends PhoneHostTestBase {
    /** Welcome, then its link to the sign-up form, then the form's link to the sign-in form. */
    private static final String TO_SIGN_IN = TO_WELCOME + "\ntap welcome_yes_button\ntap btn_already_have_an_account";

    @Test
    public void introAndWelcomeAskConsentAndTermsThenOpenPairing() throws Exception {
        // Skip is tapped three times. READ MORE opens the information page, and NO followed by a
        // back is expected to leave the welcome screen showing. YES is followed by a rotation, so
        // the terms are accepted on a recreated screen, and "until" ends the session once
        // PairingActivity starts.
        String screen = session(TO_WELCOME, "tap welcome_skip", "tap READ MORE", "wait 1", "screen",
                "tap actionbar_menu_button_back", "tap welcome_skip", "tap NO", "wait 1", "screen",
                "tap actionbar_menu_button_back", "screen", "tap welcome_skip", "tap YES", "rotate landscape",
                "tap terms_conditions_accept_button", "until started activity com.obsatro.malibu.gui.PairingActivity");

        assertShows(screen, "intro_video_view VideoView");
        assertShows(screen, "finished activity com.obsatro.malibu.gui.IntroActivity");
        assertShows(screen, "your_information_webview WebView page=\"file:///android_asset/html/yourinformationprivacy.en.html\" \"Your information");
        assertShows(screen, "terms_conditions_webview WebView page=\"file:///android_asset/html/generaltermsconditions.en.html\"");
        // Leaving the terms without accepting them stays on the welcome screen
        assertShows(screen, "> tap actionbar_menu_button_back\ntapped actionbar_menu_button_back ActionBarMenuButton\n> screen\nactivity com.obsatro.malibu.gui.WelcomeActivity\n");
        // Accepted after the phone turned: the recreated terms still told the welcome screen
        assertTrue(MalibuSharedPreferences.getTermsAndConditionsChoice());
        // Crash reports end enabled on this path, where the welcome question got YES.
        assertTrue(MalibuSharedPreferences.isCrashlyticsEnabled());
    }

    @Test
    public void signUpRefusesEachBadFieldWithItsMessage() throws Exception {
        // Each "screen" then "tap OK" pair captures one refusal and closes it. The first-name
        // command ends in a space, so it types nothing. "abc" has three characters and "sécret1"
        // seven, yet both get the password message.
        String screen = session(TO_WELCOME, "tap welcome_yes_button",
                "type txt_first_name ", "type txt_last_name Walker", "screen", "tap OK",
                "type txt_email ann.walker", "type txt_password secret1", "screen", "tap OK",
                "type txt_email ann@example.com", "type txt_password abc", "type txt_first_name Ann", "screen", "tap OK",
                "type txt_password sécret1", "type txt_first_name Ann", "screen", "tap OK",
                "type txt_password secret1", "tap NEXT", "screen", "tap OK",
                "tap spinner_country", "tap United States", "tap NEXT", "screen", "tap OK",
                "tap txt_date_of_birth", "type datePicker 2018-03-04", "tap OK", "screen", "tap OK",
                "tap txt_date_of_birth", "type datePicker 1990-03-04", "tap OK", "tap NEXT", "screen", "tap OK",
                "tap spinner_gender", "tap Female", "tap chk_newsletter", "tap NEXT", "screen");

        // Listed in the order the session provokes them.
        String[] messages = {"Enter your first and last name.", "Enter a valid e-mail address.",
            "The password must have at least 6 characters", "The password must have at least 6 characters",
            "Choose your country.", "Enter your date of birth.", "You must be at least 14 years old",
            "Choose your gender."};
        int from = 0;
        // Each search starts after the previous match, so the messages must appear in this order,
        // not merely somewhere.
        for (String message : messages) {
            from = screen.indexOf("alert_message TextView \"" + message, from);
            // indexOf returns -1 when the text is not found after from.
            assertTrue("no '" + message + "' in turn in:\n" + screen, from > 0);
            // Skips the match just found, so the second, identical password message must be a
            // later occurrence rather than the first found again.
            from++;
        }
        // The bad entries were wiped; the good form asks for the terms
        assertShows(screen, "txt_date_of_birth TTInputField \"Mar 4, 1990\"");
        assertShows(screen, "chk_newsletter TTCheckBox \"Send me news and offers\" [checked]");
        assertShows(screen, "dialog com.obsatro.malibu.gui.dialog.TermsAndConditionsDialogFragment");
    }

    @Test
    public void signUpCreatesTheAccountAndAnEmailAlreadyUsedOffersSignIn() throws Exception {
        existingAccount("ann@example.com", "secret1");

        // With the taken e-mail, the session waits for the dialog's SIGN IN button. CANCEL keeps
        // the form, and only the e-mail changes before the second attempt, which opens pairing.
        String screen = session(TO_WELCOME, "tap welcome_yes_button", "type txt_first_name Ann",
                "type txt_last_name Walker", "tap spinner_country", "tap Germany", "tap spinner_gender", "tap Female",
                "type txt_email ann@example.com", "type txt_password secret2", "tap NEXT",
                "tap terms_conditions_accept_button", "until dialogfragment_positive_button Button \"SIGN IN\"",
                "tap CANCEL", "type txt_email bo@example.com", "type txt_password secret2", "tap NEXT",
                "tap terms_conditions_accept_button", "until started activity com.obsatro.malibu.gui.PairingActivity");

        assertShows(screen, "dialogfragment_title TextView \"E-mail already used\"");
        assertShows(screen, "web services: POST /account/create 409");
        assertShows(screen, "web services: POST /account/create 201");
        // Its help-us-improve box was left unchecked: no crash reports
        assertFalse(MalibuSharedPreferences.isCrashlyticsEnabled());
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsIn() throws Exception {
        existingAccount("ann@example.com", "secret1");

        // The terms are accepted after each login tap. secret2 ends at the error alert, which OK
        // closes, and secret1 ends at PairingActivity.
        String screen = session(TO_SIGN_IN, "type txt_email ann@example.com", "type txt_password secret2",
                "tap btn_login", "tap terms_conditions_accept_button", "until alert_message", "tap OK",
                "type txt_password secret1", "tap btn_login", "tap terms_conditions_accept_button",
                "until started activity com.obsatro.malibu.gui.PairingActivity");

        assertShows(screen, "alert_message TextView \"The e-mail address or password is not correct.\"");
        assertShows(screen, "web services: POST /account/login 401");
        assertShows(screen, "web services: POST /account/login 200");
    }

    @Test
    public void forgotPasswordRefusesAnEmptyEmailThenAsksAResetAndSaysWhenNoAccountUsesTheEmail() throws Exception {
        existingAccount("ann@example.com", "secret1");

        // Three reset attempts: with the e-mail field empty, with the existing account's e-mail,
        // and with one no account uses. The last waits for the "No account" text.
        String screen = session(TO_SIGN_IN, "tap txt_forgot_password", "tap btn_reset_password", "screen", "tap OK",
                "type txt_email ann@example.com", "tap btn_reset_password", "until alert_message", "screen", "tap OK",
                "type txt_email bo@example.com", "tap btn_reset_password", "until No account", "screen");

        assertShows(screen, "alert_message TextView \"Enter a valid e-mail address.\"");
        assertShows(screen, "alert_message TextView \"Check your e-mail for the link to reset your password.\"");
        assertEquals(Collections.singletonList("ann@example.com"), mWebServices.getPasswordResets());
        assertShows(screen, "web services: POST /account/password-reset 404");
        assertShows(screen, "alert_message TextView \"No account uses this e-mail address.\"");
    }
}
