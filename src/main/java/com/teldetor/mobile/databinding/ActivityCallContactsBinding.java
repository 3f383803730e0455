/*
 * Binds the nine required child views of the activity_call_contacts layout in three steps: inflate
 * the layout, look up its children, and store them in final fields. bind checks the children in
 * turn and throws a NullPointerException naming the first absent one, so a returned binding never
 * holds a null view.
 */
package com.teldetor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldetor.mobile.R;

/**
 * The root is a RelativeLayout, and the constructor is private, so bind is the only way to obtain
 * an instance.
 */
public final class ActivityCallContactsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton addContact;

  @NonNull
  public final Button call;

  /**
   * Typed as plain View, so any view class carrying this id satisfies bind.
   */
  @NonNull
  public final View divider;

  /**
   * Looked up under the framework id android.R.id.empty rather than an app id; list is the only
   * other child that does this.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout footerlayout;

  @NonNull
  public final ExpandableListView list;

  @NonNull
  public final LinearLayout listviewlayout;

  @NonNull
  public final EditText search;

  @NonNull
  public final Button sendEmail;

  private ActivityCallContactsBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton addContact, @NonNull Button call, @NonNull View divider,
      @NonNull TextView empty, @NonNull LinearLayout footerlayout,
      @NonNull ExpandableListView list, @NonNull LinearLayout listviewlayout,
      @NonNull EditText search, @NonNull Button sendEmail) {
    this.rootView = rootView;
    this.addContact = addContact;
    this.call = call;
    this.divider = divider;
    this.empty = empty;
    this.footerlayout = footerlayout;
    this.list = list;
    this.listviewlayout = listviewlayout;
    this.search = search;
    this.sendEmail = sendEmail;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so nothing can be attached and the root gets no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below, so the root is added with params the inflater computed
    // from parent; attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_call_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallContactsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id of the last lookup attempted, so after a break it is the first
    // missing one.
    missingId: {
      id = R.id.add_contact;
      ImageButton addContact = ViewBindings.findChildViewById(rootView, id);
      if (addContact == null) {
        break missingId;
      }

      id = R.id.call;
      Button call = ViewBindings.findChildViewById(rootView, id);
      if (call == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Framework ids go through the same lookup; if this view is absent, the error reads Missing
      // required view with ID: android:id/empty.
      id = android.R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.footerlayout;
      LinearLayout footerlayout = ViewBindings.findChildViewById(rootView, id);
      if (footerlayout == null) {
        break missingId;
      }

      id = android.R.id.list;
      ExpandableListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.listviewlayout;
      LinearLayout listviewlayout = ViewBindings.findChildViewById(rootView, id);
      if (listviewlayout == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.send_email;
      Button sendEmail = ViewBindings.findChildViewById(rootView, id);
      if (sendEmail == null) {
        break missingId;
      }

      // This cast throws ClassCastException if bind receives a root that is not a RelativeLayout.
      return new ActivityCallContactsBinding((RelativeLayout) rootView, addContact, call, divider,
          empty, footerlayout, list, listviewlayout, search, sendEmail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
