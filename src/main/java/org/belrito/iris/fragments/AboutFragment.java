/*
 * Shows an About dialog with three tabs (Info, Privacy and Legal), a tutorial launcher, a back
 * button and a privacy email link. onViewCreated passes the view to getUiControls, which looks up
 * the widgets, sets up two WebViews the same way, fills in the version, build and package text,
 * and finally clicks Info to open the default tab. onClick switches tabs by toggling visibility
 * between infoView and legalView, loading a raw HTML resource through getHtmlContentData into the
 * matching WebView, and setting the selected state of the three tab buttons. Privacy and Legal
 * share legalView, and the selected state keeps a tab from reloading when it is tapped again.
 */
package org.belrito.iris.fragments;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrito.android.umslibrary.logger.Log;

import java.io.InputStream;

import org.belrito.iris.R;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.util.CustomWebViewClient;
import org.belrito.iris.util.Utils;

/**
 * This class encapsulates the functionality of About Screen.
 * It displays Legal, info and Privacy related informations
 * User can even navigate to Tutorial from here.
 *
 */
public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = AboutFragment.class.getSimpleName();
    private View root;
    private Toolbar toolbar;
    private ImageView back;
    private Button info;
    private Button privacy;
    private Button legal;
    private ScrollView infoView;
    private WebView legalView;
    private TextView aboutHeader;
    private View copyRightFooter;
    private Button tutorial;
    private TextView sendPrivacyEmail;

    private final String infoFile = "file:///android_res/raw/info.html";
    private final String versionFile = "file:///android_asset/Version.html";
    private final String privacyFile = "file:///android_res/raw/license.html";
    private final String legalFile = "file:///android_res/raw/legal.html";

    private TextView versionNumber;
    private TextView buildNumber;
    private TextView packageName;
    /**
     * These stay empty if the package lookup below fails, so the version and build views then show
     * nothing.
     */
    private String version = "";
    private String build = "";
    private WebView webView;

    public AboutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog frame and a translucent theme, so the inflated layout supplies the whole look
        // of the screen.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent and not attached; the dialog fragment attaches the returned
        // view itself.
        root = inflater.inflate(R.layout.fragment_about, null, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getUiControls(view);
    }

    @Override
    public void getUiControls(View root) {
        infoView = (ScrollView) root.findViewById(R.id.infoView);

        webView = (WebView) root.findViewById(R.id.aboutWebView);
        // Wide viewport with overview mode fits the page width to the view; scripts and zoom are
        // off, and the background is transparent so the layout shows through.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new CustomWebViewClient(getContext()));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        info = (Button) root.findViewById(R.id.info);
        info.setOnClickListener(this);
        privacy = (Button) root.findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
        legal = (Button) root.findViewById(R.id.legal);
        legal.setOnClickListener(this);

        toolbar = (Toolbar) root.findViewById(R.id.tool_bar);
        back = (ImageView) toolbar.findViewById(R.id.back);
        Utils.tintColor(back, R.color.ContentBackground);
        back.setOnClickListener(this);

        aboutHeader = (TextView) toolbar.findViewById(R.id.about_header);
        // The about_header string carries a format placeholder that is filled with app_name.
        String formattedAboutTitle = String.format(getResources().getString(R.string.about_header), getResources().getString(R.string.app_name));
        aboutHeader.setText(formattedAboutTitle);

        copyRightFooter = root.findViewById(R.id.copyright_footer);

        PackageInfo packageInfo = null;

        // Any failure here is swallowed, leaving version and build as empty strings.
        try {
            packageInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            version = String.format(getString(R.string.version_number), packageInfo.versionName);
            // versionCode is an int, so it is turned into text before it is formatted into
            // build_number.
            build = String.format(getString(R.string.build_number), String.valueOf(packageInfo.versionCode));
        } catch (Exception e) {
        }

        versionNumber = (TextView) root.findViewById(R.id.version_name);
        buildNumber = (TextView) root.findViewById(R.id.build_number);
        packageName = (TextView) root.findViewById(R.id.packageName);

        versionNumber.setText(version);
        buildNumber.setText(build);

        String identifierText = getString(R.string.app_id) + " ";
        // Shows the app_id label, a space, and then the running package name.
        packageName.setText(identifierText + getContext().getPackageName());

        tutorial = (Button) root.findViewById(R.id.tutorial);
        tutorial.setOnClickListener(this);

        legalView = (WebView) root.findViewById(R.id.legalWebView);
        // Same settings as webView above, so the Privacy and Legal pages render like Info.
        legalView.getSettings().setUseWideViewPort(true);
        legalView.getSettings().setLoadWithOverviewMode(true);
        legalView.getSettings().setJavaScriptEnabled(false);
        legalView.getSettings().setBuiltInZoomControls(false);
        legalView.getSettings().setSupportZoom(false);
        legalView.setWebViewClient(new CustomWebViewClient(getContext()));
        legalView.setBackgroundColor(Color.TRANSPARENT);
        legalView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        sendPrivacyEmail = (TextView) root.findViewById(R.id.sendEmail);
        sendPrivacyEmail.setOnClickListener(this);

        // No tab is selected yet, so this runs the Info branch of onClick, which loads the info
        // page and leaves exactly one tab button selected.
        info.performClick();
    }

    /**
     * Reads the whole raw resource into a String for loadDataWithBaseURL. openRawResource throws
     * Resources.NotFoundException for an unknown id rather than returning null.
     */
    public String getHtmlContentData(int resource_id) {
        String response = null;
        InputStream is = getContext().getResources().openRawResource(resource_id);
        if (is != null)
            response = new String(Utils.readFully(is));
        return response;
    }

    /**
     * Setup lives in getUiControls, so these base-class hooks do nothing here.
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tutorial:
                Log.v(TAG, "Launching the Tutorial Screen");
                // Shown as a child of this dialog; the flag is set before show so the tour sees it
                // from the start.
                IrisMessengerTour mTour = new IrisMessengerTour();
                mTour.isLaunchFromHomeScreen = true;
                mTour.show(getChildFragmentManager(), IrisMessengerTour.TAG);
                break;

            case R.id.info:

                // Tapping the tab that is already selected does nothing, so the page is not
                // reloaded and no extra screen name is logged.
                if (!info.isSelected()) {
                    Log.v(TAG, "Launching the Info Tab inside the About Screen");
                    infoView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().logScreenName("About Info");
                    legalView.setVisibility(View.GONE);
                    // The base URL lets relative links and images in the HTML resolve against raw
                    // resources.
                    webView.loadDataWithBaseURL("file:///android_res/raw/", getHtmlContentData(R.raw.info), "text/html", null, null);
                    info.setSelected(true);
                    privacy.setSelected(false);
                    legal.setSelected(false);
                    copyRightFooter.setVisibility(View.VISIBLE);
                    sendPrivacyEmail.setVisibility(View.GONE);
                }
                break;

            case R.id.privacy:
                if (!privacy.isSelected()) {
                    Log.v(TAG, "Launching the Privacy Tab inside the About Screen");
                    Analytics.getInstance().logScreenName("About License");
                    infoView.setVisibility(View.GONE);
                    legalView.setVisibility(View.VISIBLE);
                    legalView.loadDataWithBaseURL("file:///android_res/raw/", getHtmlContentData(R.raw.license), "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(true);
                    legal.setSelected(false);
                    copyRightFooter.setVisibility(View.GONE);
                    sendPrivacyEmail.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.legal:
                if (!legal.isSelected()) {
                    Log.v(TAG, "Launching the License Tab inside the About Screen");
                    infoView.setVisibility(View.GONE);
                    legalView.setVisibility(View.VISIBLE);
                    Analytics.getInstance().logScreenName("About Legal");
                    // Legal reuses legalView, replacing whatever page Privacy loaded.
                    legalView.loadDataWithBaseURL("file:///android_res/raw/", getHtmlContentData(R.raw.legal), "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(false);
                    legal.setSelected(true);
                    copyRightFooter.setVisibility(View.GONE);
                    sendPrivacyEmail.setVisibility(View.GONE);
                }
                break;
            case R.id.back:
                dismiss();
                break;
            case R.id.sendEmail:
                // Left null, so sendEmail gets no recipient list.
                String email[]=null;

                String emailBody = Utils.getPrivacyData();
                // With app_name "Iris" and license_agreement "License Agreement", the subject
                // reads "-Iris- License Agreement".
                String emailSubject="-"+getResources().getString(R.string.app_name)+"- "+getResources().getString(R.string.license_agreement);

                // The privacy HTML is converted to plain text for the email body.
                Utils.sendEmail(getContext(),emailSubject,Html.fromHtml(emailBody).toString(),email);

                break;

            default:
                break;
        }

    }

}
