package net.mivorio.dev278432.app444400;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the layout and left null if the layout has no toolbar view.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentApiVersion = Build.VERSION.SDK_INT;
        // Window.setStatusBarColor only exists from API 21, so older devices keep the theme's
        // default status bar color.
        if (currentApiVersion >= 21){
            Window window = getWindow();
            // let the window draw the status bar background:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        setContentView(R.layout.about_layout);

        // The toolbar must become the support action bar before getSupportActionBar is queried
        // below; without it that call may return null, and then the title and up button setup is
        // skipped.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title format string receives the app name as its argument, so the title follows
            // the localized app name.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView versionView = (TextView) findViewById(R.id.app_version);
        if (versionView != null) {
            // The version name is inserted into the format string and parsed as HTML, so markup in
            // the resource is rendered rather than shown as text.
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName((Context) this))));
        }

        TextView developedByView = (TextView) findViewById(R.id.app_developer);
        if (developedByView != null) {
            // LinkMovementMethod makes the anchor in the parsed HTML respond to taps; without it
            // the link would display but do nothing.
            developedByView.setMovementMethod(LinkMovementMethod.getInstance());
            developedByView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://profiles.example/sampledeveloper\">sampledeveloper</a></b>")));
            developedByView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            boolean isEnabled = false;
            if (this != null) {
                SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs != null) {
                    // A missing preference counts as enabled, because the default passed here is
                    // true.
                    isEnabled = prefs.getBoolean("enable_analytics_fa", true);
                }
            }
            // The notice is hidden only when analytics is disabled and consent is also not given;
            // for example, with the preference unset, isEnabled is true and the notice stays
            // visible.
            analyticsNotice.setVisibility(!isEnabled && !ConsentChecker.isConsentGiven() ? View.GONE : View.VISIBLE);
        }

        // Shared by the logo and the banner; if no activity can handle the URL, a short toast is
        // shown instead of letting the exception crash the screen.
        View.OnClickListener openMivorioListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {
                    BrowserLauncher.openUrl(view.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        View separatorView = findViewById(R.id.about_separator);
        if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
        }

        TextView blurbView = (TextView) findViewById(R.id.about_mivorio);
        if (blurbView != null) {
            blurbView.setMovementMethod(LinkMovementMethod.getInstance());
            blurbView.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"https://profiles.example/sampledeveloper\">Mivorio</a></b>")));
        }

        View logoView = findViewById(R.id.mivorio_logo);
        if (logoView != null) {
            logoView.setOnClickListener(openMivorioListener);
        }

        View bannerView = findViewById(R.id.mivorio_banner);
        if (bannerView != null) {
            bannerView.setOnClickListener(openMivorioListener);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the action bar's up arrow enabled in onCreate; it closes this screen,
        // and the call still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StringBuilder screenName = new StringBuilder("About ");
        screenName.append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from the background, so analytics records each
        // time the screen becomes visible.
        Analytics.setScreen(this, "About App");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
