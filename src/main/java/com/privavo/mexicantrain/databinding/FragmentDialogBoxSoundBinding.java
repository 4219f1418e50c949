/*
 * Holds typed references to the views of the sound dialog layout: a FrameLayout root, a background
 * image, a message TextView, a button row and on and off buttons. inflate() creates
 * R.layout.fragment_dialog_box_sound and passes its root to bind(), the single place where
 * instances are made. bind() requires all five children to be found by id, and when they are,
 * every field is non-null. When one is missing, the id of the first gap goes into a
 * NullPointerException message.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

public final class FragmentDialogBoxSoundBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  @NonNull
  public final Button offBtn;

  @NonNull
  public final Button onBtn;

  @NonNull
  public final TextView txtMessage;

  private FragmentDialogBoxSoundBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull Button offBtn, @NonNull Button onBtn, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.offBtn = offBtn;
    this.onBtn = onBtn;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching, so the returned root has no parent until a
   * caller adds it.
   */
  @NonNull
  public static FragmentDialogBoxSoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogBoxSoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind() needs to cast
    // to FrameLayout. Adding it to parent is a separate step.
    View root = inflater.inflate(R.layout.fragment_dialog_box_sound, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogBoxSoundBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in 'id' for the error message.
    int id;
    missingId: {
      id = R.id.buttonLinearLayout;
      LinearLayout buttonLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLinearLayout == null) {
        break missingId;
      }

      id = R.id.dialogBoxBackground;
      ImageView dialogBoxBackground = ViewBindings.findChildViewById(rootView, id);
      if (dialogBoxBackground == null) {
        break missingId;
      }

      id = R.id.offBtn;
      Button offBtn = ViewBindings.findChildViewById(rootView, id);
      if (offBtn == null) {
        break missingId;
      }

      id = R.id.onBtn;
      Button onBtn = ViewBindings.findChildViewById(rootView, id);
      if (onBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // The cast happens after the lookups, so a root of another type passes every null check and
      // then fails with ClassCastException.
      return new FragmentDialogBoxSoundBinding((FrameLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, offBtn, onBtn, txtMessage);
    }
    // Resources.getResourceName turns the int id back into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
