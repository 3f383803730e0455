/*
 * Binds the activity_contacts layout, a LinearLayout root with five required children, through the
 * inflate-then-bind sequence. bind stops at the first child it cannot find and throws a
 * NullPointerException whose message names that id.
 */
package com.teldetor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldetor.mobile.R;

public final class ActivityContactsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addContact;

  @NonNull
  public final RelativeLayout buttons;

  /**
   * Declared as plain View, so bind accepts any view class that carries the divider id.
   */
  @NonNull
  public final View divider;

  /**
   * Uses the app's own R.id.empty, whereas the call-contacts binding looks up the framework id; a
   * layout that uses android:id/empty instead would fail this lookup.
   */
  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  private ActivityContactsBinding(@NonNull LinearLayout rootView, @NonNull Button addContact,
      @NonNull RelativeLayout buttons, @NonNull View divider, @NonNull TextView empty,
      @NonNull ListView list) {
    this.rootView = rootView;
    this.addContact = addContact;
    this.buttons = buttons;
    this.divider = divider;
    this.empty = empty;
    this.list = list;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs the root's layout params here; adding happens below, and
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_contacts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so the thrown message names the first absent view; with
    // R.id.list missing, the message ends in id/list.
    missingId: {
      id = R.id.add_contact;
      Button addContact = ViewBindings.findChildViewById(rootView, id);
      if (addContact == null) {
        break missingId;
      }

      id = R.id.buttons;
      RelativeLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Throws ClassCastException if the root handed to bind is not a LinearLayout.
      return new ActivityContactsBinding((LinearLayout) rootView, addContact, buttons, divider,
          empty, list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
