package ru.talvinex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.talvinex.R;
import ru.talvinex.fragment.LoginFragment;

/**
 * Phone login screen: a toolbar over LoginFragment. The fragment reads the auto-login extra
 * ("arg_auto_login") from this activity's intent, sets the result and finishes the activity once
 * the account is loaded after a successful login. Leaving any other way keeps RESULT_CANCELED.
 * Tablets show the same fragment in TabletLoginDialog instead.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG_LOGIN_FRAGMENT = "tag_login_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setResult(Activity.RESULT_CANCELED);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.acc_login_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager, with the typed
        // login and password restored by the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.loginContainer, LoginFragment.newInstance(false), TAG_LOGIN_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
