/*
 * Binds the scoreboard layout to typed references: the ScrollView root and the four players' total
 * TextViews. inflate always inflates the layout detached and then hands the root to bind. bind
 * looks up each required view by id and builds the binding only when all four are found. Otherwise
 * it throws with the name of the first missing id.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

/**
 * Typed view references for R.layout.activity_scoreboard: the root and the four totals that
 * Scoreboard sets; the round rows are looked up by Scoreboard itself.
 */
public final class ActivityScoreboardBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView P1Total;

  @NonNull
  public final TextView P2Total;

  @NonNull
  public final TextView P3Total;

  @NonNull
  public final TextView USTotal;

  private ActivityScoreboardBinding(@NonNull ScrollView rootView, @NonNull TextView P1Total,
      @NonNull TextView P2Total, @NonNull TextView P3Total, @NonNull TextView USTotal) {
    this.rootView = rootView;
    this.P1Total = P1Total;
    this.P2Total = P2Total;
    this.P3Total = P3Total;
    this.USTotal = USTotal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScoreboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScoreboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached and is added by hand only when attachToParent is set.
    // If attachToParent is true and parent is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_scoreboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScoreboardBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in 'id' for the error message.
    int id;
    missingId: {
      // The views are checked in the order P1, P2, P3, US, so the error names the first one
      // missing in that order.
      id = R.id.P1Total;
      TextView P1Total = ViewBindings.findChildViewById(rootView, id);
      if (P1Total == null) {
        break missingId;
      }

      id = R.id.P2Total;
      TextView P2Total = ViewBindings.findChildViewById(rootView, id);
      if (P2Total == null) {
        break missingId;
      }

      id = R.id.P3Total;
      TextView P3Total = ViewBindings.findChildViewById(rootView, id);
      if (P3Total == null) {
        break missingId;
      }

      id = R.id.USTotal;
      TextView USTotal = ViewBindings.findChildViewById(rootView, id);
      if (USTotal == null) {
        break missingId;
      }

      // This cast needs the layout's root to be a ScrollView; any other root throws
      // ClassCastException.
      return new ActivityScoreboardBinding((ScrollView) rootView, P1Total, P2Total, P3Total,
          USTotal);
    }
    // getResourceName turns the id that broke out into its full resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
