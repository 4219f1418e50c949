/*
 * Holds typed references to the views of the who dialog layout: a RelativeLayout root, a
 * background image, a message TextView, a button row and a single okBtn. inflate() creates
 * R.layout.fragment_dialog_box_who and ends in bind(), which can also wrap a view inflated
 * elsewhere. bind() resolves four children by id and takes dialogBoxWho straight from the root,
 * then builds the binding. A missing child throws a NullPointerException naming it.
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

public final class FragmentDialogBoxWhoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView dialogBoxBackground;

  /**
   * Same object as rootView and getRoot(), because bind() casts the root instead of searching for
   * it.
   */
  @NonNull
  public final RelativeLayout dialogBoxWho;

  @NonNull
  public final Button okBtn;

  @NonNull
  public final TextView txtMessage;

  private FragmentDialogBoxWhoBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView dialogBoxBackground,
      @NonNull RelativeLayout dialogBoxWho, @NonNull Button okBtn, @NonNull TextView txtMessage) {
    this.rootView = rootView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.dialogBoxBackground = dialogBoxBackground;
    this.dialogBoxWho = dialogBoxWho;
    this.okBtn = okBtn;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDialogBoxWhoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDialogBoxWhoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind() receives the RelativeLayout root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_dialog_box_who, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDialogBoxWhoBinding bind(@NonNull View rootView) {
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

      // No lookup and no id update: the root view itself fills this field, so a root that is not a
      // RelativeLayout fails here with ClassCastException instead of a missing-view error.
      RelativeLayout dialogBoxWho = (RelativeLayout) rootView;

      id = R.id.okBtn;
      Button okBtn = ViewBindings.findChildViewById(rootView, id);
      if (okBtn == null) {
        break missingId;
      }

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      return new FragmentDialogBoxWhoBinding((RelativeLayout) rootView, buttonLinearLayout,
          dialogBoxBackground, dialogBoxWho, okBtn, txtMessage);
    }
    // Only reached by a break, so id always holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
