/*
 * Binds the login screen's view fields to views found by resource id and routes taps to the
 * activity's one onClick handler. The unbind method later clears the same fields. Every lookup is
 * required, so bind only works once the layout holding all sixteen ids exists. Six of the views
 * also get a click listener. All six listeners forward to the same onClick, which tells the views
 * apart by id.
 */
package org.belrito.iris.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import org.belrito.iris.R;

/**
 * Generic over T so one binder serves LoginActivity and any subclass. The bound fields are
 * package-private in LoginActivity, which lets this class in the same package assign them
 * directly.
 */
public class LoginActivity$$ViewBinder<T extends LoginActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error naming the described field when the id is absent from the
    // source. A layout missing any of these ids stops bind at that point instead of leaving a null
    // field.
    view = finder.findRequiredView(source, R.id.login_username, "field 'userNameTF'");
    target.userNameTF = finder.castView(view, R.id.login_username, "field 'userNameTF'");
    view = finder.findRequiredView(source, R.id.login_password, "field 'passwordTF'");
    target.passwordTF = finder.castView(view, R.id.login_password, "field 'passwordTF'");
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNoTF'");
    target.phoneNoTF = finder.castView(view, R.id.phone_number, "field 'phoneNoTF'");
    view = finder.findRequiredView(source, R.id.xsiAction, "field 'xsiActionTF'");
    target.xsiActionTF = finder.castView(view, R.id.xsiAction, "field 'xsiActionTF'");
    view = finder.findRequiredView(source, R.id.serverAddress, "field 'serverAddTF'");
    target.serverAddTF = finder.castView(view, R.id.serverAddress, "field 'serverAddTF'");
    // The description names both the field and the method because this view also gets a click
    // listener below. The cast call repeats only the field part for its error message.
    view = finder.findRequiredView(source, R.id.about, "field 'aboutTV' and method 'onClick'");
    target.aboutTV = finder.castView(view, R.id.about, "field 'aboutTV'");
    // DebouncingOnClickListener ignores further debounced clicks until the main thread has handled
    // the first one, so a rapid double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.optionTextView, "field 'actionTV' and method 'onClick'");
    target.actionTV = finder.castView(view, R.id.optionTextView, "field 'actionTV'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.forgotPassword, "field 'forgotPwd' and method 'onClick'");
    target.forgotPwd = finder.castView(view, R.id.forgotPassword, "field 'forgotPwd'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.signIn, "field 'signInButton' and method 'onClick'");
    target.signInButton = finder.castView(view, R.id.signIn, "field 'signInButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Plain View fields need no cast, so the found view is assigned as it is.
    view = finder.findRequiredView(source, R.id.loadingView, "field 'loadingView'");
    target.loadingView = view;
    view = finder.findRequiredView(source, R.id.cancel, "field 'cancel' and method 'onClick'");
    target.cancel = finder.castView(view, R.id.cancel, "field 'cancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.server_address_panel, "field 'serverAddressPanel'");
    target.serverAddressPanel = view;
    view = finder.findRequiredView(source, R.id.phone_number_panel, "field 'phoneNumberPanel'");
    target.phoneNumberPanel = view;
    view = finder.findRequiredView(source, R.id.xsiaction_panel, "field 'xsiActionPanel'");
    target.xsiActionPanel = view;
    view = finder.findRequiredView(source, R.id.userInputView, "field 'userInputView'");
    target.userInputView = view;
    view = finder.findRequiredView(source, R.id.logo, "field 'mLogo' and method 'onClick'");
    target.mLogo = finder.castView(view, R.id.logo, "field 'mLogo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Nulls exactly the sixteen fields that bind set, in the same order. The click listeners are
   * left on the views.
   */
  @Override public void unbind(T target) {
    target.userNameTF = null;
    target.passwordTF = null;
    target.phoneNoTF = null;
    target.xsiActionTF = null;
    target.serverAddTF = null;
    target.aboutTV = null;
    target.actionTV = null;
    target.forgotPwd = null;
    target.signInButton = null;
    target.loadingView = null;
    target.cancel = null;
    target.serverAddressPanel = null;
    target.phoneNumberPanel = null;
    target.xsiActionPanel = null;
    target.userInputView = null;
    target.mLogo = null;
  }
}
