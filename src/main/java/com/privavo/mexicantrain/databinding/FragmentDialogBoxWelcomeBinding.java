/*
 * Holds typed references to the views of the welcome dialog layout: a RelativeLayout root, a
 * background image, a message TextView, a button row and the startBtn and playOnlineBtn buttons.
 * Both inflate() overloads create R.layout.fragment_dialog_box_welcome and delegate to bind(),
 * which can also wrap a view inflated by other means. bind() looks up the five children in a fixed
 * order and constructs the binding only if every one is present, so no field is null afterwards.
 * Otherwise it throws a NullPointerException naming the first absent view.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

public final class FragmentDialogBoxWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  @NonNull
  public final Button playOnlineBtn;

  @NonNull
  public final Button startBtn;

  @NonNull
  public final TextView txtMessage;

  /**
   * Stores the views as given, because bind() has already done the null checks and the root cast.
   */
  private FragmentDialogBoxWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull Button playOnlineBtn, @NonNull Button startBtn, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.playOnlineBtn = playOnlineBtn;
    this.startBtn = startBtn;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBoxWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogBoxWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for LayoutParams here. Attachment waits until after inflation so the
    // root, not the parent, is returned.
    View root = inflater.inflate(R.layout.fragment_dialog_box_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If startBtn is the only view missing, the lookups for the three views before it succeed, id
   * holds R.id.startBtn at the break, and the message names startBtn.
   */
  @NonNull
  public static FragmentDialogBoxWelcomeBinding bind(@NonNull View rootView) {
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

      id = R.id.playOnlineBtn;
      Button playOnlineBtn = ViewBindings.findChildViewById(rootView, id);
      if (playOnlineBtn == null) {
        break missingId;
      }

      id = R.id.startBtn;
      Button startBtn = ViewBindings.findChildViewById(rootView, id);
      if (startBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      return new FragmentDialogBoxWelcomeBinding((RelativeLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, playOnlineBtn, startBtn, txtMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
