/*
 * Binds the activity_capture layout, with a RelativeLayout root, five looked-up children and a
 * layout field. inflate creates the tree and calls bind. bind resolves the children in order and
 * either throws a NullPointerException naming the first missing id or builds the binding through
 * the private constructor.
 */
package com.teldetor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldetor.mobile.R;

public final class ActivityCaptureBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText comments;

  /**
   * Points at the root itself, the same object that getRoot returns.
   */
  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final Button reject;

  @NonNull
  public final Button sendBatch;

  @NonNull
  public final Button takeAnotherPhoto;

  private ActivityCaptureBinding(@NonNull RelativeLayout rootView, @NonNull EditText comments,
      @NonNull RelativeLayout layout, @NonNull ImageView photo, @NonNull Button reject,
      @NonNull Button sendBatch, @NonNull Button takeAnotherPhoto) {
    this.rootView = rootView;
    this.comments = comments;
    this.layout = layout;
    this.photo = photo;
    this.reject = reject;
    this.sendBatch = sendBatch;
    this.takeAnotherPhoto = takeAnotherPhoto;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false here; the view is added below only when requested, and that
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress, so after a break it identifies the missing view.
    missingId: {
      id = R.id.comments;
      EditText comments = ViewBindings.findChildViewById(rootView, id);
      if (comments == null) {
        break missingId;
      }

      // Assigned from the root instead of searched, because the child lookup never matches
      // rootView itself, and a non-RelativeLayout root throws ClassCastException here. This step
      // leaves id unchanged, so a missing photo view still reports R.id.photo.
      RelativeLayout layout = (RelativeLayout) rootView;

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.reject;
      Button reject = ViewBindings.findChildViewById(rootView, id);
      if (reject == null) {
        break missingId;
      }

      id = R.id.send_batch;
      Button sendBatch = ViewBindings.findChildViewById(rootView, id);
      if (sendBatch == null) {
        break missingId;
      }

      id = R.id.take_another_photo;
      Button takeAnotherPhoto = ViewBindings.findChildViewById(rootView, id);
      if (takeAnotherPhoto == null) {
        break missingId;
      }

      return new ActivityCaptureBinding((RelativeLayout) rootView, comments, layout, photo, reject,
          sendBatch, takeAnotherPhoto);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
