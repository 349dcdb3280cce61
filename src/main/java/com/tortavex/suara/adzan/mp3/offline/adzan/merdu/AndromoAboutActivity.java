package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Screen showing information about the app.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    /*******
     * Data
     *******/

    protected Toolbar toolbar;

    /************************
     * AppCompatActivity Methods
     ************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Colour the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The system-bar-backgrounds flag must be set for setStatusBarColor to take effect;
            // the colour is read from the current theme's colorPrimaryDark attribute.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // Set view
        setContentView(R.layout.about_layout);

        // Locate toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one; otherwise
        // getSupportActionBar below may return null, which is why that block is guarded too.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Setup action bar buttons
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            // The title resource is a format string that takes the app name as its argument.
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Labels
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // The text goes through Html.fromHtml, so markup in the version format resource is
            // rendered rather than shown literally.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionUtils.getVersionName((Context) this))));
        }        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The bold tag is parsed by Html.fromHtml, and the label is made visible here whatever
            // visibility the layout gives it.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // The build label uses plain getString with no HTML parsing, unlike the two labels
            // above.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Analytics notice
        View andromoProNotice = findViewById(R.id.analytics_notice);
        // Analytics state is read once, at creation, so a change while the screen is open shows
        // only after the activity is recreated.
        if (andromoProNotice != null) {
            // Shown only when analytics is enabled
            andromoProNotice.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Separator
        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // Andromo
        View aboutAndromo = findViewById(R.id.about_andromo);
        // This section, the logo, the banner and the custom text are hidden unconditionally,
        // whatever the layout declares.
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button enabled above; the item is still passed to the
        // superclass, and its result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
