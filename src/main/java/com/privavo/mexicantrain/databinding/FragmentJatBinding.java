/*
 * Wraps the jat layout, a FrameLayout root holding one ImageView, in a binding whose jat field
 * points at that image. inflate() creates R.layout.fragment_jat and passes the root to bind(),
 * which fails with a NullPointerException if the jat view cannot be found under it.
 */
package com.privavo.mexicantrain.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privavo.mexicantrain.R;

public final class FragmentJatBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView jat;

  private FragmentJatBinding(@NonNull FrameLayout rootView, @NonNull ImageView jat) {
    this.rootView = rootView;
    this.jat = jat;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentJatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentJatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root, not the parent, because attachToRoot is false. Attaching is done
    // by hand next.
    View root = inflater.inflate(R.layout.fragment_jat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentJatBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id left in 'id' for the error message.
    int id;
    missingId: {
      id = R.id.jat;
      ImageView jat = ViewBindings.findChildViewById(rootView, id);
      if (jat == null) {
        break missingId;
      }

      // Reached only when jat was found, and the cast requires the root to be a FrameLayout.
      return new FragmentJatBinding((FrameLayout) rootView, jat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
