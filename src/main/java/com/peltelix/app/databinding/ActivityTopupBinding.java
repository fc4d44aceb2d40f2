/*
 * Wraps the activity_topup layout, holding its root LinearLayout and nineteen child views found by
 * ID. Control flows from either inflate overload into bind, or straight into bind for a view
 * inflated elsewhere. bind checks each ID in a fixed order and stops at the first one with no
 * matching view, reporting it by resource name; only when all nineteen are present does it build
 * the object. Nine of the fields come in three matching groups of label, minutes and price views,
 * one group each for the Five, Ten and Twenty tiles.
 */
package com.peltelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltelix.app.R;

public final class ActivityTopupBinding implements ViewBinding {
  /**
   * The view bind was given, cast to LinearLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  /**
   * btnFive, btnTen and btnTwenty are typed as LinearLayout, not Button, so only View and
   * LinearLayout methods are available on them through this binding.
   */
  @NonNull
  public final LinearLayout btnFive;

  @NonNull
  public final TextView btnFood;

  @NonNull
  public final LinearLayout btnTen;

  @NonNull
  public final LinearLayout btnTwenty;

  @NonNull
  public final TextView textAutoReturn;

  @NonNull
  public final TextView textCurrentBalance;

  @NonNull
  public final TextView textOr;

  @NonNull
  public final TextView textPayStatus;

  @NonNull
  public final TextView textPaymentMethods;

  @NonNull
  public final TextView tileFiveLabel;

  @NonNull
  public final TextView tileFiveMinutes;

  @NonNull
  public final TextView tileFivePrice;

  @NonNull
  public final TextView tileTenLabel;

  @NonNull
  public final TextView tileTenMinutes;

  @NonNull
  public final TextView tileTenPrice;

  @NonNull
  public final TextView tileTwentyLabel;

  @NonNull
  public final TextView tileTwentyMinutes;

  @NonNull
  public final TextView tileTwentyPrice;

