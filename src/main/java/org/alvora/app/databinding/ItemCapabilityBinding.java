/*
 * Binds the item_capability layout, whose root is a MaterialCardView, to five typed fields: an
 * icon, the card that contains it, and three text views. It follows the same path as the other
 * bindings: inflate hands the tree to bind, which finds each id or throws on the first missing
 * one. Only a complete set of views yields an instance.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import org.alvora.app.R;

public final class ItemCapabilityBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView capabilityDetail;

  @NonNull
  public final ImageView capabilityIcon;

  /**
   * A second MaterialCardView, separate from the root card. The root is exposed only through
   * getRoot.
   */
  @NonNull
  public final MaterialCardView capabilityIconContainer;

  @NonNull
  public final TextView capabilityStatus;

  @NonNull
  public final TextView capabilityTitle;

  private ItemCapabilityBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView capabilityDetail, @NonNull ImageView capabilityIcon,
      @NonNull MaterialCardView capabilityIconContainer, @NonNull TextView capabilityStatus,
      @NonNull TextView capabilityTitle) {
    this.rootView = rootView;
    this.capabilityDetail = capabilityDetail;
    this.capabilityIcon = capabilityIcon;
    this.capabilityIconContainer = capabilityIconContainer;
    this.capabilityStatus = capabilityStatus;
    this.capabilityTitle = capabilityTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCapabilityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCapabilityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the item's own root is returned. A given parent still
    // supplies LayoutParams of its type.
    View root = inflater.inflate(R.layout.item_capability, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs five lookups in a fixed order. For example, a root lacking capabilityStatus passes the
   * first three checks and then throws, naming capabilityStatus.
   */
  @NonNull
  public static ItemCapabilityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.capabilityDetail;
      TextView capabilityDetail = ViewBindings.findChildViewById(rootView, id);
      if (capabilityDetail == null) {
        break missingId;
      }

      id = R.id.capabilityIcon;
      ImageView capabilityIcon = ViewBindings.findChildViewById(rootView, id);
      if (capabilityIcon == null) {
        break missingId;
      }

      id = R.id.capabilityIconContainer;
      MaterialCardView capabilityIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (capabilityIconContainer == null) {
        break missingId;
      }

      id = R.id.capabilityStatus;
      TextView capabilityStatus = ViewBindings.findChildViewById(rootView, id);
      if (capabilityStatus == null) {
        break missingId;
      }

      id = R.id.capabilityTitle;
      TextView capabilityTitle = ViewBindings.findChildViewById(rootView, id);
      if (capabilityTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a MaterialCardView.
      return new ItemCapabilityBinding((MaterialCardView) rootView, capabilityDetail,
          capabilityIcon, capabilityIconContainer, capabilityStatus, capabilityTitle);
    }
    // id still holds the failed lookup's id here, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
