/*
 * Binds the fragment_nodes layout, whose root is a LinearLayout, to 14 typed fields. The fields
 * cover count labels, three filter chips and their chip group, a search field, the node list and
 * an empty-state block. inflate builds the tree and hands it to bind. bind looks each id up in a
 * fixed order and either returns a fully populated instance or throws, naming the first missing
 * id.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.alvora.app.R;

/**
 * Built only from bind, so each public field is non-null and comes from the tree returned by
 * getRoot.
 */
public final class FragmentNodesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView discoveredCount;

  /**
   * The three filter chips and nodeFilterGroup are kept as separate fields; the binding does not
   * relate them to one another.
   */
  @NonNull
  public final Chip filterAll;

  @NonNull
  public final Chip filterOffline;

  @NonNull
  public final Chip filterOnline;

  @NonNull
  public final TextView meshKnownCount;

  @NonNull
  public final ChipGroup nodeFilterGroup;

  @NonNull
  public final RecyclerView nodeList;

  /**
   * The binding attaches no text listener or input handling to this field.
   */
  @NonNull
  public final EditText nodeSearch;

  @NonNull
  public final LinearLayout nodesEmpty;

  @NonNull
  public final TextView nodesEmptyBody;

  @NonNull
  public final TextView nodesEmptyTitle;

  @NonNull
  public final TextView onlineCount;

  @NonNull
  public final TextView previousCount;

  @NonNull
  public final TextView recoveringCount;

  private FragmentNodesBinding(@NonNull LinearLayout rootView, @NonNull TextView discoveredCount,
      @NonNull Chip filterAll, @NonNull Chip filterOffline, @NonNull Chip filterOnline,
      @NonNull TextView meshKnownCount, @NonNull ChipGroup nodeFilterGroup,
      @NonNull RecyclerView nodeList, @NonNull EditText nodeSearch,
      @NonNull LinearLayout nodesEmpty, @NonNull TextView nodesEmptyBody,
      @NonNull TextView nodesEmptyTitle, @NonNull TextView onlineCount,
      @NonNull TextView previousCount, @NonNull TextView recoveringCount) {
    this.rootView = rootView;
    this.discoveredCount = discoveredCount;
    this.filterAll = filterAll;
    this.filterOffline = filterOffline;
    this.filterOnline = filterOnline;
    this.meshKnownCount = meshKnownCount;
    this.nodeFilterGroup = nodeFilterGroup;
    this.nodeList = nodeList;
    this.nodeSearch = nodeSearch;
    this.nodesEmpty = nodesEmpty;
    this.nodesEmptyBody = nodesEmptyBody;
    this.nodesEmptyTitle = nodesEmptyTitle;
    this.onlineCount = onlineCount;
    this.previousCount = previousCount;
    this.recoveringCount = recoveringCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNodesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent LayoutParams and comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false, so the call returns the layout's own
    // LinearLayout root, which bind then casts; attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_nodes, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks 14 ids in the order below, and at a break id holds the one that failed. For example, a
   * tree lacking only nodeSearch passes the first seven checks and breaks with id set to
   * R.id.nodeSearch. A view of the wrong class at a found id throws ClassCastException at its
   * typed assignment instead.
   */
  @NonNull
  public static FragmentNodesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.discoveredCount;
      TextView discoveredCount = ViewBindings.findChildViewById(rootView, id);
      if (discoveredCount == null) {
        break missingId;
      }

      id = R.id.filterAll;
      Chip filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filterOffline;
      Chip filterOffline = ViewBindings.findChildViewById(rootView, id);
      if (filterOffline == null) {
        break missingId;
      }

      id = R.id.filterOnline;
      Chip filterOnline = ViewBindings.findChildViewById(rootView, id);
      if (filterOnline == null) {
        break missingId;
      }

      id = R.id.meshKnownCount;
      TextView meshKnownCount = ViewBindings.findChildViewById(rootView, id);
      if (meshKnownCount == null) {
        break missingId;
      }

      id = R.id.nodeFilterGroup;
      ChipGroup nodeFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (nodeFilterGroup == null) {
        break missingId;
      }

      id = R.id.nodeList;
      RecyclerView nodeList = ViewBindings.findChildViewById(rootView, id);
      if (nodeList == null) {
        break missingId;
      }

      id = R.id.nodeSearch;
      EditText nodeSearch = ViewBindings.findChildViewById(rootView, id);
      if (nodeSearch == null) {
        break missingId;
      }

      id = R.id.nodesEmpty;
      LinearLayout nodesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (nodesEmpty == null) {
        break missingId;
      }

      id = R.id.nodesEmptyBody;
      TextView nodesEmptyBody = ViewBindings.findChildViewById(rootView, id);
      if (nodesEmptyBody == null) {
        break missingId;
      }

      id = R.id.nodesEmptyTitle;
      TextView nodesEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (nodesEmptyTitle == null) {
        break missingId;
      }

      id = R.id.onlineCount;
      TextView onlineCount = ViewBindings.findChildViewById(rootView, id);
      if (onlineCount == null) {
        break missingId;
      }

      id = R.id.previousCount;
      TextView previousCount = ViewBindings.findChildViewById(rootView, id);
      if (previousCount == null) {
        break missingId;
      }

      id = R.id.recoveringCount;
      TextView recoveringCount = ViewBindings.findChildViewById(rootView, id);
      if (recoveringCount == null) {
        break missingId;
      }

      // Reached only after all 14 lookups succeed. The cast throws ClassCastException if rootView
      // is not a LinearLayout.
      return new FragmentNodesBinding((LinearLayout) rootView, discoveredCount, filterAll,
          filterOffline, filterOnline, meshKnownCount, nodeFilterGroup, nodeList, nodeSearch,
          nodesEmpty, nodesEmptyBody, nodesEmptyTitle, onlineCount, previousCount, recoveringCount);
    }
    // The resource name of the failed id goes into the message, so only that first missing view is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