  /**
   * Private and reached only from bind, so every field is a non-null view already confirmed to be
   * in the hierarchy.
   */
  private ActivityTopupBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull LinearLayout btnFive, @NonNull TextView btnFood, @NonNull LinearLayout btnTen,
      @NonNull LinearLayout btnTwenty, @NonNull TextView textAutoReturn,
      @NonNull TextView textCurrentBalance, @NonNull TextView textOr,
      @NonNull TextView textPayStatus, @NonNull TextView textPaymentMethods,
      @NonNull TextView tileFiveLabel, @NonNull TextView tileFiveMinutes,
      @NonNull TextView tileFivePrice, @NonNull TextView tileTenLabel,
      @NonNull TextView tileTenMinutes, @NonNull TextView tileTenPrice,
      @NonNull TextView tileTwentyLabel, @NonNull TextView tileTwentyMinutes,
      @NonNull TextView tileTwentyPrice) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFive = btnFive;
    this.btnFood = btnFood;
    this.btnTen = btnTen;
    this.btnTwenty = btnTwenty;
    this.textAutoReturn = textAutoReturn;
    this.textCurrentBalance = textCurrentBalance;
    this.textOr = textOr;
    this.textPayStatus = textPayStatus;
    this.textPaymentMethods = textPaymentMethods;
    this.tileFiveLabel = tileFiveLabel;
    this.tileFiveMinutes = tileFiveMinutes;
    this.tileFivePrice = tileFivePrice;
    this.tileTenLabel = tileTenLabel;
    this.tileTenMinutes = tileTenMinutes;
    this.tileTenPrice = tileTenPrice;
    this.tileTwentyLabel = tileTwentyLabel;
    this.tileTwentyMinutes = tileTwentyMinutes;
    this.tileTwentyPrice = tileTwentyPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, leaving the root detached and without parent-derived
   * layout params.
   */
  @NonNull
  public static ActivityTopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only to build the root's layout params; with attachRoot
    // false the view is not added yet, and if attachToParent is true the parent, which must then
    // be non-null, receives it through addView.
    View root = inflater.inflate(R.layout.activity_topup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up all nineteen IDs under rootView and returns a binding only if each one resolves to a
   * view; otherwise throws NullPointerException naming the first ID in the lookup order that had
   * no view.
   */
  @NonNull
  public static ActivityTopupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is overwritten before every lookup so that a break out of the block leaves it holding
      // exactly the ID that failed; later IDs are skipped.
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFive;
      LinearLayout btnFive = ViewBindings.findChildViewById(rootView, id);
      if (btnFive == null) {
        break missingId;
      }

      id = R.id.btnFood;
      TextView btnFood = ViewBindings.findChildViewById(rootView, id);
      if (btnFood == null) {
        break missingId;
      }

      id = R.id.btnTen;
      LinearLayout btnTen = ViewBindings.findChildViewById(rootView, id);
      if (btnTen == null) {
        break missingId;
      }

      id = R.id.btnTwenty;
      LinearLayout btnTwenty = ViewBindings.findChildViewById(rootView, id);
      if (btnTwenty == null) {
        break missingId;
      }

      id = R.id.textAutoReturn;
      TextView textAutoReturn = ViewBindings.findChildViewById(rootView, id);
      if (textAutoReturn == null) {
        break missingId;
      }

      id = R.id.textCurrentBalance;
      TextView textCurrentBalance = ViewBindings.findChildViewById(rootView, id);
      if (textCurrentBalance == null) {
        break missingId;
      }

      id = R.id.textOr;
      TextView textOr = ViewBindings.findChildViewById(rootView, id);
      if (textOr == null) {
        break missingId;
      }

      id = R.id.textPayStatus;
      TextView textPayStatus = ViewBindings.findChildViewById(rootView, id);
      if (textPayStatus == null) {
        break missingId;
      }

      id = R.id.textPaymentMethods;
      TextView textPaymentMethods = ViewBindings.findChildViewById(rootView, id);
      if (textPaymentMethods == null) {
        break missingId;
      }

      id = R.id.tileFiveLabel;
      TextView tileFiveLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileFiveLabel == null) {
        break missingId;
      }

      id = R.id.tileFiveMinutes;
      TextView tileFiveMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tileFiveMinutes == null) {
        break missingId;
      }

      id = R.id.tileFivePrice;
      TextView tileFivePrice = ViewBindings.findChildViewById(rootView, id);
      if (tileFivePrice == null) {
        break missingId;
      }

      id = R.id.tileTenLabel;
      TextView tileTenLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileTenLabel == null) {
        break missingId;
      }

      id = R.id.tileTenMinutes;
      TextView tileTenMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tileTenMinutes == null) {
        break missingId;
      }

      id = R.id.tileTenPrice;
      TextView tileTenPrice = ViewBindings.findChildViewById(rootView, id);
      if (tileTenPrice == null) {
        break missingId;
      }

      id = R.id.tileTwentyLabel;
      TextView tileTwentyLabel = ViewBindings.findChildViewById(rootView, id);
      if (tileTwentyLabel == null) {
        break missingId;
      }

      id = R.id.tileTwentyMinutes;
      TextView tileTwentyMinutes = ViewBindings.findChildViewById(rootView, id);
      if (tileTwentyMinutes == null) {
        break missingId;
      }

      id = R.id.tileTwentyPrice;
      TextView tileTwentyPrice = ViewBindings.findChildViewById(rootView, id);
      if (tileTwentyPrice == null) {
        break missingId;
      }

      // Only reached once every lookup found a view. rootView must be a LinearLayout, otherwise
      // the cast throws ClassCastException here instead of the missing-view error.
      return new ActivityTopupBinding((LinearLayout) rootView, btnBack, btnFive, btnFood, btnTen,
          btnTwenty, textAutoReturn, textCurrentBalance, textOr, textPayStatus, textPaymentMethods,
          tileFiveLabel, tileFiveMinutes, tileFivePrice, tileTenLabel, tileTenMinutes,
          tileTenPrice, tileTwentyLabel, tileTwentyMinutes, tileTwentyPrice);
    }
    // Resolves the failing numeric ID to its package:type/entry resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
