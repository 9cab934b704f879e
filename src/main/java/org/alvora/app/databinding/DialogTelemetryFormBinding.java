/*
 * Holds typed references to the dialog_telemetry_form layout: four pairs of a text input and an
 * input layout, for note, primary, quantity and unit entries. Either inflate method produces the
 * view tree and passes it to bind. bind finds all eight views under the root, stops at the first
 * missing one with a NullPointerException, and otherwise builds the holder through the private
 * constructor. Fields are final and set once, so a holder stays tied to the tree it was bound to.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.alvora.app.R;

public final class DialogTelemetryFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText telemetryNoteInput;

  @NonNull
  public final TextInputLayout telemetryNoteLayout;

  @NonNull
  public final TextInputEditText telemetryPrimaryInput;

  @NonNull
  public final TextInputLayout telemetryPrimaryLayout;

  @NonNull
  public final TextInputEditText telemetryQuantityInput;

  @NonNull
  public final TextInputLayout telemetryQuantityLayout;

  @NonNull
  public final TextInputEditText telemetryUnitInput;

  @NonNull
  public final TextInputLayout telemetryUnitLayout;

  /**
   * Parameters follow alphabetical field order, alternating input and layout. Every input shares
   * one type and every layout another, so swapping, for example, the note and unit inputs compiles
   * and silently crosses the two fields.
   */
  private DialogTelemetryFormBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText telemetryNoteInput,
      @NonNull TextInputLayout telemetryNoteLayout,
      @NonNull TextInputEditText telemetryPrimaryInput,
      @NonNull TextInputLayout telemetryPrimaryLayout,
      @NonNull TextInputEditText telemetryQuantityInput,
      @NonNull TextInputLayout telemetryQuantityLayout,
      @NonNull TextInputEditText telemetryUnitInput,
      @NonNull TextInputLayout telemetryUnitLayout) {
    this.rootView = rootView;
    this.telemetryNoteInput = telemetryNoteInput;
    this.telemetryNoteLayout = telemetryNoteLayout;
    this.telemetryPrimaryInput = telemetryPrimaryInput;
    this.telemetryPrimaryLayout = telemetryPrimaryLayout;
    this.telemetryQuantityInput = telemetryQuantityInput;
    this.telemetryQuantityLayout = telemetryQuantityLayout;
    this.telemetryUnitInput = telemetryUnitInput;
    this.telemetryUnitLayout = telemetryUnitLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTelemetryFormBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the layout attributes of the root have no container to resolve
    // against, and the caller must attach the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTelemetryFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed even when attachToParent is true, so the inflater never attaches. The
    // explicit addView below does the attach, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_telemetry_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTelemetryFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The eight lookups run note, primary, quantity, unit, each input before its layout, and id is
    // overwritten just before each one. If both telemetryPrimaryLayout and telemetryUnitInput are
    // missing, the break happens while id is R.id.telemetryPrimaryLayout, so the message names
    // that view and the unit views are never searched.
    missingId: {
      id = R.id.telemetryNoteInput;
      TextInputEditText telemetryNoteInput = ViewBindings.findChildViewById(rootView, id);
      if (telemetryNoteInput == null) {
        break missingId;
      }

      id = R.id.telemetryNoteLayout;
      TextInputLayout telemetryNoteLayout = ViewBindings.findChildViewById(rootView, id);
      if (telemetryNoteLayout == null) {
        break missingId;
      }

      id = R.id.telemetryPrimaryInput;
      TextInputEditText telemetryPrimaryInput = ViewBindings.findChildViewById(rootView, id);
      if (telemetryPrimaryInput == null) {
        break missingId;
      }

      id = R.id.telemetryPrimaryLayout;
      TextInputLayout telemetryPrimaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (telemetryPrimaryLayout == null) {
        break missingId;
      }

      id = R.id.telemetryQuantityInput;
      TextInputEditText telemetryQuantityInput = ViewBindings.findChildViewById(rootView, id);
      if (telemetryQuantityInput == null) {
        break missingId;
      }

      id = R.id.telemetryQuantityLayout;
      TextInputLayout telemetryQuantityLayout = ViewBindings.findChildViewById(rootView, id);
      if (telemetryQuantityLayout == null) {
        break missingId;
      }

      id = R.id.telemetryUnitInput;
      TextInputEditText telemetryUnitInput = ViewBindings.findChildViewById(rootView, id);
      if (telemetryUnitInput == null) {
        break missingId;
      }

      id = R.id.telemetryUnitLayout;
      TextInputLayout telemetryUnitLayout = ViewBindings.findChildViewById(rootView, id);
      if (telemetryUnitLayout == null) {
        break missingId;
      }

      // The cast happens only after all eight lookups succeed, so a root that is not a
      // LinearLayout surfaces as ClassCastException rather than as a missing-view error.
      return new DialogTelemetryFormBinding((LinearLayout) rootView, telemetryNoteInput,
          telemetryNoteLayout, telemetryPrimaryInput, telemetryPrimaryLayout,
          telemetryQuantityInput, telemetryQuantityLayout, telemetryUnitInput,
          telemetryUnitLayout);
    }
    // Maps the id to its full resource name, for example
    // "org.alvora.app:id/telemetryUnitLayout", so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
