/*
 * Maps the views of the fragment_my_node layout to typed fields so callers can reach them without
 * repeated lookups. A caller either inflates the layout through one of the inflate overloads,
 * which hand the new tree to bind, or passes an already inflated tree straight to bind. bind looks
 * up 32 views by id in a fixed order and throws on the first one that is absent; otherwise it
 * builds one instance holding every view. The instance keeps nothing but these references, so it
 * only describes the tree it was bound from.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import org.alvora.app.R;

/**
 * Instances come only from bind, because the constructor is private, so every public field is
 * non-null and belongs to the same tree that getRoot returns.
 */
public final class FragmentMyNodeBinding implements ViewBinding {
  /**
   * The root of the bound tree. bind casts the view it receives to NestedScrollView, so a tree
   * whose top view is another type fails there with ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialCardView batteryEnergyCard;

  @NonNull
  public final TextView batteryEnergyPercentValue;

  @NonNull
  public final TextView batteryEnergyStatus;

  @NonNull
  public final TextView batteryEnergyValue;

  @NonNull
  public final TextView batteryValue;

  /**
   * The binding sets no adapter or layout manager on this list; it only holds the reference.
   */
  @NonNull
  public final RecyclerView capabilityList;

  @NonNull
  public final TextView connectionDiagnostic;

  @NonNull
  public final MaterialCardView connectionDiagnosticCard;

  @NonNull
  public final MaterialButton copyConnectionDiagnosticButton;

  @NonNull
  public final MaterialCardView gatewayCard;

  @NonNull
  public final TextView gatewayInternetState;

  @NonNull
  public final TextView gatewayMeshState;

  @NonNull
  public final TextView gatewayServerState;

  @NonNull
  public final TextView gatewayState;

  @NonNull
  public final MaterialButton locationTelemetryButton;

  @NonNull
  public final MaterialCardView locationTelemetryCard;

  @NonNull
  public final TextView locationTelemetryFix;

  @NonNull
  public final TextView locationTelemetryStatus;

  @NonNull
  public final ImageView meshReadyIcon;

  @NonNull
  public final TextView meshState;

  @NonNull
  public final MaterialButton meshToggleButton;

  @NonNull
  public final TextView nearbyValue;

  @NonNull
  public final TextView nodeAppVersion;

  @NonNull
  public final TextView nodeAvatar;

  @NonNull
  public final TextView nodeDevice;

  @NonNull
  public final MaterialButton nodeEditNameButton;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final MaterialButton permissionActionButton;

  @NonNull
  public final TextView permissionSummary;

  @NonNull
  public final TextView queueValue;

  /**
   * Unlike the other buttons here, this one is typed as ImageButton, so bind needs an ImageButton
   * at this id.
   */
  @NonNull
  public final ImageButton refreshNodeButton;

  @NonNull
  public final TextView routesValue;

