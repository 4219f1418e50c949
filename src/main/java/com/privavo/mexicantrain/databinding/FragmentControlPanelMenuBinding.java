/*
 * Holds typed references to the views of the control panel menu layout: a FrameLayout root, a
 * background image, a button row and six buttons for background, close, instructions, new game,
 * scoreboard and sound. The inflate() overloads create R.layout.fragment_control_panel_menu and
 * pass its root to bind(), which can also wrap a view inflated elsewhere. bind() finds all eight
 * children by id before calling the private constructor, so each public field is non-null in any
 * instance it returns. The first child it cannot find ends the binding with a
 * NullPointerException.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

public final class FragmentControlPanelMenuBinding implements ViewBinding {
  /**
   * Returned by getRoot(). Because of the FrameLayout type, bind() needs the layout's root to be a
   * FrameLayout, or its final cast throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button backgroundBtn;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button closeBtn;

  @NonNull
  public final ImageView controlPanelBackground;

  @NonNull
  public final Button instructionsBtn;

  @NonNull
  public final Button newGameBtn;

  @NonNull
  public final Button scoreboardBtn;

  @NonNull
  public final Button soundBtn;

  /**
   * Private, so instances come only from bind(), after every argument has been checked for null.
   */
  private FragmentControlPanelMenuBinding(@NonNull FrameLayout rootView,
      @NonNull Button backgroundBtn, @NonNull LinearLayout buttonLayout,
      @NonNull Button closeBtn, @NonNull ImageView controlPanelBackground,
      @NonNull Button instructionsBtn, @NonNull Button newGameBtn,
      @NonNull Button scoreboardBtn, @NonNull Button soundBtn) {
    this.rootView = rootView;
    this.backgroundBtn = backgroundBtn;
    this.buttonLayout = buttonLayout;
    this.closeBtn = closeBtn;
    this.controlPanelBackground = controlPanelBackground;
    this.instructionsBtn = instructionsBtn;
    this.newGameBtn = newGameBtn;
    this.scoreboardBtn = scoreboardBtn;
    this.soundBtn = soundBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentControlPanelMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentControlPanelMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so LayoutInflater can build the root's LayoutParams from it, but never
    // attaches here. With attachToRoot true, inflate() would return the parent, and bind() must
    // get the layout's own root.
    View root = inflater.inflate(R.layout.fragment_control_panel_menu, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, since nothing checks it before
      // this call.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first gap, so if both closeBtn and soundBtn were
   * absent the message would name closeBtn.
   */
  @NonNull
  public static FragmentControlPanelMenuBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in 'id' for the error message.
    int id;
    missingId: {
      id = R.id.backgroundBtn;
      Button backgroundBtn = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBtn == null) {
        break missingId;
      }

      id = R.id.buttonLayout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      Button closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.controlPanelBackground;
      ImageView controlPanelBackground = ViewBindings.findChildViewById(rootView, id);
      if (controlPanelBackground == null) {
        break missingId;
      }

      id = R.id.instructionsBtn;
      Button instructionsBtn = ViewBindings.findChildViewById(rootView, id);
      if (instructionsBtn == null) {
        break missingId;
      }

      id = R.id.newGameBtn;
      Button newGameBtn = ViewBindings.findChildViewById(rootView, id);
      if (newGameBtn == null) {
        break missingId;
      }

      id = R.id.scoreboardBtn;
      Button scoreboardBtn = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardBtn == null) {
        break missingId;
      }

      id = R.id.soundBtn;
      Button soundBtn = ViewBindings.findChildViewById(rootView, id);
      if (soundBtn == null) {
        break missingId;
      }

      return new FragmentControlPanelMenuBinding((FrameLayout) rootView, backgroundBtn,
          buttonLayout, closeBtn, controlPanelBackground, instructionsBtn, newGameBtn,
          scoreboardBtn, soundBtn);
    }
    // Converts the int id to its resource name, such as package:id/name, so the message points at
    // the view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
