/*
 * Binds the views of the activity_main layout to typed fields, so callers can reach them without
 * repeated lookups. A caller either inflates the layout through one of the inflate methods or
 * passes an already inflated tree to bind. Both paths end in bind, which looks up each required
 * child and throws if one is absent; otherwise it hands every view to the private constructor. All
 * references are final and set once, so a holder reflects the tree as it was at bind time.
 */
package org.alvora.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.alvora.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * appRoot is the same LinearLayout object that getRoot returns, because bind takes it by casting
   * the root rather than by a child lookup.
   */
  @NonNull
  public final LinearLayout appRoot;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final View meshStatusDot;

  @NonNull
  public final FragmentContainerView navHostFragment;

  @NonNull
  public final ImageButton toolbarRefreshButton;

  @NonNull
  public final TextView toolbarSubtitle;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Arguments are positional and several share a type, such as toolbarSubtitle and toolbarTitle.
   * Swapping two of them in a call still compiles but binds each field to the other view.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout appRoot,
      @NonNull BottomNavigationView bottomNavigation, @NonNull View meshStatusDot,
      @NonNull FragmentContainerView navHostFragment,
      @NonNull ImageButton toolbarRefreshButton, @NonNull TextView toolbarSubtitle,
      @NonNull TextView toolbarTitle, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.appRoot = appRoot;
    this.bottomNavigation = bottomNavigation;
    this.meshStatusDot = meshStatusDot;
    this.navHostFragment = navHostFragment;
    this.toolbarRefreshButton = toolbarRefreshButton;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarTitle = toolbarTitle;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters here.
    // The attach, when requested, is done by addView below, and that call needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in a fixed order, and the first one that returns null leaves the block while id
    // still holds that view's id. For example, if meshStatusDot is missing, id is
    // R.id.meshStatusDot, the four views after it are never searched, and the exception names only
    // that first gap.
    missingId: {
      // This cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException even when every child is present.
      LinearLayout appRoot = (LinearLayout) rootView;

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.meshStatusDot;
      View meshStatusDot = ViewBindings.findChildViewById(rootView, id);
      if (meshStatusDot == null) {
        break missingId;
      }

      id = R.id.navHostFragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      id = R.id.toolbarRefreshButton;
      ImageButton toolbarRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (toolbarRefreshButton == null) {
        break missingId;
      }

      id = R.id.toolbarSubtitle;
      TextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, appRoot, bottomNavigation,
          meshStatusDot, navHostFragment, toolbarRefreshButton, toolbarSubtitle, toolbarTitle,
          topAppBar);
    }
    // Maps the numeric id to its full resource name, such as "org.alvora.app:id/topAppBar", for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
