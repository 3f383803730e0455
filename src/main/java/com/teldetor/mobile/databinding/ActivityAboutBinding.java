/*
 * Holds typed references to the views of the activity_about layout, so callers can reach them
 * without repeated lookups. Callers either inflate the layout through one of the two inflate
 * methods, which both end in bind, or pass an already inflated tree straight to bind. bind
 * resolves every required child in a fixed order. It throws a NullPointerException naming the
 * first id it cannot find, and otherwise hands all views to the private constructor. The resulting
 * fields are final, so a binding always reflects the one tree it was built from.
 */
package com.teldetor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldetor.mobile.R;

/**
 * Instances come only from bind, because the constructor is private, and every public field is
 * non-null once construction succeeds.
 */
public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Root of the inflated tree; it is the same object as scrollView1, because bind fills both by
   * casting the view it receives.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView dialogAboutAppBuildDate;

  @NonNull
  public final TextView dialogAboutAppPackage;

  @NonNull
  public final TextView dialogAboutAppVersion;

  @NonNull
  public final ImageView dialogAboutIcon;

  @NonNull
  public final TextView dialogAboutLayoutAuthor;

  @NonNull
  public final LinearLayout dialogAboutLayoutTitle;

  @NonNull
  public final LinearLayout dialogAboutLayoutTitleText;

  @NonNull
  public final TextView dialogAboutLicense;

  @NonNull
  public final TextView dialogAboutSupport;

  @NonNull
  public final TextView dialogAboutText;

  @NonNull
  public final TextView dialogAboutTitle;

  @NonNull
  public final TextView licenses;

  /**
   * bind does not look this one up; it casts the root view itself into this field, so it equals
   * getRoot().
   */
  @NonNull
  public final ScrollView scrollView1;

  /**
   * Only stores the views and checks nothing, so bind is the one place where the presence of each
   * view is enforced.
   */
  private ActivityAboutBinding(@NonNull ScrollView rootView,
      @NonNull TextView dialogAboutAppBuildDate, @NonNull TextView dialogAboutAppPackage,
      @NonNull TextView dialogAboutAppVersion, @NonNull ImageView dialogAboutIcon,
      @NonNull TextView dialogAboutLayoutAuthor, @NonNull LinearLayout dialogAboutLayoutTitle,
      @NonNull LinearLayout dialogAboutLayoutTitleText, @NonNull TextView dialogAboutLicense,
      @NonNull TextView dialogAboutSupport, @NonNull TextView dialogAboutText,
      @NonNull TextView dialogAboutTitle, @NonNull TextView licenses,
      @NonNull ScrollView scrollView1) {
    this.rootView = rootView;
    this.dialogAboutAppBuildDate = dialogAboutAppBuildDate;
    this.dialogAboutAppPackage = dialogAboutAppPackage;
    this.dialogAboutAppVersion = dialogAboutAppVersion;
    this.dialogAboutIcon = dialogAboutIcon;
    this.dialogAboutLayoutAuthor = dialogAboutLayoutAuthor;
    this.dialogAboutLayoutTitle = dialogAboutLayoutTitle;
    this.dialogAboutLayoutTitleText = dialogAboutLayoutTitleText;
    this.dialogAboutLicense = dialogAboutLicense;
    this.dialogAboutSupport = dialogAboutSupport;
    this.dialogAboutText = dialogAboutText;
    this.dialogAboutTitle = dialogAboutTitle;
    this.licenses = licenses;
    this.scrollView1 = scrollView1;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the narrower ScrollView type instead of plain View, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is left false here and done by hand below; with attachToParent true and a null
    // parent, addView runs on null and throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a missing child throws only after the root is already
    // inside the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id in id before searching, so when a break leaves this block id names
    // exactly the view that was missing, and later ids are never tried.
    missingId: {
      id = R.id.dialog_about_app_build_date;
      TextView dialogAboutAppBuildDate = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutAppBuildDate == null) {
        break missingId;
      }

      id = R.id.dialog_about_app_package;
      TextView dialogAboutAppPackage = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutAppPackage == null) {
        break missingId;
      }

      id = R.id.dialog_about_app_version;
      TextView dialogAboutAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutAppVersion == null) {
        break missingId;
      }

      id = R.id.dialog_about_icon;
      ImageView dialogAboutIcon = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutIcon == null) {
        break missingId;
      }

      id = R.id.dialog_about_layout_author;
      TextView dialogAboutLayoutAuthor = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutLayoutAuthor == null) {
        break missingId;
      }

      id = R.id.dialog_about_layout_title;
      LinearLayout dialogAboutLayoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutLayoutTitle == null) {
        break missingId;
      }

      id = R.id.dialog_about_layout_title_text;
      LinearLayout dialogAboutLayoutTitleText = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutLayoutTitleText == null) {
        break missingId;
      }

      id = R.id.dialog_about_license;
      TextView dialogAboutLicense = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutLicense == null) {
        break missingId;
      }

      id = R.id.dialog_about_support;
      TextView dialogAboutSupport = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutSupport == null) {
        break missingId;
      }

      id = R.id.dialog_about_text;
      TextView dialogAboutText = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutText == null) {
        break missingId;
      }

      id = R.id.dialog_about_title;
      TextView dialogAboutTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogAboutTitle == null) {
        break missingId;
      }

      id = R.id.licenses;
      TextView licenses = ViewBindings.findChildViewById(rootView, id);
      if (licenses == null) {
        break missingId;
      }

      // findChildViewById searches only the views below the root, so the root itself is taken by
      // cast; a root that is not a ScrollView throws ClassCastException here.
      ScrollView scrollView1 = (ScrollView) rootView;

      return new ActivityAboutBinding((ScrollView) rootView, dialogAboutAppBuildDate,
          dialogAboutAppPackage, dialogAboutAppVersion, dialogAboutIcon, dialogAboutLayoutAuthor,
          dialogAboutLayoutTitle, dialogAboutLayoutTitleText, dialogAboutLicense, dialogAboutSupport,
          dialogAboutText, dialogAboutTitle, licenses, scrollView1);
    }
    // For example, if R.id.licenses is absent, getResourceName gives a name in package:type/entry
    // form such as com.teldetor.mobile:id/licenses, and the message ends with it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
