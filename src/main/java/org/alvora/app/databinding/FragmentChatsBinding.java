/*
 * Binds the fragment_chats layout, a LinearLayout root holding text views, a card, tabs, a
 * RecyclerView, an input field, image views and buttons, to one final field per view. The inflate
 * overloads create the tree and defer to bind, which can also be used on a tree inflated
 * elsewhere. bind resolves nineteen children by id in a fixed order and takes chatRoot straight
 * from the root. It then either returns a holder with every field set or throws naming the first
 * absent view, so callers never see a partly filled holder.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;

import org.alvora.app.R;

public final class FragmentChatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chatAvatar;

  @NonNull
  public final MaterialCardView chatContextCard;

  @NonNull
  public final TextView chatContextSubtitle;

  @NonNull
  public final TextView chatContextTitle;

  /**
   * chatRoot is the root view itself, taken by cast in bind, so chatRoot and getRoot return the
   * same object.
   */
  @NonNull
  public final LinearLayout chatRoot;

  @NonNull
  public final TabLayout chatTabs;

  @NonNull
  public final ImageView chatTargetChevron;

  @NonNull
  public final TextView composerHint;

  @NonNull
  public final LinearLayout emptyMessages;

  @NonNull
  public final TextView emptyMessagesBody;

  @NonNull
  public final TextView emptyMessagesTitle;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final TextView routeBadge;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final HorizontalScrollView telemetryActions;

  @NonNull
  public final MaterialButton telemetryLocationButton;

  @NonNull
  public final MaterialButton telemetryResourceButton;

  @NonNull
  public final MaterialButton telemetrySosButton;

  @NonNull
  public final MaterialButton telemetryWaterButton;

  /**
   * Arguments are positional and many share a type: seven TextViews (chatAvatar,
   * chatContextSubtitle, chatContextTitle, composerHint, emptyMessagesBody, emptyMessagesTitle,
   * routeBadge) and four MaterialButtons. A reordered call therefore compiles yet binds fields to
   * the wrong views, so any change here must keep the same order as the call in bind.
   */
  private FragmentChatsBinding(@NonNull LinearLayout rootView, @NonNull TextView chatAvatar,
      @NonNull MaterialCardView chatContextCard, @NonNull TextView chatContextSubtitle,
      @NonNull TextView chatContextTitle, @NonNull LinearLayout chatRoot,
      @NonNull TabLayout chatTabs, @NonNull ImageView chatTargetChevron,
      @NonNull TextView composerHint, @NonNull LinearLayout emptyMessages,
      @NonNull TextView emptyMessagesBody, @NonNull TextView emptyMessagesTitle,
      @NonNull EditText messageInput, @NonNull RecyclerView messageList,
      @NonNull TextView routeBadge, @NonNull ImageButton sendButton,
      @NonNull HorizontalScrollView telemetryActions,
      @NonNull MaterialButton telemetryLocationButton,
      @NonNull MaterialButton telemetryResourceButton,
      @NonNull MaterialButton telemetrySosButton, @NonNull MaterialButton telemetryWaterButton) {
    this.rootView = rootView;
    this.chatAvatar = chatAvatar;
    this.chatContextCard = chatContextCard;
    this.chatContextSubtitle = chatContextSubtitle;
    this.chatContextTitle = chatContextTitle;
    this.chatRoot = chatRoot;
    this.chatTabs = chatTabs;
    this.chatTargetChevron = chatTargetChevron;
    this.composerHint = composerHint;
    this.emptyMessages = emptyMessages;
    this.emptyMessagesBody = emptyMessagesBody;
    this.emptyMessagesTitle = emptyMessagesTitle;
    this.messageInput = messageInput;
    this.messageList = messageList;
    this.routeBadge = routeBadge;
    this.sendButton = sendButton;
    this.telemetryActions = telemetryActions;
    this.telemetryLocationButton = telemetryLocationButton;
    this.telemetryResourceButton = telemetryResourceButton;
    this.telemetrySosButton = telemetrySosButton;
    this.telemetryWaterButton = telemetryWaterButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes are not resolved against a container, and the
    // caller owns attaching the returned view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only shapes layout parameters.
    // Attaching happens through addView below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_chats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id first, so when one returns null the break leaves id pointing at that
    // view. For example, if routeBadge is the first gap, the thirteen views before it were found,
    // the six after it are skipped, and the message names routeBadge.
    missingId: {
      id = R.id.chatAvatar;
      TextView chatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatAvatar == null) {
        break missingId;
      }

      id = R.id.chatContextCard;
      MaterialCardView chatContextCard = ViewBindings.findChildViewById(rootView, id);
      if (chatContextCard == null) {
        break missingId;
      }

      id = R.id.chatContextSubtitle;
      TextView chatContextSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (chatContextSubtitle == null) {
        break missingId;
      }

      id = R.id.chatContextTitle;
      TextView chatContextTitle = ViewBindings.findChildViewById(rootView, id);
      if (chatContextTitle == null) {
        break missingId;
      }

      // This cast sits between lookups rather than first. If the root is not a LinearLayout,
      // ClassCastException is raised only after chatAvatar through chatContextTitle are found; a
      // missing chatAvatar would surface as a NullPointerException instead.
      LinearLayout chatRoot = (LinearLayout) rootView;

      id = R.id.chatTabs;
      TabLayout chatTabs = ViewBindings.findChildViewById(rootView, id);
      if (chatTabs == null) {
        break missingId;
      }

      id = R.id.chatTargetChevron;
      ImageView chatTargetChevron = ViewBindings.findChildViewById(rootView, id);
      if (chatTargetChevron == null) {
        break missingId;
      }

      id = R.id.composerHint;
      TextView composerHint = ViewBindings.findChildViewById(rootView, id);
      if (composerHint == null) {
        break missingId;
      }

      id = R.id.emptyMessages;
      LinearLayout emptyMessages = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessages == null) {
        break missingId;
      }

      id = R.id.emptyMessagesBody;
      TextView emptyMessagesBody = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessagesBody == null) {
        break missingId;
      }

      id = R.id.emptyMessagesTitle;
      TextView emptyMessagesTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyMessagesTitle == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageList;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.routeBadge;
      TextView routeBadge = ViewBindings.findChildViewById(rootView, id);
      if (routeBadge == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.telemetryActions;
      HorizontalScrollView telemetryActions = ViewBindings.findChildViewById(rootView, id);
      if (telemetryActions == null) {
        break missingId;
      }

      id = R.id.telemetryLocationButton;
      MaterialButton telemetryLocationButton = ViewBindings.findChildViewById(rootView, id);
      if (telemetryLocationButton == null) {
        break missingId;
      }

      id = R.id.telemetryResourceButton;
      MaterialButton telemetryResourceButton = ViewBindings.findChildViewById(rootView, id);
      if (telemetryResourceButton == null) {
        break missingId;
      }

      id = R.id.telemetrySosButton;
      MaterialButton telemetrySosButton = ViewBindings.findChildViewById(rootView, id);
      if (telemetrySosButton == null) {
        break missingId;
      }

      id = R.id.telemetryWaterButton;
      MaterialButton telemetryWaterButton = ViewBindings.findChildViewById(rootView, id);
      if (telemetryWaterButton == null) {
        break missingId;
      }

      // bind only locates views and sets nothing on them, so the RecyclerView's adapter, click
      // listeners and text are left for the caller to set after binding. rootView and chatRoot
      // receive the same object through two casts of one reference.
      return new FragmentChatsBinding((LinearLayout) rootView, chatAvatar, chatContextCard,
          chatContextSubtitle, chatContextTitle, chatRoot, chatTabs, chatTargetChevron,
          composerHint, emptyMessages, emptyMessagesBody, emptyMessagesTitle, messageInput,
          messageList, routeBadge, sendButton, telemetryActions, telemetryLocationButton,
          telemetryResourceButton, telemetrySosButton, telemetryWaterButton);
    }
    // Maps the id to its full resource name, such as "org.alvora.app:id/sendButton", so the
    // exception names the absent view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always surfaces as NullPointerException from bind, including when it is
    // reached through either inflate method, so code that wants to handle the gap must catch that
    // type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
