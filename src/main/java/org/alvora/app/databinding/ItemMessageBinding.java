/*
 * Wraps one inflated message-item layout, whose root is a FrameLayout, and holds its six required
 * child views as fields so callers skip repeated lookups. Both inflate overloads end in bind,
 * which resolves each child once and hands them to the private constructor. bind can also be
 * called directly on a view inflated elsewhere. A missing child stops construction with an
 * exception, so a built instance never holds a null field.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import org.alvora.app.R;

public final class ItemMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView messageBodyText;

  @NonNull
  public final MaterialCardView messageBubbleCard;

  @NonNull
  public final ImageView messageDeliveryIcon;

  @NonNull
  public final TextView messageDeliveryText;

  @NonNull
  public final TextView messageMetaText;

  @NonNull
  public final TextView messageSenderText;

  /**
   * Private, so instances come only from bind, after every child lookup has succeeded; each field
   * is assigned once here and never changes.
   */
  private ItemMessageBinding(@NonNull FrameLayout rootView, @NonNull TextView messageBodyText,
      @NonNull MaterialCardView messageBubbleCard, @NonNull ImageView messageDeliveryIcon,
      @NonNull TextView messageDeliveryText, @NonNull TextView messageMetaText,
      @NonNull TextView messageSenderText) {
    this.rootView = rootView;
    this.messageBodyText = messageBodyText;
    this.messageBubbleCard = messageBubbleCard;
    this.messageDeliveryIcon = messageDeliveryIcon;
    this.messageDeliveryText = messageDeliveryText;
    this.messageMetaText = messageMetaText;
    this.messageSenderText = messageSenderText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no layout parameters for the root from its XML
    // attributes, and the view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; a non-null parent only supplies layout
    // parameters. Attaching is done separately below, so the returned root is the item view
    // itself.
    View root = inflater.inflate(R.layout.item_message, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with a null parent this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.messageBodyText;
      TextView messageBodyText = ViewBindings.findChildViewById(rootView, id);
      if (messageBodyText == null) {
        break missingId;
      }

      id = R.id.messageBubbleCard;
      MaterialCardView messageBubbleCard = ViewBindings.findChildViewById(rootView, id);
      if (messageBubbleCard == null) {
        break missingId;
      }

      id = R.id.messageDeliveryIcon;
      ImageView messageDeliveryIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageDeliveryIcon == null) {
        break missingId;
      }

      id = R.id.messageDeliveryText;
      TextView messageDeliveryText = ViewBindings.findChildViewById(rootView, id);
      if (messageDeliveryText == null) {
        break missingId;
      }

      id = R.id.messageMetaText;
      TextView messageMetaText = ViewBindings.findChildViewById(rootView, id);
      if (messageMetaText == null) {
        break missingId;
      }

      id = R.id.messageSenderText;
      TextView messageSenderText = ViewBindings.findChildViewById(rootView, id);
      if (messageSenderText == null) {
        break missingId;
      }

      // The cast runs only after all six lookups succeed, so a root that is not a FrameLayout
      // fails with ClassCastException instead of the missing-view message.
      return new ItemMessageBinding((FrameLayout) rootView, messageBodyText, messageBubbleCard,
          messageDeliveryIcon, messageDeliveryText, messageMetaText, messageSenderText);
    }
    // id still holds the lookup that failed. For example, a missing body text yields a name such
    // as "org.alvora.app:id/messageBodyText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
