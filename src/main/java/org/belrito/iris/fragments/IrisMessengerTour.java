/*
 * Shows a full-screen translucent dialog that hosts a bundled HTML tutorial in a WebView. The page
 * calls back into Java through an object exposed as "Android" to fetch button labels and each
 * page's title and description. When the page reports that the tour is finished, the dialog either
 * just closes or, if it was not launched from the home screen, opens the login screen and finishes
 * the current activity. A dismiss listener supplied by the caller is forwarded when the dialog
 * closes.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.belrito.iris.R;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.analytics.Analytics;

public class IrisMessengerTour extends BaseDialogFragment
{
  private WebView loadTour;
  private View root;
  private DialogInterface.OnDismissListener dismissListener;
  public static final String TAG = IrisMessengerTour.class.getSimpleName();
  /**
   * Must be set before the dialog is shown; it chooses between the Close and Skip labels and
   * decides whether finishing the tour leads to login.
   */
  public boolean isLaunchFromHomeScreen = false;

  public DialogInterface.OnDismissListener getDismissListener()
  {
    return dismissListener;
  }

  public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
  {
    this.dismissListener = dismissListener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Analytics.getInstance().logScreenName("Tutorial");
    setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    root = inflater.inflate(R.layout.fragment_iris_tour, null, false);
    // Only a listener set before the view is created is attached to the dialog here; onDismiss
    // also forwards to it.
    if (dismissListener != null)
    {
      getDialog().setOnDismissListener(dismissListener);
    }
    return root;
  }

  @Override
  public void onViewCreated(View root, Bundle savedInstanceState)
  {
    super.onViewCreated(root, savedInstanceState);
    loadTour = (WebView) root.findViewById(R.id.loadTour);
    // Page scripts can call only the methods of WebAppInterface that are marked with
    // @JavascriptInterface, through the global name "Android".
    loadTour.addJavascriptInterface(new WebAppInterface(), "Android");
    loadTour.getSettings().setUseWideViewPort(true);
    loadTour.getSettings().setLoadWithOverviewMode(true);
    loadTour.getSettings().setJavaScriptEnabled(true);
    loadTour.getSettings().setBuiltInZoomControls(false);
    loadTour.getSettings().setSupportZoom(false);
    // A fully transparent background lets the translucent dialog theme show through the page.
    loadTour.setBackgroundColor(0x00000000);
    loadTour.loadUrl("file:///android_asset/tutorial.html");
  }

  public void skipTour(int position)
  {
    if (isLaunchFromHomeScreen) {
      dismiss();
    } else {
      // Login is started before the dialog is dismissed and the host activity is finished.
      startActivity(new Intent(getActivity(), LoginActivity.class));
      dismiss();
      getActivity().finish();
    }
  }



  @Override
  public void getUiControls(View root)
  {
  }

  class WebAppInterface {
    @JavascriptInterface
    public void tourCompleted(int position){
      skipTour(position);
    }

    @JavascriptInterface
    public String getSkipText(){
      return getResources().getString((isLaunchFromHomeScreen ? R.string.close : R.string.skip));
    }

    @JavascriptInterface
    public String getGetStartedText(){
      return getResources().getString(R.string.get_started);
    }

    @JavascriptInterface
    public String getTourTitle(int index){
      // The page passes a zero-based index, so index 0 maps to "tutorial_page1_title"; if no such
      // string exists, getIdentifier returns 0 and getString then throws
      // Resources.NotFoundException.
      String title = "tutorial_page"+(index+1)+"_title";
      int resourceId = getResources().getIdentifier(title, "string", getApplicationContext().getPackageName());
      return getResources().getString(resourceId);

    }

    @JavascriptInterface
    public String getTourDescription(int index){
      // The description lookup follows the same naming and index rule as getTourTitle.
      String description = "tutorial_page"+(index+1)+"_description";
      int resourceId = getResources().getIdentifier(description, "string", getApplicationContext().getPackageName());
      return getResources().getString(resourceId);

    }
  }

  @Override
  public void initialize()
  {
  }

  @Override
  public void bindCallbacks()
  {
  }

  @Override
  public void requestData()
  {


  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // The caller's listener is invoked after the base class has handled the dismissal.
    super.onDismiss(dialog);
    if (dismissListener != null)
    {
      dismissListener.onDismiss(dialog);
    }
  }

}
