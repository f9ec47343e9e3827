/*
 * Shows the app version and the support e-mail and phone from the current GlobalConfiguration.
 * onViewCreated sets the toolbar title, turns off the drawer toggle on phones and fills the
 * version line. Each contact is shown with a click action, or its whole row is hidden when the
 * value is empty. The e-mail action opens a chooser for a send intent whose text carries the app
 * name, version, device and Android release.
 */
package ru.talvinex.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.ui.MainActivity;

/**
 * About the application: its version and the support contacts from the configuration. The
 * e-mail opens a mail app with the version details filled in, the phone opens the dialer.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be an AppCompatActivity; getSupportActionBar can still
        // return null, hence the check.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.title_about);
        }
        // Opened on the back stack: the toolbar button goes back instead of opening the drawer.
        if (activity instanceof MainActivity && !LSApplication.getInstance().isTablet()) {
            ((MainActivity) activity).setDrawerToggleEnabled(false);
        }

        ((TextView) view.findViewById(R.id.aboutVersionView)).setText(getString(R.string.version_title,
                LSApplication.getApplicationVersion(),
                Build.VERSION.RELEASE,
                LSApplication.getDeviceName()));

        // Read when the view is created, so a fresh configuration that arrives later shows only
        // the next time this screen is built.
        final GlobalConfiguration configuration = LSApplication.getInstance().getConfiguration();
        final String email = configuration.getSupportEmail();
        final String phone = configuration.getSupportPhone();

        final TextView emailView = (TextView) view.findViewById(R.id.aboutEmailView);
        // TextUtils.isEmpty treats null and an empty string alike, so a missing address hides the
        // row.
        if (!TextUtils.isEmpty(email)) {
            emailView.setText(email);
            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The address is captured when the view is built, so the mail goes to the same
                    // address that is shown.
                    sendEmail(email);
                }
            });
        } else {
            view.findViewById(R.id.aboutEmailContainer).setVisibility(View.GONE);
        }

        final TextView phoneView = (TextView) view.findViewById(R.id.aboutPhoneView);
        if (!TextUtils.isEmpty(phone)) {
            phoneView.setText(phone);
            // The number is always shown; it is dialled only where there is telephony.
            if (LSApplication.getInstance().hasTelephony()) {
                phoneView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        // The number goes into a tel: URI as given; ACTION_DIAL only fills in the
                        // dialer and places no call itself.
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                    }
                });
            }
        } else {
            view.findViewById(R.id.aboutPhoneContainer).setVisibility(View.GONE);
        }
    }

    private void sendEmail(String aEmail) {
        // Arguments here run app name, version, device, then release, while version_title in
        // onViewCreated takes version, release, then device; each order must match its own format
        // string.
        final String text = getString(R.string.version_title_email,
                getString(R.string.app_name), LSApplication.getApplicationVersion(),
                LSApplication.getDeviceName(),
                Build.VERSION.RELEASE);

        // The message/rfc822 type aims the intent at mail apps; EXTRA_EMAIL takes an array even
        // for one address.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{aEmail})
                .putExtra(Intent.EXTRA_TEXT, text);

        // The chooser asks the user to pick the app, titled with the support label.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.account_item_support)));
    }
}
