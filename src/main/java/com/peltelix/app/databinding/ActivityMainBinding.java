/*
 * Wraps the activity_main layout and exposes typed references to its root ConstraintLayout and
 * thirty-three child views found by ID. Callers either inflate the layout through one of the
 * inflate overloads, which always end in bind, or hand an already inflated view straight to bind.
 * bind looks up every required ID beneath the root in a fixed order and builds an instance only
 * when all of them are found; otherwise it throws, naming the first ID that was absent. Once
 * built, the object holds no other state and never searches the view tree again, so its references
 * stay tied to that one inflated hierarchy.
 */
package com.peltelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltelix.app.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the bound hierarchy and the value getRoot returns; bind gets it by casting the view it
   * was given, so it is the same object the caller passed in or that inflate produced.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every public view field is final and assigned once in the constructor from a lookup that bind
   * has already checked for null, so none of them is null on a built instance. Types follow the
   * layout, not the names: btnAdmin is a Button while btnHelp, btnMenu, btnOfferNo, btnOfferYes
   * and btnPlaceOrder are plain TextViews.
   */
  @NonNull
  public final LinearLayout basketBar;

  @NonNull
  public final TextView basketBonus;

  @NonNull
  public final TextView basketClear;

  @NonNull
  public final LinearLayout basketLines;

  @NonNull
  public final ProgressBar basketProgress;

  @NonNull
  public final ScrollView basketScroll;

  @NonNull
  public final TextView basketSummary;

  @NonNull
  public final Button btnAdmin;

  @NonNull
  public final TextView btnHelp;

  @NonNull
  public final TextView btnMenu;

  @NonNull
  public final TextView btnOfferNo;

  @NonNull
  public final TextView btnOfferYes;

  @NonNull
  public final TextView btnPlaceOrder;

  @NonNull
  public final LinearLayout categoryChips;

  @NonNull
  public final HorizontalScrollView categoryScroll;

  @NonNull
  public final LinearLayout gameCategoryChips;

  @NonNull
  public final HorizontalScrollView gameCategoryScroll;

  @NonNull
  public final LinearLayout homeBody;

  @NonNull
  public final LinearLayout menuPane;

  @NonNull
  public final TextView offerBody;

  @NonNull
  public final LinearLayout offerCard;

  @NonNull
  public final TextView offerTitle;

  @NonNull
  public final LinearLayout playCta;

  @NonNull
  public final TextView playCtaSub;

  /**
   * Nothing in this class sets an adapter or layout manager on recyclerGames or recyclerMenu;
   * whoever uses the binding has to configure both lists.
   */
  @NonNull
  public final RecyclerView recyclerGames;

  @NonNull
  public final RecyclerView recyclerMenu;

  @NonNull
  public final FrameLayout rightPane;

  @NonNull
  public final TextView textMenuHeader;

  @NonNull
  public final TextView textMenuRule;

  @NonNull
  public final TextView textNoGames;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final TextView textTimer;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so the only way to get an instance is through bind, which guarantees every argument
   * is a view it found under rootView.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout basketBar,
      @NonNull TextView basketBonus, @NonNull TextView basketClear,
      @NonNull LinearLayout basketLines, @NonNull ProgressBar basketProgress,
      @NonNull ScrollView basketScroll, @NonNull TextView basketSummary, @NonNull Button btnAdmin,
      @NonNull TextView btnHelp, @NonNull TextView btnMenu, @NonNull TextView btnOfferNo,
      @NonNull TextView btnOfferYes, @NonNull TextView btnPlaceOrder,
      @NonNull LinearLayout categoryChips, @NonNull HorizontalScrollView categoryScroll,
      @NonNull LinearLayout gameCategoryChips, @NonNull HorizontalScrollView gameCategoryScroll,
      @NonNull LinearLayout homeBody, @NonNull LinearLayout menuPane, @NonNull TextView offerBody,
      @NonNull LinearLayout offerCard, @NonNull TextView offerTitle, @NonNull LinearLayout playCta,
      @NonNull TextView playCtaSub, @NonNull RecyclerView recyclerGames,
      @NonNull RecyclerView recyclerMenu, @NonNull FrameLayout rightPane,
      @NonNull TextView textMenuHeader, @NonNull TextView textMenuRule,
      @NonNull TextView textNoGames, @NonNull TextView textSubtitle, @NonNull TextView textTimer,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.basketBar = basketBar;
    this.basketBonus = basketBonus;
    this.basketClear = basketClear;
    this.basketLines = basketLines;
    this.basketProgress = basketProgress;
    this.basketScroll = basketScroll;
    this.basketSummary = basketSummary;
    this.btnAdmin = btnAdmin;
    this.btnHelp = btnHelp;
    this.btnMenu = btnMenu;
    this.btnOfferNo = btnOfferNo;
    this.btnOfferYes = btnOfferYes;
    this.btnPlaceOrder = btnPlaceOrder;
    this.categoryChips = categoryChips;
    this.categoryScroll = categoryScroll;
    this.gameCategoryChips = gameCategoryChips;
    this.gameCategoryScroll = gameCategoryScroll;
    this.homeBody = homeBody;
    this.menuPane = menuPane;
    this.offerBody = offerBody;
    this.offerCard = offerCard;
    this.offerTitle = offerTitle;
    this.playCta = playCta;
    this.playCtaSub = playCtaSub;
    this.recyclerGames = recyclerGames;
    this.recyclerMenu = recyclerMenu;
    this.rightPane = rightPane;
    this.textMenuHeader = textMenuHeader;
    this.textMenuRule = textMenuRule;
    this.textNoGames = textNoGames;
    this.textSubtitle = textSubtitle;
    this.textTimer = textTimer;
    this.textTitle = textTitle;
  }

  /**
   * Gives the root typed as ConstraintLayout, narrowing the View return type of the ViewBinding
   * interface, so callers can use constraint-specific methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching; the new hierarchy stays detached and
   * its root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, then binds it. When attachToParent is true,
   * parent must not be null because addView is called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachRoot set to false lets the inflater build the root's layout params
    // from the parent's type while leaving the view detached; attaching, when asked for, happens
    // in the step below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attaching, so a missing ID throws only after the view has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Finds each required child view by ID and returns a binding holding them all, or throws
   * NullPointerException on the first ID with no matching view beneath rootView.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Set to the ID about to be looked up before each search, so that when a lookup fails and
    // control leaves the block below, id still holds the ID that was missing.
    int id;
    // Labelled block used as an early exit: any failed lookup breaks out past the return, straight
    // into the error path, and IDs later in the order are never searched. For example, if
    // textTimer were absent but all earlier IDs were present, lookups one to thirty-one succeed,
    // the thirty-second breaks out with id equal to R.id.textTimer, and textTitle is never looked
    // up.
    missingId: {
      id = R.id.basketBar;
      LinearLayout basketBar = ViewBindings.findChildViewById(rootView, id);
      if (basketBar == null) {
        break missingId;
      }

      id = R.id.basketBonus;
      TextView basketBonus = ViewBindings.findChildViewById(rootView, id);
      if (basketBonus == null) {
        break missingId;
      }

      id = R.id.basketClear;
      TextView basketClear = ViewBindings.findChildViewById(rootView, id);
      if (basketClear == null) {
        break missingId;
      }

      id = R.id.basketLines;
      LinearLayout basketLines = ViewBindings.findChildViewById(rootView, id);
      if (basketLines == null) {
        break missingId;
      }

      id = R.id.basketProgress;
      ProgressBar basketProgress = ViewBindings.findChildViewById(rootView, id);
      if (basketProgress == null) {
        break missingId;
      }

      id = R.id.basketScroll;
      ScrollView basketScroll = ViewBindings.findChildViewById(rootView, id);
      if (basketScroll == null) {
        break missingId;
      }

      id = R.id.basketSummary;
      TextView basketSummary = ViewBindings.findChildViewById(rootView, id);
      if (basketSummary == null) {
        break missingId;
      }

      id = R.id.btnAdmin;
      Button btnAdmin = ViewBindings.findChildViewById(rootView, id);
      if (btnAdmin == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      TextView btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      TextView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnOfferNo;
      TextView btnOfferNo = ViewBindings.findChildViewById(rootView, id);
      if (btnOfferNo == null) {
        break missingId;
      }

      id = R.id.btnOfferYes;
      TextView btnOfferYes = ViewBindings.findChildViewById(rootView, id);
      if (btnOfferYes == null) {
        break missingId;
      }

      id = R.id.btnPlaceOrder;
      TextView btnPlaceOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaceOrder == null) {
        break missingId;
      }

      id = R.id.categoryChips;
      LinearLayout categoryChips = ViewBindings.findChildViewById(rootView, id);
      if (categoryChips == null) {
        break missingId;
      }

      id = R.id.categoryScroll;
      HorizontalScrollView categoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (categoryScroll == null) {
        break missingId;
      }

      id = R.id.gameCategoryChips;
      LinearLayout gameCategoryChips = ViewBindings.findChildViewById(rootView, id);
      if (gameCategoryChips == null) {
        break missingId;
      }

      id = R.id.gameCategoryScroll;
      HorizontalScrollView gameCategoryScroll = ViewBindings.findChildViewById(rootView, id);
      if (gameCategoryScroll == null) {
        break missingId;
      }

      id = R.id.homeBody;
      LinearLayout homeBody = ViewBindings.findChildViewById(rootView, id);
      if (homeBody == null) {
        break missingId;
      }

      id = R.id.menuPane;
      LinearLayout menuPane = ViewBindings.findChildViewById(rootView, id);
      if (menuPane == null) {
        break missingId;
      }

      id = R.id.offerBody;
      TextView offerBody = ViewBindings.findChildViewById(rootView, id);
      if (offerBody == null) {
        break missingId;
      }

      id = R.id.offerCard;
      LinearLayout offerCard = ViewBindings.findChildViewById(rootView, id);
      if (offerCard == null) {
        break missingId;
      }

      id = R.id.offerTitle;
      TextView offerTitle = ViewBindings.findChildViewById(rootView, id);
      if (offerTitle == null) {
        break missingId;
      }

      id = R.id.playCta;
      LinearLayout playCta = ViewBindings.findChildViewById(rootView, id);
      if (playCta == null) {
        break missingId;
      }

      id = R.id.playCtaSub;
      TextView playCtaSub = ViewBindings.findChildViewById(rootView, id);
      if (playCtaSub == null) {
        break missingId;
      }

      id = R.id.recyclerGames;
      RecyclerView recyclerGames = ViewBindings.findChildViewById(rootView, id);
      if (recyclerGames == null) {
        break missingId;
      }

      id = R.id.recyclerMenu;
      RecyclerView recyclerMenu = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMenu == null) {
        break missingId;
      }

      id = R.id.rightPane;
      FrameLayout rightPane = ViewBindings.findChildViewById(rootView, id);
      if (rightPane == null) {
        break missingId;
      }

      id = R.id.textMenuHeader;
      TextView textMenuHeader = ViewBindings.findChildViewById(rootView, id);
      if (textMenuHeader == null) {
        break missingId;
      }

      id = R.id.textMenuRule;
      TextView textMenuRule = ViewBindings.findChildViewById(rootView, id);
      if (textMenuRule == null) {
        break missingId;
      }

      id = R.id.textNoGames;
      TextView textNoGames = ViewBindings.findChildViewById(rootView, id);
      if (textNoGames == null) {
        break missingId;
      }

      id = R.id.textSubtitle;
      TextView textSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // Reached only when all thirty-three lookups returned a view. The cast requires the view
      // given to bind to be a ConstraintLayout; any other root type fails here with a
      // ClassCastException rather than the missing-ID error.
      return new ActivityMainBinding((ConstraintLayout) rootView, basketBar, basketBonus,
          basketClear, basketLines, basketProgress, basketScroll, basketSummary, btnAdmin, btnHelp,
          btnMenu, btnOfferNo, btnOfferYes, btnPlaceOrder, categoryChips, categoryScroll,
          gameCategoryChips, gameCategoryScroll, homeBody, menuPane, offerBody, offerCard,
          offerTitle, playCta, playCtaSub, recyclerGames, recyclerMenu, rightPane, textMenuHeader,
          textMenuRule, textNoGames, textSubtitle, textTimer, textTitle);
    }
    // Turns the numeric ID left in id into its full resource name, in package:type/entry form, so
    // the message names the view that is absent instead of an opaque number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
