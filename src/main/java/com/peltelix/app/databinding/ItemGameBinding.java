/*
 * Wraps one inflated item_game layout, holding its root MaterialCardView and six child views found
 * by ID. Either inflate overload creates the views and passes them to bind; bind can also take a
 * view inflated elsewhere. bind checks the six IDs in a fixed order and builds the object only if
 * all are present, otherwise it throws naming the first one missing.
 */
package com.peltelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltelix.app.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemGameBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView badge18;

  @NonNull
  public final ImageView imageGameIcon;

  @NonNull
  public final TextView lockOverlay;

  @NonNull
  public final LinearLayout playerBadge;

  @NonNull
  public final TextView textGameLabel;

  @NonNull
  public final TextView textPlayerCount;

  /**
   * Private; bind is the only caller, so all six fields point at views already found under the
   * root.
   */
  private ItemGameBinding(@NonNull MaterialCardView rootView, @NonNull TextView badge18,
      @NonNull ImageView imageGameIcon, @NonNull TextView lockOverlay,
      @NonNull LinearLayout playerBadge, @NonNull TextView textGameLabel,
      @NonNull TextView textPlayerCount) {
    this.rootView = rootView;
    this.badge18 = badge18;
    this.imageGameIcon = imageGameIcon;
    this.lockOverlay = lockOverlay;
    this.playerBadge = playerBadge;
    this.textGameLabel = textGameLabel;
    this.textPlayerCount = textPlayerCount;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to give the root layout params; the view is attached afterwards, and
    // only if attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_game, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGameBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup control breaks out of this block with id still set to the ID just
    // searched, skipping the rest of the lookups.
    missingId: {
      id = R.id.badge18;
      TextView badge18 = ViewBindings.findChildViewById(rootView, id);
      if (badge18 == null) {
        break missingId;
      }

      id = R.id.imageGameIcon;
      ImageView imageGameIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageGameIcon == null) {
        break missingId;
      }

      id = R.id.lockOverlay;
      TextView lockOverlay = ViewBindings.findChildViewById(rootView, id);
      if (lockOverlay == null) {
        break missingId;
      }

      id = R.id.playerBadge;
      LinearLayout playerBadge = ViewBindings.findChildViewById(rootView, id);
      if (playerBadge == null) {
        break missingId;
      }

      id = R.id.textGameLabel;
      TextView textGameLabel = ViewBindings.findChildViewById(rootView, id);
      if (textGameLabel == null) {
        break missingId;
      }

      id = R.id.textPlayerCount;
      TextView textPlayerCount = ViewBindings.findChildViewById(rootView, id);
      if (textPlayerCount == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view; the given view must be a MaterialCardView
      // or this cast throws ClassCastException.
      return new ItemGameBinding((MaterialCardView) rootView, badge18, imageGameIcon, lockOverlay,
          playerBadge, textGameLabel, textPlayerCount);
    }
    // Reports the failing ID by its package:type/entry resource name rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
