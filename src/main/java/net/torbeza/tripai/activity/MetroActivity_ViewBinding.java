/*
 * Binds MetroActivity's view fields to the views in its layout and clears them again. The
 * one-argument constructor searches the window's decor view. The two-argument constructor looks up
 * each id under the given root and assigns it to the matching field, failing with the quoted field
 * description if a view is missing or has the wrong type. unbind nulls every bound field and can
 * succeed only once per binding.
 */
package net.torbeza.tripai.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.torbeza.tripai.R;
import net.torbeza.tripai.view.CustomMainMenu;
import net.torbeza.tripai.view.NuuaToolbar;

public class MetroActivity_ViewBinding implements Unbinder {
  private MetroActivity target;

  @UiThread
  public MetroActivity_ViewBinding(MetroActivity target) {
    // Binding against the decor view means the activity's content must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MetroActivity_ViewBinding(MetroActivity target, View source) {
    this.target = target;

    target.nuuaToolbar = Utils.findRequiredViewAsType(source, R.id.nuuaToolbar, "field 'nuuaToolbar'", NuuaToolbar.class);
    target.blind = Utils.findRequiredViewAsType(source, R.id.metroActivity_blind, "field 'blind'", ConstraintLayout.class);
    target.clMetroActivity = Utils.findRequiredViewAsType(source, R.id.clMetroActivity, "field 'clMetroActivity'", ConstraintLayout.class);
    target.flFragmentContainer = Utils.findRequiredViewAsType(source, R.id.flFragmentContainer, "field 'flFragmentContainer'", FrameLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.customMainMenu = Utils.findRequiredViewAsType(source, R.id.main_menu, "field 'customMainMenu'", CustomMainMenu.class);
    target.rvSearch = Utils.findRequiredViewAsType(source, R.id.rvSearch, "field 'rvSearch'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MetroActivity target = this.target;
    // A second unbind finds target already null and throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before nulling the fields is what lets the check above detect a
    // repeated call.
    this.target = null;

    target.nuuaToolbar = null;
    target.blind = null;
    target.clMetroActivity = null;
    target.flFragmentContainer = null;
    target.progressBar = null;
    target.customMainMenu = null;
    target.rvSearch = null;
  }
}
