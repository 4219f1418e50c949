/*
 * Holds typed references to the views of the rnd-game-win dialog layout: a RelativeLayout root, a
 * background image, a message TextView, a button row and the rndGameBtn and scoreboardBtn buttons.
 * Both inflate() overloads create R.layout.fragment_dialog_box_rnd_game_win and finish in bind(),
 * which can also be given a view inflated elsewhere. bind() fills all five child fields from id
 * lookups before constructing, so each child field is non-null in a returned binding. The first
 * lookup that fails throws instead.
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

public final class FragmentDialogBoxRndGameWinBinding implements ViewBinding {
  /**
   * Exposed through getRoot() with its RelativeLayout type, so callers get RelativeLayout methods
   * without casting.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  @NonNull
  public final Button rndGameBtn;

  @NonNull
  public final Button scoreboardBtn;

  @NonNull
  public final TextView txtMessage;

  private FragmentDialogBoxRndGameWinBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull Button rndGameBtn, @NonNull Button scoreboardBtn, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.rndGameBtn = rndGameBtn;
    this.scoreboardBtn = scoreboardBtn;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBoxRndGameWinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogBoxRndGameWinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeps attachToRoot false so the call returns the inflated root. The parent, when given,
    // still supplies the LayoutParams type.
    View root = inflater.inflate(R.layout.fragment_dialog_box_rnd_game_win, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true fails here with a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks buttonLinearLayout, dialogBoxBackground, rndGameBtn, scoreboardBtn, then txtMessage. If
   * only txtMessage were absent, the four earlier lookups would succeed and the error would name
   * txtMessage.
   */
  @NonNull
  public static FragmentDialogBoxRndGameWinBinding bind(@NonNull View rootView) {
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

      id = R.id.rndGameBtn;
      Button rndGameBtn = ViewBindings.findChildViewById(rootView, id);
      if (rndGameBtn == null) {
        break missingId;
      }

      id = R.id.scoreboardBtn;
      Button scoreboardBtn = ViewBindings.findChildViewById(rootView, id);
      if (scoreboardBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      return new FragmentDialogBoxRndGameWinBinding((RelativeLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, rndGameBtn, scoreboardBtn, txtMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
