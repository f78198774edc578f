/*
 * Shows the license agreement from a raw HTML resource in a WebView and handles three controls:
 * accept, reject and an email icon. The base class onCreate inflates the layout and then calls
 * getUiControls, so the WebView is configured and the listeners are attached during creation.
 * Accepting, once confirmed, stores the EULA preference and hands off to IrisTourActivity.
 * Rejecting asks again and finishes the activity on the second choice. The icon sends the license
 * text by email.
 */
package org.belrito.iris.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.belrito.android.umslibrary.logger.Log;

import java.io.InputStream;

import org.belrito.iris.R;
import org.belrito.iris.util.CustomWebViewClient;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * This class displays the EULA(End User License Agreement) contents and
 * provides options to the user to accept or reject and either displays the
 * dialog box to take Iris tour link on accepting or exits on reject click.
 */
public class EulaActivity extends FragmentBaseActivity implements View.OnClickListener {

    private static final String TAG = EulaActivity.class.getSimpleName();

    private WebView eulaView;
    private final String privacyFile = "file:///android_res/raw/license.html";
    private Button acceptButton;
    private Button rejectButton;
    private ImageView emailLicenseImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the layout to the base class, which sets it as content and then calls
        // getUiControls, initialize and bindCallbacks, but only when canLaunchActivity returns
        // true.
        super.onCreate(R.layout.activity_eula, savedInstanceState);
        Log.v(TAG, "Launched the EULA activity");
    }

    @Override
    public void getUiControls(View v) {
        eulaView = (WebView) findViewById(R.id.eulaWebView);
        // Wide viewport with overview mode scales the page to the view's width; zoom is switched
        // off below, so the user cannot resize the text.
        eulaView.getSettings().setUseWideViewPort(true);
        eulaView.getSettings().setLoadWithOverviewMode(true);
        eulaView.getSettings().setJavaScriptEnabled(false);
        eulaView.getSettings().setBuiltInZoomControls(false);
        eulaView.getSettings().setSupportZoom(false);
        eulaView.getSettings().setDisplayZoomControls(false);
        eulaView.setBackgroundColor(Color.TRANSPARENT);

        eulaView.setWebViewClient(new CustomWebViewClient(this));
        eulaView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The base URL lets relative references in the license HTML resolve to other files under
        // res/raw; the HTML itself is read in full by getHtmlContentData.
        eulaView.loadDataWithBaseURL("file:///android_res/raw/", getHtmlContentData(R.raw.license),"text/html", null, null);
        acceptButton = (Button) findViewById(R.id.eula_accept_button);
        rejectButton = (Button) findViewById(R.id.eula_reject_button);
        emailLicenseImg = (ImageView) findViewById(R.id.email_license_imgview);
        Utils.tintColor(emailLicenseImg, R.color.PrimaryText);

        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        emailLicenseImg.setOnClickListener(this);
    }

    /**
     * Reads a raw resource in full through Utils.readFully and returns it as a String, or null if
     * no stream is obtained.
     */
    public String getHtmlContentData(int resId) {
        String mResponse = null;
        InputStream fis = getResources().openRawResource(resId);
        if (fis != null) {
            mResponse = new String(Utils.readFully(fis));
        }
        return mResponse;
    }

    /**
     * initialize and bindCallbacks are called from the base onCreate but need nothing here; the
     * base class shown never calls requestData.
     */
    @Override
    public void initialize() {

    }

    @Override
    public void bindCallbacks() {

    }

    @Override
    public void requestData() {

    }

    @Override
    public void onDestroy() {
        // Clears the button listeners before the base onDestroy, which also quits the background
        // looper.
        acceptButton.setOnClickListener(null);
        rejectButton.setOnClickListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.eula_accept_button:
                // The title is empty, and acceptance is recorded only after this second
                // confirmation.
                Utils.showConfirmationDialog(this, "",
                        getString(R.string.accept_content),
                        getString(R.string.eula_accept), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On OK or AGREE
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The EULA flag is written before the tour starts, so it is
                                    // already set when the next screen opens.
                                    PreferenceUtil.setAppInfo("EULA", false);
                                    takeTour();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
                break;
            case R.id.eula_reject_button:
                // decline_content is a format string filled in with the app name.
                Utils.showConfirmationDialog(this, "",
                        String.format(getString(R.string.decline_content), getString(R.string.app_name)),
                        getString(R.string.review_eula), getString(R.string.decline_exit),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive button returns to the EULA, the other one exits
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            dialog.dismiss();
                        } else {
                            finish();
                        }
                    }
                });
                break;
            case R.id.email_license_imgview:
                String[] recipients = null;
                String licenseData = Utils.getPrivacyData();
                // The subject wraps the app name in dashes, e.g. app name "Iris" and
                // license_agreement "License Agreement" give "-Iris- License Agreement"; the body
                // is the privacy data with its HTML tags removed by Html.fromHtml.
                String subject = "-"+ getResources().getString(R.string.app_name) + "- " + getResources().getString(R.string.license_agreement);
                Utils.sendEmail(EulaActivity.this, subject, Html.fromHtml(licenseData).toString(), recipients);
                break;
            default:
                break;
        }
    }

    /**
     * Finishing right after starting the tour takes this activity off the back stack, so Back from
     * the tour does not return to the EULA.
     */
    private void takeTour() {
        startActivity(new Intent(this, IrisTourActivity.class));
        finish();
    }
}
