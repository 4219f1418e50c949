/*
 * Holds typed references to the views of the player layout: a FrameLayout root, the TextViews
 * dboxCalloutTxt, inHand, openTrainTxt and playerName, the placard and target images, and the
 * targetLayout ConstraintLayout. inflate() creates R.layout.player and passes its root to bind(),
 * which can also be called on an existing view. bind() looks up seven children by id and reuses
 * the root itself as frameLayout, so every field is non-null once it returns. The first missing
 * child throws a NullPointerException naming it.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

public final class PlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView dboxCalloutTxt;

  /**
   * Same object as rootView, because bind() fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final TextView inHand;

  @NonNull
  public final TextView openTrainTxt;

  @NonNull
  public final ImageView placard;

  @NonNull
  public final TextView playerName;

  @NonNull
  public final ImageView target;

  @NonNull
  public final ConstraintLayout targetLayout;

  private PlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView dboxCalloutTxt,
      @NonNull FrameLayout frameLayout, @NonNull TextView inHand, @NonNull TextView openTrainTxt,
      @NonNull ImageView placard, @NonNull TextView playerName, @NonNull ImageView target,
      @NonNull ConstraintLayout targetLayout) {
    this.rootView = rootView;
    this.dboxCalloutTxt = dboxCalloutTxt;
    this.frameLayout = frameLayout;
    this.inHand = inHand;
    this.openTrainTxt = openTrainTxt;
    this.placard = placard;
    this.playerName = playerName;
    this.target = target;
    this.targetLayout = targetLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false keeps the returned view the player root, which bind() needs. The parent
    // still supplies LayoutParams.
    View root = inflater.inflate(R.layout.player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in 'id' for the error message.
    int id;
    missingId: {
      id = R.id.dboxCalloutTxt;
      TextView dboxCalloutTxt = ViewBindings.findChildViewById(rootView, id);
      if (dboxCalloutTxt == null) {
        break missingId;
      }

      // Takes the root directly and leaves id unchanged, so a root that is not a FrameLayout fails
      // with ClassCastException rather than a missing-view message.
      FrameLayout frameLayout = (FrameLayout) rootView;

      id = R.id.inHand;
      TextView inHand = ViewBindings.findChildViewById(rootView, id);
      if (inHand == null) {
        break missingId;
      }

      id = R.id.openTrainTxt;
      TextView openTrainTxt = ViewBindings.findChildViewById(rootView, id);
      if (openTrainTxt == null) {
        break missingId;
      }

      id = R.id.placard;
      ImageView placard = ViewBindings.findChildViewById(rootView, id);
      if (placard == null) {
        break missingId;
      }

      id = R.id.playerName;
      TextView playerName = ViewBindings.findChildViewById(rootView, id);
      if (playerName == null) {
        break missingId;
      }

      id = R.id.target;
      ImageView target = ViewBindings.findChildViewById(rootView, id);
      if (target == null) {
        break missingId;
      }

      id = R.id.targetLayout;
      // findChildViewById is generic, so a view of another class under this id fails with
      // ClassCastException at this assignment, not with a null.
      ConstraintLayout targetLayout = ViewBindings.findChildViewById(rootView, id);
      if (targetLayout == null) {
        break missingId;
      }

      return new PlayerBinding((FrameLayout) rootView, dboxCalloutTxt, frameLayout, inHand,
          openTrainTxt, placard, playerName, target, targetLayout);
    }
    // Builds the message from the id left by the last attempted lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
