/*
 * Holds the views of one node-item layout, rooted at a MaterialCardView: seven text fields and a
 * status dot. inflate builds the view tree and delegates to bind, which finds each child under the
 * root and passes them all to the private constructor. A missing child stops construction with an
 * exception naming that child.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import org.alvora.app.R;

public final class ItemNodeBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView nodeAvatar;

  @NonNull
  public final TextView nodeLastSeen;

  @NonNull
  public final TextView nodeMeta;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final TextView nodeRoute;

  @NonNull
  public final TextView nodeShortId;

  @NonNull
  public final TextView nodeStatus;

  @NonNull
  public final View nodeStatusDot;

  /**
   * Reached only through bind, so every argument has already been found; the fields are final and
   * fixed for the life of the binding.
   */
  private ItemNodeBinding(@NonNull MaterialCardView rootView, @NonNull TextView nodeAvatar,
      @NonNull TextView nodeLastSeen, @NonNull TextView nodeMeta, @NonNull TextView nodeName,
      @NonNull TextView nodeRoute, @NonNull TextView nodeShortId, @NonNull TextView nodeStatus,
      @NonNull View nodeStatusDot) {
    this.rootView = rootView;
    this.nodeAvatar = nodeAvatar;
    this.nodeLastSeen = nodeLastSeen;
    this.nodeMeta = nodeMeta;
    this.nodeName = nodeName;
    this.nodeRoute = nodeRoute;
    this.nodeShortId = nodeShortId;
    this.nodeStatus = nodeStatus;
    this.nodeStatusDot = nodeStatusDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so no layout parameters are produced for the card root and it stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never delegated to the inflater; a supplied parent only shapes the layout
    // parameters, and the card itself is what gets returned.
    View root = inflater.inflate(R.layout.item_node, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; otherwise addView is called on
      // null and throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNodeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.nodeAvatar;
      // The lookup's return type is inferred from the variable, so a view under this ID that is
      // not a TextView fails with ClassCastException here.
      TextView nodeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (nodeAvatar == null) {
        break missingId;
      }

      id = R.id.nodeLastSeen;
      TextView nodeLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (nodeLastSeen == null) {
        break missingId;
      }

      id = R.id.nodeMeta;
      TextView nodeMeta = ViewBindings.findChildViewById(rootView, id);
      if (nodeMeta == null) {
        break missingId;
      }

      id = R.id.nodeName;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.nodeRoute;
      TextView nodeRoute = ViewBindings.findChildViewById(rootView, id);
      if (nodeRoute == null) {
        break missingId;
      }

      id = R.id.nodeShortId;
      TextView nodeShortId = ViewBindings.findChildViewById(rootView, id);
      if (nodeShortId == null) {
        break missingId;
      }

      id = R.id.nodeStatus;
      TextView nodeStatus = ViewBindings.findChildViewById(rootView, id);
      if (nodeStatus == null) {
        break missingId;
      }

      id = R.id.nodeStatusDot;
      // Typed as a plain View, so any kind of view under this ID is accepted.
      View nodeStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (nodeStatusDot == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView only once every lookup has succeeded.
      return new ItemNodeBinding((MaterialCardView) rootView, nodeAvatar, nodeLastSeen, nodeMeta,
          nodeName, nodeRoute, nodeShortId, nodeStatus, nodeStatusDot);
    }
    // For example, with nodeAvatar and nodeLastSeen present but nodeMeta absent, id is
    // R.id.nodeMeta, and the message ends in "org.alvora.app:id/nodeMeta". The two later lookups
    // are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
