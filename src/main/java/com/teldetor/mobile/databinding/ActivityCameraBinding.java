/*
 * Collects the nineteen required views of the activity_camera layout into final fields: one input
 * surface and view, four numbered output surface and view pairs, and the controls and logo.
 * inflate creates the tree and delegates to bind, which resolves each id in declaration order. On
 * the first absent view, bind aborts with a NullPointerException carrying that id's resource name.
 * Two of the field types, CroppedView and CameraPhotoButton, are app classes, and bind checks
 * their type only through the implicit cast on each lookup result.
 */
package com.teldetor.mobile.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldetor.mobile.CameraPhotoButton;
import com.teldetor.mobile.CroppedView;
import com.teldetor.mobile.R;

/**
 * Instances hold the views exactly as found; nothing here reads or changes their state.
 */
public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final CheckBox flash;

  @NonNull
  public final ImageButton gallery;

  @NonNull
  public final ImageButton hangup;

  /**
   * The input and each of the four outputs have one SurfaceView field and one CroppedView field,
   * and bind requires all ten.
   */
  @NonNull
  public final SurfaceView inputSurface;

  @NonNull
  public final CroppedView inputView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final LinearLayout logoLayout;

  /**
   * The suffixes 1 to 4 match the ids output_surface1 to output_surface4 one to one; a further
   * output needs a field, a constructor parameter and a lookup in bind.
   */
  @NonNull
  public final SurfaceView outputSurface1;

  @NonNull
  public final SurfaceView outputSurface2;

  @NonNull
  public final SurfaceView outputSurface3;

  @NonNull
  public final SurfaceView outputSurface4;

  @NonNull
  public final CroppedView outputView1;

  @NonNull
  public final CroppedView outputView2;

  @NonNull
  public final CroppedView outputView3;

  @NonNull
  public final CroppedView outputView4;

  @NonNull
  public final CameraPhotoButton photo;

  @NonNull
  public final CheckBox speaker;

  @NonNull
  public final CheckBox switchCamera;

  /**
   * Parameter order must match the argument order in bind exactly; many parameters share a type,
   * so a swap still compiles and silently stores the wrong view in a field.
   */
  private ActivityCameraBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonsLayout, @NonNull CheckBox flash, @NonNull ImageButton gallery,
      @NonNull ImageButton hangup, @NonNull SurfaceView inputSurface,
      @NonNull CroppedView inputView, @NonNull ImageView logo, @NonNull LinearLayout logoLayout,
      @NonNull SurfaceView outputSurface1, @NonNull SurfaceView outputSurface2,
      @NonNull SurfaceView outputSurface3, @NonNull SurfaceView outputSurface4,
      @NonNull CroppedView outputView1, @NonNull CroppedView outputView2,
      @NonNull CroppedView outputView3, @NonNull CroppedView outputView4,
      @NonNull CameraPhotoButton photo, @NonNull CheckBox speaker,
      @NonNull CheckBox switchCamera) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.flash = flash;
    this.gallery = gallery;
    this.hangup = hangup;
    this.inputSurface = inputSurface;
    this.inputView = inputView;
    this.logo = logo;
    this.logoLayout = logoLayout;
    this.outputSurface1 = outputSurface1;
    this.outputSurface2 = outputSurface2;
    this.outputSurface3 = outputSurface3;
    this.outputSurface4 = outputSurface4;
    this.outputView1 = outputView1;
    this.outputView2 = outputView2;
    this.outputView3 = outputView3;
    this.outputView4 = outputView4;
    this.photo = photo;
    this.speaker = speaker;
    this.switchCamera = switchCamera;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Same object that bind received, narrowed to RelativeLayout.
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root gets no layout params from a container and
    // stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater size the root for that parent without
    // adding it; attaching happens below only when asked, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is written to id before its lookup, so a break leaves id on the missing view. For
    // example, with output_surface3 absent, output_surface1 and output_surface2 are found, the
    // rest are skipped, and the message names output_surface3.
    missingId: {
      id = R.id.buttons_layout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.flash;
      CheckBox flash = ViewBindings.findChildViewById(rootView, id);
      if (flash == null) {
        break missingId;
      }

      id = R.id.gallery;
      ImageButton gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.hangup;
      ImageButton hangup = ViewBindings.findChildViewById(rootView, id);
      if (hangup == null) {
        break missingId;
      }

      id = R.id.input_surface;
      SurfaceView inputSurface = ViewBindings.findChildViewById(rootView, id);
      if (inputSurface == null) {
        break missingId;
      }

      id = R.id.input_view;
      // findChildViewById returns its result at the declared type, so a view with this id that is
      // not a CroppedView throws ClassCastException here instead of the missing-view
      // NullPointerException.
      CroppedView inputView = ViewBindings.findChildViewById(rootView, id);
      if (inputView == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.logo_layout;
      LinearLayout logoLayout = ViewBindings.findChildViewById(rootView, id);
      if (logoLayout == null) {
        break missingId;
      }

      id = R.id.output_surface1;
      SurfaceView outputSurface1 = ViewBindings.findChildViewById(rootView, id);
      if (outputSurface1 == null) {
        break missingId;
      }

      id = R.id.output_surface2;
      SurfaceView outputSurface2 = ViewBindings.findChildViewById(rootView, id);
      if (outputSurface2 == null) {
        break missingId;
      }

      id = R.id.output_surface3;
      SurfaceView outputSurface3 = ViewBindings.findChildViewById(rootView, id);
      if (outputSurface3 == null) {
        break missingId;
      }

      id = R.id.output_surface4;
      SurfaceView outputSurface4 = ViewBindings.findChildViewById(rootView, id);
      if (outputSurface4 == null) {
        break missingId;
      }

      id = R.id.output_view1;
      CroppedView outputView1 = ViewBindings.findChildViewById(rootView, id);
      if (outputView1 == null) {
        break missingId;
      }

      id = R.id.output_view2;
      CroppedView outputView2 = ViewBindings.findChildViewById(rootView, id);
      if (outputView2 == null) {
        break missingId;
      }

      id = R.id.output_view3;
      CroppedView outputView3 = ViewBindings.findChildViewById(rootView, id);
      if (outputView3 == null) {
        break missingId;
      }

      id = R.id.output_view4;
      CroppedView outputView4 = ViewBindings.findChildViewById(rootView, id);
      if (outputView4 == null) {
        break missingId;
      }

      id = R.id.photo;
      // The same typed-lookup rule applies here: the view with id photo must be a
      // CameraPhotoButton.
      CameraPhotoButton photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.speaker;
      CheckBox speaker = ViewBindings.findChildViewById(rootView, id);
      if (speaker == null) {
        break missingId;
      }

      id = R.id.switch_camera;
      CheckBox switchCamera = ViewBindings.findChildViewById(rootView, id);
      if (switchCamera == null) {
        break missingId;
      }

      // The root is cast, not looked up, and a root of any other class throws ClassCastException.
      return new ActivityCameraBinding((RelativeLayout) rootView, buttonsLayout, flash, gallery,
          hangup, inputSurface, inputView, logo, logoLayout, outputSurface1, outputSurface2,
          outputSurface3, outputSurface4, outputView1, outputView2, outputView3, outputView4, photo,
          speaker, switchCamera);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
