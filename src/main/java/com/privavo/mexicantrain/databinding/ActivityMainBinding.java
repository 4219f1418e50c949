/*
 * Binds the views of the main activity layout to typed fields so callers reach them without
 * repeated id lookups. A caller gets an instance from inflate, which inflates the layout and then
 * hands the root to bind, or from bind directly on a root that is already inflated. bind looks up
 * each child by id. A missing required view stops the bind with a NullPointerException that names
 * the first absent id, while the other lookups are stored without a check. The root must be a
 * ConstraintLayout, because both the root field and gameboardLayout are that same view cast.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.applovin.mediation.ads.MaxAdView;
import com.privavo.mexicantrain.R;

/**
 * Holds one final reference per view. The private constructor sets each field once, so a binding
 * reflects the view tree as it was when bind ran.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind sets it to the same object as gameboardLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout MT;

  @NonNull
  public final LinearLayout P1;

  @NonNull
  public final LinearLayout P2;

  @NonNull
  public final LinearLayout P3;

  @NonNull
  public final LinearLayout US;

  /**
   * Ad banner view from the AppLovin MAX library. bind treats it as required, so a layout without
   * this id fails to bind.
   */
  @NonNull
  public final MaxAdView adView;

  /**
   * Filled from a lookup that bind does not check, so it is null when the layout lacks this id.
   * The same holds for buttonLinearLayout, buttonRailsImageView, controlsButton, instructionsBtn,
   * newGameBtn, scoreboardBtn, soundBtn, titleImageView and whiteHorizontalLine.
   */
  @NonNull
  public final Button backgroundBtn;

  @NonNull
  public final ImageView backgroundImageView;

  @NonNull
  public final TextView boneyardTextView;

  @NonNull
  public final LinearLayout buttonLinearLayout;

  @NonNull
  public final ImageView buttonRailsImageView;

  @NonNull
  public final Button controlsButton;

  @NonNull
  public final Button drawButton;

  /**
   * Not found by id: bind assigns the root view itself, so this field and getRoot() return the
   * same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout gameboardLayout;

  @NonNull
  public final Button instructionsBtn;

  @NonNull
  public final Button newGameBtn;

  @NonNull
  public final Button passButton;

  @NonNull
  public final RelativeLayout relativeLayoutSortArea;

  @NonNull
  public final TextView roundNumberTextView;

  @NonNull
  public final Button scoreboardBtn;

  @NonNull
  public final Button soundBtn;

  @NonNull
  public final ImageView titleImageView;

  @NonNull
  public final LinearLayout whiteHorizontalLine;

  /**
   * Private, so instances come only from bind. It stores the views exactly as given and does no
   * checking of its own.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout MT,
      @NonNull LinearLayout P1, @NonNull LinearLayout P2, @NonNull LinearLayout P3,
      @NonNull LinearLayout US, @NonNull MaxAdView adView, @NonNull Button backgroundBtn,
      @NonNull ImageView backgroundImageView, @NonNull TextView boneyardTextView,
      @NonNull LinearLayout buttonLinearLayout, @NonNull ImageView buttonRailsImageView,
      @NonNull Button controlsButton, @NonNull Button drawButton,
      @NonNull ConstraintLayout gameboardLayout, @NonNull Button instructionsBtn,
      @NonNull Button newGameBtn, @NonNull Button passButton,
      @NonNull RelativeLayout relativeLayoutSortArea, @NonNull TextView roundNumberTextView,
      @NonNull Button scoreboardBtn, @NonNull Button soundBtn, @NonNull ImageView titleImageView,
      @NonNull LinearLayout whiteHorizontalLine) {
    this.rootView = rootView;
    this.MT = MT;
    this.P1 = P1;
    this.P2 = P2;
    this.P3 = P3;
    this.US = US;
    this.adView = adView;
    this.backgroundBtn = backgroundBtn;
    this.backgroundImageView = backgroundImageView;
    this.boneyardTextView = boneyardTextView;
    this.buttonLinearLayout = buttonLinearLayout;
    this.buttonRailsImageView = buttonRailsImageView;
    this.controlsButton = controlsButton;
    this.drawButton = drawButton;
    this.gameboardLayout = gameboardLayout;
    this.instructionsBtn = instructionsBtn;
    this.newGameBtn = newGameBtn;
    this.passButton = passButton;
    this.relativeLayoutSortArea = relativeLayoutSortArea;
    this.roundNumberTextView = roundNumberTextView;
    this.scoreboardBtn = scoreboardBtn;
    this.soundBtn = soundBtn;
    this.titleImageView = titleImageView;
    this.whiteHorizontalLine = whiteHorizontalLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the view unattached, so the caller decides where the root
    // goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot and attaches by hand below. With false, inflate returns
    // the layout's own root rather than the parent, and bind needs that root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent. With a null parent this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Required views break out of the block with their id when missing; optional views may stay null.
    int id;
    missingId: {
      // id is set before each required lookup, so after a break it still holds the id that was
      // missing. For example, if MT and P1 exist but P2 does not, the block breaks at P2 and the
      // exception names R.id.P2. The lookup order therefore decides which id gets reported when
      // several are absent.
      id = R.id.MT;
      LinearLayout MT = ViewBindings.findChildViewById(rootView, id);
      if (MT == null) {
        break missingId;
      }

      id = R.id.P1;
      LinearLayout P1 = ViewBindings.findChildViewById(rootView, id);
      if (P1 == null) {
        break missingId;
      }

      id = R.id.P2;
      LinearLayout P2 = ViewBindings.findChildViewById(rootView, id);
      if (P2 == null) {
        break missingId;
      }

      id = R.id.P3;
      LinearLayout P3 = ViewBindings.findChildViewById(rootView, id);
      if (P3 == null) {
        break missingId;
      }

      id = R.id.US;
      LinearLayout US = ViewBindings.findChildViewById(rootView, id);
      if (US == null) {
        break missingId;
      }

      id = R.id.ad_view;
      MaxAdView adView = ViewBindings.findChildViewById(rootView, id);
      if (adView == null) {
        break missingId;
      }

      // Optional lookups pass their id inline and leave id unchanged. They never change which id
      // the error reports.
      Button backgroundBtn = ViewBindings.findChildViewById(rootView, R.id.backgroundBtn);

      id = R.id.backgroundImageView;
      ImageView backgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageView == null) {
        break missingId;
      }

      id = R.id.boneyardTextView;
      TextView boneyardTextView = ViewBindings.findChildViewById(rootView, id);
      if (boneyardTextView == null) {
        break missingId;
      }

      LinearLayout buttonLinearLayout = ViewBindings.findChildViewById(rootView, R.id.buttonLinearLayout);

      ImageView buttonRailsImageView = ViewBindings.findChildViewById(rootView, R.id.buttonRailsImageView);

      Button controlsButton = ViewBindings.findChildViewById(rootView, R.id.controlsButton);

      id = R.id.drawButton;
      Button drawButton = ViewBindings.findChildViewById(rootView, id);
      if (drawButton == null) {
        break missingId;
      }

      // Casts the root instead of searching for a child. A root that is not a ConstraintLayout
      // throws ClassCastException here, before the remaining lookups run.
      ConstraintLayout gameboardLayout = (ConstraintLayout) rootView;

      Button instructionsBtn = ViewBindings.findChildViewById(rootView, R.id.instructionsBtn);

      Button newGameBtn = ViewBindings.findChildViewById(rootView, R.id.newGameBtn);

      id = R.id.passButton;
      Button passButton = ViewBindings.findChildViewById(rootView, id);
      if (passButton == null) {
        break missingId;
      }

      id = R.id.relativeLayoutSortArea;
      RelativeLayout relativeLayoutSortArea = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutSortArea == null) {
        break missingId;
      }

      id = R.id.roundNumberTextView;
      TextView roundNumberTextView = ViewBindings.findChildViewById(rootView, id);
      if (roundNumberTextView == null) {
        break missingId;
      }

      Button scoreboardBtn = ViewBindings.findChildViewById(rootView, R.id.scoreboardBtn);

      Button soundBtn = ViewBindings.findChildViewById(rootView, R.id.soundBtn);

      ImageView titleImageView = ViewBindings.findChildViewById(rootView, R.id.titleImageView);

      LinearLayout whiteHorizontalLine = ViewBindings.findChildViewById(rootView, R.id.whiteHorizontalLine);

      // Reached only when every required lookup found its view. The optional fields may still be
      // null here.
      return new ActivityMainBinding((ConstraintLayout) rootView, MT, P1, P2, P3, US, adView,
          backgroundBtn, backgroundImageView, boneyardTextView, buttonLinearLayout,
          buttonRailsImageView, controlsButton, drawButton, gameboardLayout, instructionsBtn,
          newGameBtn, passButton, relativeLayoutSortArea, roundNumberTextView, scoreboardBtn,
          soundBtn, titleImageView, whiteHorizontalLine);
    }
    // Reached only through a break out of the block. getResourceName turns the numeric id into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
