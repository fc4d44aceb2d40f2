/*
 * Binds the activity_game_menu layout to typed fields over a FrameLayout root. The tree holds
 * basket views, a row of category chips in a horizontal scroller, a RecyclerView, and several text
 * views. Both inflate overloads hand the inflated tree to bind, which resolves all sixteen child
 * views by ID. bind either returns a complete binding or throws, so every public field is non-null
 * on any instance. References are final and assigned once in the private constructor.
 */
package com.peltelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltelix.app.R;

/**
 * 菜单活动的 ViewBinding 实现，负责持有界面上所有视图的引用。
 */
public final class ActivityGameMenuBinding implements ViewBinding {
  /**
   * Private and returned by getRoot typed as FrameLayout; it is the only view not found by ID,
   * since bind casts the passed view itself.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout gmBasketBar;

  @NonNull
  public final TextView gmBasketBonus;

  @NonNull
  public final TextView gmBasketClear;

  @NonNull
  public final LinearLayout gmBasketLines;

  @NonNull
  public final ProgressBar gmBasketProgress;

  @NonNull
  public final ScrollView gmBasketScroll;

  @NonNull
  public final TextView gmBasketSummary;

  @NonNull
  public final LinearLayout gmCategoryChips;

  @NonNull
  public final HorizontalScrollView gmCategoryScroll;

  @NonNull
  public final TextView gmClose;

  @NonNull
  public final LinearLayout gmPanel;

  @NonNull
  public final TextView gmPlaceOrder;

  @NonNull
  public final RecyclerView gmRecycler;

  /**
   * A FrameLayout nested inside the FrameLayout root, found by ID like the other children rather
   * than being the root itself.
   */
  @NonNull
  public final FrameLayout gmRight;

  @NonNull
  public final TextView gmRule;

  /**
   * Typed as plain View, so the layout may use any view class for this ID without breaking bind;
   * callers get only View methods from it.
   */
  @NonNull
  public final View gmScrim;

  /**
   * Private so only bind creates instances, and only after each argument has been checked
   * non-null.
   */
  private ActivityGameMenuBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout gmBasketBar,
      @NonNull TextView gmBasketBonus, @NonNull TextView gmBasketClear,
      @NonNull LinearLayout gmBasketLines, @NonNull ProgressBar gmBasketProgress,
      @NonNull ScrollView gmBasketScroll, @NonNull TextView gmBasketSummary,
      @NonNull LinearLayout gmCategoryChips, @NonNull HorizontalScrollView gmCategoryScroll,
      @NonNull TextView gmClose, @NonNull LinearLayout gmPanel, @NonNull TextView gmPlaceOrder,
      @NonNull RecyclerView gmRecycler, @NonNull FrameLayout gmRight, @NonNull TextView gmRule,
      @NonNull View gmScrim) {
    this.rootView = rootView;
    this.gmBasketBar = gmBasketBar;
    this.gmBasketBonus = gmBasketBonus;
    this.gmBasketClear = gmBasketClear;
    this.gmBasketLines = gmBasketLines;
    this.gmBasketProgress = gmBasketProgress;
    this.gmBasketScroll = gmBasketScroll;
    this.gmBasketSummary = gmBasketSummary;
    this.gmCategoryChips = gmCategoryChips;
    this.gmCategoryScroll = gmCategoryScroll;
    this.gmClose = gmClose;
    this.gmPanel = gmPanel;
    this.gmPlaceOrder = gmPlaceOrder;
    this.gmRecycler = gmRecycler;
    this.gmRight = gmRight;
    this.gmRule = gmRule;
    this.gmScrim = gmScrim;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGameMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Supplies no parent, so the root view is created without layout parameters from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGameMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attachToRoot stays false so the inflater
    // returns the layout root that bind needs, and attaching happens in the next step.
    View root = inflater.inflate(R.layout.activity_game_menu, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGameMenuBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's ID for the error message.
    int id;
    missingId: {
      // Lookup order is alphabetical by ID, so with both gmClose and gmRule missing the message
      // names gmClose, the one checked first.
      id = R.id.gmBasketBar;
      LinearLayout gmBasketBar = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketBar == null) {
        break missingId;
      }

      id = R.id.gmBasketBonus;
      TextView gmBasketBonus = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketBonus == null) {
        break missingId;
      }

      id = R.id.gmBasketClear;
      TextView gmBasketClear = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketClear == null) {
        break missingId;
      }

      id = R.id.gmBasketLines;
      LinearLayout gmBasketLines = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketLines == null) {
        break missingId;
      }

      id = R.id.gmBasketProgress;
      ProgressBar gmBasketProgress = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketProgress == null) {
        break missingId;
      }

      id = R.id.gmBasketScroll;
      ScrollView gmBasketScroll = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketScroll == null) {
        break missingId;
      }

      id = R.id.gmBasketSummary;
      TextView gmBasketSummary = ViewBindings.findChildViewById(rootView, id);
      if (gmBasketSummary == null) {
        break missingId;
      }

      id = R.id.gmCategoryChips;
      LinearLayout gmCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (gmCategoryChips == null) {
        break missingId;
      }

      id = R.id.gmCategoryScroll;
      HorizontalScrollView gmCategoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (gmCategoryScroll == null) {
        break missingId;
      }

      id = R.id.gmClose;
      TextView gmClose = ViewBindings.findChildViewById(rootView, id);
      if (gmClose == null) {
        break missingId;
      }

      id = R.id.gmPanel;
      LinearLayout gmPanel = ViewBindings.findChildViewById(rootView, id);
      if (gmPanel == null) {
        break missingId;
      }

      id = R.id.gmPlaceOrder;
      TextView gmPlaceOrder = ViewBindings.findChildViewById(rootView, id);
      if (gmPlaceOrder == null) {
        break missingId;
      }

      id = R.id.gmRecycler;
      // Only the presence of the RecyclerView is checked; nothing here sets its adapter or layout
      // manager, which is left to the caller.
      RecyclerView gmRecycler = ViewBindings.findChildViewById(rootView, id);
      if (gmRecycler == null) {
        break missingId;
      }

      id = R.id.gmRight;
      FrameLayout gmRight = ViewBindings.findChildViewById(rootView, id);
      if (gmRight == null) {
        break missingId;
      }

      id = R.id.gmRule;
      TextView gmRule = ViewBindings.findChildViewById(rootView, id);
      if (gmRule == null) {
        break missingId;
      }

      id = R.id.gmScrim;
      View gmScrim = ViewBindings.findChildViewById(rootView, id);
      if (gmScrim == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException when bind receives a root of another type,
      // even after all sixteen lookups have succeeded.
      return new ActivityGameMenuBinding((FrameLayout) rootView, gmBasketBar, gmBasketBonus,
          gmBasketClear, gmBasketLines, gmBasketProgress, gmBasketScroll, gmBasketSummary,
          gmCategoryChips, gmCategoryScroll, gmClose, gmPanel, gmPlaceOrder, gmRecycler, gmRight,
          gmRule, gmScrim);
    }
    // The reported name is the full resource name, for example com.peltelix.app:id/gmScrim when
    // the scrim view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means a layout that drops any listed ID fails at bind time, instead of leaving
    // a null field to fail later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
