package org.alvora.app.ui

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch
import org.alvora.app.R
import org.alvora.app.databinding.ActivityMainBinding
import org.alvora.app.ui.model.NodeSummaryUi

/**
 * The launcher Activity: toolbar, the three screens of R.navigation.main_navigation behind the bottom bar, and the
 * snackbars for the ViewModel's events. The fragments share this Activity's AlvoRaViewModel (activityViewModels).
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val viewModel: AlvoRaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navHost = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        val navController = navHost.navController
        // Menu item ids are the destination ids, so a tab selects its screen.
        NavigationUI.setupWithNavController(binding.bottomNavigation, navController)
        navController.addOnDestinationChangedListener { _, destination, _ ->
            binding.toolbarTitle.text = destination.label ?: getString(R.string.app_name)
            binding.toolbarSubtitle.setText(
                when (destination.id) {
                    R.id.nodesFragment -> R.string.toolbar_nodes_subtitle
                    R.id.myNodeFragment -> R.string.toolbar_node_subtitle
                    else -> R.string.toolbar_chats_subtitle
                },
            )
        }
        binding.toolbarRefreshButton.setOnClickListener { viewModel.refreshDeviceState() }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.nodeSummary.collect(::renderMeshStatus) }
                // Events have no replay, so only those emitted while started are shown.
                launch { viewModel.events.collect(::showEvent) }
            }
        }
    }

    private fun renderMeshStatus(summary: NodeSummaryUi) {
        val color = when {
            summary.meshReady -> R.color.mesh_success
            summary.meshEnabled -> R.color.mesh_warning
            else -> R.color.mesh_text_muted
        }
        binding.meshStatusDot.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, color))
        binding.meshStatusDot.contentDescription = summary.meshStatus
    }

    private fun showEvent(event: AlvoRaViewModel.UiEvent) {
        val message = when (event) {
            is AlvoRaViewModel.UiEvent.Error -> event.message
            AlvoRaViewModel.UiEvent.NodeNameChanged -> getString(R.string.node_name_changed_success)
        }
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG)
            .setAnchorView(binding.bottomNavigation)
            .show()
    }
}