  /**
   * Stores each argument unchanged and does no lookups or checks of its own. It relies on bind
   * having already found every view.
   */
  private FragmentMyNodeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialCardView batteryEnergyCard, @NonNull TextView batteryEnergyPercentValue,
      @NonNull TextView batteryEnergyStatus, @NonNull TextView batteryEnergyValue,
      @NonNull TextView batteryValue, @NonNull RecyclerView capabilityList,
      @NonNull TextView connectionDiagnostic,
      @NonNull MaterialCardView connectionDiagnosticCard,
      @NonNull MaterialButton copyConnectionDiagnosticButton, @NonNull MaterialCardView gatewayCard,
      @NonNull TextView gatewayInternetState, @NonNull TextView gatewayMeshState,
      @NonNull TextView gatewayServerState, @NonNull TextView gatewayState,
      @NonNull MaterialButton locationTelemetryButton,
      @NonNull MaterialCardView locationTelemetryCard, @NonNull TextView locationTelemetryFix,
      @NonNull TextView locationTelemetryStatus, @NonNull ImageView meshReadyIcon,
      @NonNull TextView meshState, @NonNull MaterialButton meshToggleButton,
      @NonNull TextView nearbyValue, @NonNull TextView nodeAppVersion, @NonNull TextView nodeAvatar,
      @NonNull TextView nodeDevice, @NonNull MaterialButton nodeEditNameButton,
      @NonNull TextView nodeName, @NonNull MaterialButton permissionActionButton,
      @NonNull TextView permissionSummary, @NonNull TextView queueValue,
      @NonNull ImageButton refreshNodeButton, @NonNull TextView routesValue) {
    this.rootView = rootView;
    this.batteryEnergyCard = batteryEnergyCard;
    this.batteryEnergyPercentValue = batteryEnergyPercentValue;
    this.batteryEnergyStatus = batteryEnergyStatus;
    this.batteryEnergyValue = batteryEnergyValue;
    this.batteryValue = batteryValue;
    this.capabilityList = capabilityList;
    this.connectionDiagnostic = connectionDiagnostic;
    this.connectionDiagnosticCard = connectionDiagnosticCard;
    this.copyConnectionDiagnosticButton = copyConnectionDiagnosticButton;
    this.gatewayCard = gatewayCard;
    this.gatewayInternetState = gatewayInternetState;
    this.gatewayMeshState = gatewayMeshState;
    this.gatewayServerState = gatewayServerState;
    this.gatewayState = gatewayState;
    this.locationTelemetryButton = locationTelemetryButton;
    this.locationTelemetryCard = locationTelemetryCard;
    this.locationTelemetryFix = locationTelemetryFix;
    this.locationTelemetryStatus = locationTelemetryStatus;
    this.meshReadyIcon = meshReadyIcon;
    this.meshState = meshState;
    this.meshToggleButton = meshToggleButton;
    this.nearbyValue = nearbyValue;
    this.nodeAppVersion = nodeAppVersion;
    this.nodeAvatar = nodeAvatar;
    this.nodeDevice = nodeDevice;
    this.nodeEditNameButton = nodeEditNameButton;
    this.nodeName = nodeName;
    this.permissionActionButton = permissionActionButton;
    this.permissionSummary = permissionSummary;
    this.queueValue = queueValue;
    this.refreshNodeButton = refreshNodeButton;
    this.routesValue = routesValue;
  }

  /**
   * Returns the root passed to bind, typed as NestedScrollView rather than View so callers need no
   * cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no LayoutParams from a parent and the tree is
   * returned detached.
   */
  @NonNull
  public static FragmentMyNodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyNodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // parent, which is the view bind needs to cast. Passing parent here still gives the root
    // LayoutParams of the parent's type.
    View root = inflater.inflate(R.layout.fragment_my_node, parent, false);
    // Attaching is done separately after inflation. parent is dereferenced here, so it must be
    // non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so inflating and binding an existing tree share one lookup path and
    // one failure mode.
    return bind(root);
  }

  /**
   * Accepts any tree that has the 32 ids below, including one inflated elsewhere. id is reassigned
   * before each lookup, so at a break it names exactly the view that failed. For example, if
   * batteryEnergyCard is found but batteryEnergyPercentValue is not, the second check breaks with
   * id set to R.id.batteryEnergyPercentValue, and no later lookup runs.
   */
  @NonNull
  public static FragmentMyNodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.batteryEnergyCard;
      // findChildViewById searches within rootView and returns a generic result. The assignment
      // checks that result against the declared type, so a view of the wrong class at this id
      // throws ClassCastException instead of taking the missing-view path.
      MaterialCardView batteryEnergyCard = ViewBindings.findChildViewById(rootView, id);
      if (batteryEnergyCard == null) {
        break missingId;
      }

      id = R.id.batteryEnergyPercentValue;
      TextView batteryEnergyPercentValue = ViewBindings.findChildViewById(rootView, id);
      if (batteryEnergyPercentValue == null) {
        break missingId;
      }

      id = R.id.batteryEnergyStatus;
      TextView batteryEnergyStatus = ViewBindings.findChildViewById(rootView, id);
      if (batteryEnergyStatus == null) {
        break missingId;
      }

      id = R.id.batteryEnergyValue;
      TextView batteryEnergyValue = ViewBindings.findChildViewById(rootView, id);
      if (batteryEnergyValue == null) {
        break missingId;
      }

      id = R.id.batteryValue;
      TextView batteryValue = ViewBindings.findChildViewById(rootView, id);
      if (batteryValue == null) {
        break missingId;
      }

      id = R.id.capabilityList;
      RecyclerView capabilityList = ViewBindings.findChildViewById(rootView, id);
      if (capabilityList == null) {
        break missingId;
      }

      id = R.id.connectionDiagnostic;
      TextView connectionDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (connectionDiagnostic == null) {
        break missingId;
      }

      id = R.id.connectionDiagnosticCard;
      MaterialCardView connectionDiagnosticCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionDiagnosticCard == null) {
        break missingId;
      }

      id = R.id.copyConnectionDiagnosticButton;
      MaterialButton copyConnectionDiagnosticButton = ViewBindings.findChildViewById(rootView, id);
      if (copyConnectionDiagnosticButton == null) {
        break missingId;
      }

      id = R.id.gatewayCard;
      MaterialCardView gatewayCard = ViewBindings.findChildViewById(rootView, id);
      if (gatewayCard == null) {
        break missingId;
      }

      id = R.id.gatewayInternetState;
      TextView gatewayInternetState = ViewBindings.findChildViewById(rootView, id);
      if (gatewayInternetState == null) {
        break missingId;
      }

      id = R.id.gatewayMeshState;
      TextView gatewayMeshState = ViewBindings.findChildViewById(rootView, id);
      if (gatewayMeshState == null) {
        break missingId;
      }

      id = R.id.gatewayServerState;
      TextView gatewayServerState = ViewBindings.findChildViewById(rootView, id);
      if (gatewayServerState == null) {
        break missingId;
      }

      id = R.id.gatewayState;
      TextView gatewayState = ViewBindings.findChildViewById(rootView, id);
      if (gatewayState == null) {
        break missingId;
      }

      id = R.id.locationTelemetryButton;
      MaterialButton locationTelemetryButton = ViewBindings.findChildViewById(rootView, id);
      if (locationTelemetryButton == null) {
        break missingId;
      }

      id = R.id.locationTelemetryCard;
      MaterialCardView locationTelemetryCard = ViewBindings.findChildViewById(rootView, id);
      if (locationTelemetryCard == null) {
        break missingId;
      }

      id = R.id.locationTelemetryFix;
      TextView locationTelemetryFix = ViewBindings.findChildViewById(rootView, id);
      if (locationTelemetryFix == null) {
        break missingId;
      }

      id = R.id.locationTelemetryStatus;
      TextView locationTelemetryStatus = ViewBindings.findChildViewById(rootView, id);
      if (locationTelemetryStatus == null) {
        break missingId;
      }

      id = R.id.meshReadyIcon;
      ImageView meshReadyIcon = ViewBindings.findChildViewById(rootView, id);
      if (meshReadyIcon == null) {
        break missingId;
      }

      id = R.id.meshState;
      TextView meshState = ViewBindings.findChildViewById(rootView, id);
      if (meshState == null) {
        break missingId;
      }

      id = R.id.meshToggleButton;
      MaterialButton meshToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (meshToggleButton == null) {
        break missingId;
      }

      id = R.id.nearbyValue;
      TextView nearbyValue = ViewBindings.findChildViewById(rootView, id);
      if (nearbyValue == null) {
        break missingId;
      }

      id = R.id.nodeAppVersion;
      TextView nodeAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (nodeAppVersion == null) {
        break missingId;
      }

      id = R.id.nodeAvatar;
      TextView nodeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (nodeAvatar == null) {
        break missingId;
      }

      id = R.id.nodeDevice;
      TextView nodeDevice = ViewBindings.findChildViewById(rootView, id);
      if (nodeDevice == null) {
        break missingId;
      }

      id = R.id.nodeEditNameButton;
      MaterialButton nodeEditNameButton = ViewBindings.findChildViewById(rootView, id);
      if (nodeEditNameButton == null) {
        break missingId;
      }

      id = R.id.nodeName;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.permissionActionButton;
      MaterialButton permissionActionButton = ViewBindings.findChildViewById(rootView, id);
      if (permissionActionButton == null) {
        break missingId;
      }

      id = R.id.permissionSummary;
      TextView permissionSummary = ViewBindings.findChildViewById(rootView, id);
      if (permissionSummary == null) {
        break missingId;
      }

      id = R.id.queueValue;
      TextView queueValue = ViewBindings.findChildViewById(rootView, id);
      if (queueValue == null) {
        break missingId;
      }

      id = R.id.refreshNodeButton;
      ImageButton refreshNodeButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshNodeButton == null) {
        break missingId;
      }

      // This is the last lookup. Getting past its check means all 32 views were found.
      id = R.id.routesValue;
      TextView routesValue = ViewBindings.findChildViewById(rootView, id);
      if (routesValue == null) {
        break missingId;
      }

      // Reached only when no check broke out, so every argument is non-null. The cast of rootView
      // is the only check here that no lookup guards.
      return new FragmentMyNodeBinding((NestedScrollView) rootView, batteryEnergyCard,
          batteryEnergyPercentValue, batteryEnergyStatus, batteryEnergyValue, batteryValue,
          capabilityList, connectionDiagnostic, connectionDiagnosticCard,
          copyConnectionDiagnosticButton, gatewayCard, gatewayInternetState, gatewayMeshState,
          gatewayServerState, gatewayState, locationTelemetryButton, locationTelemetryCard,
          locationTelemetryFix, locationTelemetryStatus, meshReadyIcon, meshState, meshToggleButton,
          nearbyValue, nodeAppVersion, nodeAvatar, nodeDevice, nodeEditNameButton, nodeName,
          permissionActionButton, permissionSummary, queueValue, refreshNodeButton, routesValue);
    }
    // Reached only through a break, with id holding the id of the failed lookup. getResourceName
    // turns it into a readable package:type/entry name for the message. It would throw
    // Resources.NotFoundException itself if these resources did not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException that names only the first missing id, even when several
    // views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
