/*
 * Holds typed references to the views of the new-game dialog layout: a FrameLayout root, a
 * background image, a message TextView, a button row and yes and no buttons. inflate() creates
 * R.layout.fragment_dialog_box_new_game and hands its root to bind(), which can also wrap an
 * already inflated view. bind() finds all five children by id before building the instance, so
 * every field is non-null on return. Any missing child ends binding with a NullPointerException
 * naming it.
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

public final class FragmentDialogBoxNewGameBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  @NonNull
  public final Button noBtn;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final Button yesBtn;

  /**
   * Only bind() calls this, after each view argument has passed its null check.
   */
  private FragmentDialogBoxNewGameBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull Button noBtn, @NonNull TextView txtMessage, @NonNull Button yesBtn) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.noBtn = noBtn;
    this.txtMessage = txtMessage;
    this.yesBtn = yesBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBoxNewGameBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is created detached and has no parent to
    // derive LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogBoxNewGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the returned view is the layout root, not the parent.
    // Attaching, if asked for, happens next and requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_dialog_box_new_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogBoxNewGameBinding bind(@NonNull View rootView) {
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

      id = R.id.noBtn;
      Button noBtn = ViewBindings.findChildViewById(rootView, id);
      if (noBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.yesBtn;
      Button yesBtn = ViewBindings.findChildViewById(rootView, id);
      if (yesBtn == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root that is not a FrameLayout shows
      // up as ClassCastException rather than as the missing-view error.
      return new FragmentDialogBoxNewGameBinding((FrameLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, noBtn, txtMessage, yesBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
