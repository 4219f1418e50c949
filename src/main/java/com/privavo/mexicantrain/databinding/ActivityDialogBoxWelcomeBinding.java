/*
 * View binding for the welcome dialog layout: inflate loads the layout, and bind looks up its four
 * required child views by ID and wraps them with the root. If any of them is missing, bind throws
 * with that view's resource name.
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

import com.privavo.mexicantrain.R;

/**
 * Holds typed references to the root RelativeLayout and four of its children, all non-null after a
 * successful bind.
 */
public final class ActivityDialogBoxWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  @NonNull
  public final Button startBtn;

  @NonNull
  public final TextView txtMessage;

  /**
   * Private, so instances come only from bind, which first checks that every view exists.
   */
  private ActivityDialogBoxWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull Button startBtn, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.startBtn = startBtn;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDialogBoxWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDialogBoxWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching and then added by hand, so bind always gets the
    // layout's own root view. When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_dialog_box_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDialogBoxWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before it runs, so after a break id names the view that was not found.
    missingId: {
      id = R.id.buttonLinearLayout;
      LinearLayout buttonLinearLayout = (LinearLayout) rootView.findViewById(id);
      if (buttonLinearLayout == null) {
        break missingId;
      }

      id = R.id.dialogBoxBackground;
      ImageView dialogBoxBackground = (ImageView) rootView.findViewById(id);
      if (dialogBoxBackground == null) {
        break missingId;
      }

      id = R.id.startBtn;
      Button startBtn = (Button) rootView.findViewById(id);
      if (startBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = (TextView) rootView.findViewById(id);
      if (txtMessage == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new ActivityDialogBoxWelcomeBinding((RelativeLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, startBtn, txtMessage);
    }
    // The missing ID is turned into its resource name so the error names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
