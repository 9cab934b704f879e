/*
 * Wraps the dialog_node_name layout, a LinearLayout root holding a text input and its enclosing
 * input layout, in a typed holder. Both inflate methods end in bind, which requires both views to
 * be found under the root and otherwise throws with the missing view's resource name.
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

public final class DialogNodeNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText nodeNameInput;

  @NonNull
  public final TextInputLayout nodeNameLayout;

  private DialogNodeNameBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText nodeNameInput, @NonNull TextInputLayout nodeNameLayout) {
    this.rootView = rootView;
    this.nodeNameInput = nodeNameInput;
    this.nodeNameLayout = nodeNameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNodeNameBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container, and the caller must
    // attach it wherever it is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNodeNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false. Passing false here keeps the inflater
    // from attaching, so addView below is the single place the root joins parent.
    View root = inflater.inflate(R.layout.dialog_node_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNodeNameBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // nodeNameInput is looked up before nodeNameLayout, so when both are absent the exception
    // names nodeNameInput.
    missingId: {
      id = R.id.nodeNameInput;
      TextInputEditText nodeNameInput = ViewBindings.findChildViewById(rootView, id);
      if (nodeNameInput == null) {
        break missingId;
      }

      id = R.id.nodeNameLayout;
      TextInputLayout nodeNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (nodeNameLayout == null) {
        break missingId;
      }

      // The cast comes after both lookups, so a root that is not a LinearLayout fails here with
      // ClassCastException only once both views were found.
      return new DialogNodeNameBinding((LinearLayout) rootView, nodeNameInput, nodeNameLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
