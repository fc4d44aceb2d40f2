/*
 * Holds typed references to the views of the activity_admin layout, so callers reach them without
 * repeated lookups. Both inflate overloads end in bind, which is the only way an instance is
 * created. bind looks up all fourteen required views below a ScrollView root. It either returns a
 * fully populated binding or throws, so every public field is non-null once an instance exists.
 * Fields are final and assigned once in the private constructor.
 */
package com.peltelix.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.peltelix.app.R;

public final class ActivityAdminBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type narrows the ViewBinding contract
   * to ScrollView so callers can use scrolling methods without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearBalance;

  @NonNull
  public final Button btnExit;

  @NonNull
  public final Button btnPinCancel;

  @NonNull
  public final Button btnPinEnter;

  @NonNull
  public final Button btnRefreshGames;

  @NonNull
  public final Button btnSim10;

  @NonNull
  public final Button btnSim20;

  @NonNull
  public final Button btnSim5;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final EditText editPin;

  @NonNull
  public final LinearLayout layoutAdmin;

  @NonNull
  public final LinearLayout layoutPin;

  @NonNull
  public final Switch switchSimulation;

  @NonNull
  public final TextView textAdminBalance;

  private ActivityAdminBinding(@NonNull ScrollView rootView, @NonNull Button btnClearBalance,
      @NonNull Button btnExit, @NonNull Button btnPinCancel, @NonNull Button btnPinEnter,
      @NonNull Button btnRefreshGames, @NonNull Button btnSim10, @NonNull Button btnSim20,
      @NonNull Button btnSim5, @NonNull Button btnTest, @NonNull EditText editPin,
      @NonNull LinearLayout layoutAdmin, @NonNull LinearLayout layoutPin,
      @NonNull Switch switchSimulation, @NonNull TextView textAdminBalance) {
    this.rootView = rootView;
    this.btnClearBalance = btnClearBalance;
    this.btnExit = btnExit;
    this.btnPinCancel = btnPinCancel;
    this.btnPinEnter = btnPinEnter;
    this.btnRefreshGames = btnRefreshGames;
    this.btnSim10 = btnSim10;
    this.btnSim20 = btnSim20;
    this.btnSim5 = btnSim5;
    this.btnTest = btnTest;
    this.editPin = editPin;
    this.layoutAdmin = layoutAdmin;
    this.layoutPin = layoutPin;
    this.switchSimulation = switchSimulation;
    this.textAdminBalance = textAdminBalance;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the inflated root gets no layout parameters from a container; use
    // the three-argument form when the view will sit inside a known ViewGroup.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. The parent is still
    // passed so the root receives its layout parameters, and adding it separately below keeps
    // inflate returning the layout root instead of the parent.
    View root = inflater.inflate(R.layout.activity_admin, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this call
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdminBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's ID for the error message.
    int id;
    missingId: {
      // Views are looked up in alphabetical ID order, so when several are missing the error names
      // the first in that order; for example, with btnExit and editPin both absent the message
      // reports btnExit.
      id = R.id.btnClearBalance;
      Button btnClearBalance = ViewBindings.findChildViewById(rootView, id);
      if (btnClearBalance == null) {
        break missingId;
      }

      id = R.id.btnExit;
      Button btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnPinCancel;
      Button btnPinCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnPinCancel == null) {
        break missingId;
      }

      id = R.id.btnPinEnter;
      Button btnPinEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnPinEnter == null) {
        break missingId;
      }

      id = R.id.btnRefreshGames;
      Button btnRefreshGames = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshGames == null) {
        break missingId;
      }

      id = R.id.btnSim10;
      Button btnSim10 = ViewBindings.findChildViewById(rootView, id);
      if (btnSim10 == null) {
        break missingId;
      }

      id = R.id.btnSim20;
      Button btnSim20 = ViewBindings.findChildViewById(rootView, id);
      if (btnSim20 == null) {
        break missingId;
      }

      id = R.id.btnSim5;
      Button btnSim5 = ViewBindings.findChildViewById(rootView, id);
      if (btnSim5 == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.editPin;
      EditText editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.layoutAdmin;
      LinearLayout layoutAdmin = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdmin == null) {
        break missingId;
      }

      id = R.id.layoutPin;
      LinearLayout layoutPin = ViewBindings.findChildViewById(rootView, id);
      if (layoutPin == null) {
        break missingId;
      }

      id = R.id.switchSimulation;
      Switch switchSimulation = ViewBindings.findChildViewById(rootView, id);
      if (switchSimulation == null) {
        break missingId;
      }

      id = R.id.textAdminBalance;
      TextView textAdminBalance = ViewBindings.findChildViewById(rootView, id);
      if (textAdminBalance == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view passed to bind is not a ScrollView, even
      // when every child view was found.
      return new ActivityAdminBinding((ScrollView) rootView, btnClearBalance, btnExit, btnPinCancel,
          btnPinEnter, btnRefreshGames, btnSim10, btnSim20, btnSim5, btnTest, editPin, layoutAdmin,
          layoutPin, switchSimulation, textAdminBalance);
    }
    // getResourceName yields the full package:type/entry form, such as
    // com.peltelix.app:id/btnExit for a missing btnExit.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning a partly filled binding, which keeps
    // the non-null promise on every field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
