/*
 * Launches MainActivity under Robolectric and works through its screens. It covers bottom
 * navigation among three screens with their toolbar text, chat tab selection across view
 * recreation, a keyboard send pressed twice, the mesh toggle starting and stopping the runtime
 * service, and the rename dialog. Navigation goes through the bottom bar's selected item, and the
 * current screen is read as the NavHostFragment's primary navigation fragment. Checks that depend
 * on background work go through waitFor. It alternates main-looper idling with short sleeps until
 * a value appears or 10 s pass.
 */
package org.alvora.app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.alvora.app.R
import org.alvora.app.core.transport.wifidirect.DnsSdWifiP2pManagerShadow
import org.alvora.app.runtime.AlvoRaApplication
import org.alvora.app.runtime.MeshRuntimeService
import org.alvora.app.ui.chat.ChatsFragment
import org.alvora.app.ui.model.ChatMode
import org.alvora.app.ui.node.MyNodeFragment
import org.alvora.app.ui.nodes.NodesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startsOnChatsWithTheThreeTabs() {
        val activity = launch()
        val bottomBar = activity.requireViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Three bottom items, with chats selected at launch.
        assertEquals(3, bottomBar.menu.size())
        assertEquals(R.id.chatsFragment, bottomBar.selectedItemId)
        assertTrue(currentScreen(activity) is ChatsFragment)
        // The chats screen has three chat tabs.
        assertEquals(3, activity.requireViewById<TabLayout>(R.id.chatTabs).tabCount)
        assertEquals(app.getString(R.string.nav_chats), activity.text(R.id.toolbarTitle))
        assertEquals(app.getString(R.string.toolbar_chats_subtitle), activity.text(R.id.toolbarSubtitle))
    }

    @Test
    fun eachBottomTabOpensItsScreen() {
        val activity = launch()
        listOf(
            Triple(R.id.nodesFragment, NodesFragment::class.java, R.string.toolbar_nodes_subtitle),
            Triple(R.id.myNodeFragment, MyNodeFragment::class.java, R.string.toolbar_node_subtitle),
            Triple(R.id.chatsFragment, ChatsFragment::class.java, R.string.toolbar_chats_subtitle),
        ).forEach { (tab, screen, subtitle) ->
            open(activity, tab)
            // Each step checks both the fragment class and the toolbar subtitle it sets.
            assertTrue(screen.isInstance(currentScreen(activity)))
            assertEquals(app.getString(subtitle), activity.text(R.id.toolbarSubtitle))
        }
    }

    @Test
    fun keyboardSendPressedTwiceDuringOneSendStoresOneMessage() {
        val activity = launch()
        val graph = (app as AlvoRaApplication).runtimeGraph
        // waitFor needs a non-null value, and the namespace stays null until the graph has a
        // session.
        waitFor { graph.incidentNamespace.value }
        // Tab 2 is the one whose messages are listed under ChatMode.SERVER, as the final assertion
        // reads.
        activity.requireViewById<TabLayout>(R.id.chatTabs).getTabAt(2)!!.select()
        val input = activity.requireViewById<EditText>(R.id.messageInput)
        // takeIf turns false into null, so waitFor keeps looping until the input is enabled.
        waitFor { input.isEnabled.takeIf { it } }

        input.setText("water rising")
        // The two send actions come back to back, before the first send's background work can
        // finish.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // After the input clears, the extra sleep and idle give any second send time to appear
        // before the messages are counted.
        waitFor { input.text.isEmpty().takeIf { it } }
        Thread.sleep(200)
        idle()
        val viewModel = (currentScreen(activity) as ChatsFragment).viewModel
        assertEquals(1, viewModel.messages.value.getValue(ChatMode.SERVER).size)
    }

    @Test
    fun aTabChosenBeforeTheViewIsRecreatedStaysShownAndTheFirstTabSwitchesBack() {
        val activity = launch()
        val tabs = activity.requireViewById<TabLayout>(R.id.chatTabs)
        tabs.getTabAt(2)!!.select()
        // Leaving chats and coming back recreates its view, and the check is that tab 2 is still
        // selected.
        open(activity, R.id.nodesFragment)
        open(activity, R.id.chatsFragment)
        val recreatedTabs = activity.requireViewById<TabLayout>(R.id.chatTabs)
        // The avatar shows "S" for tab 2 and "D" for tab 0, which is how the test tells which
        // conversation is shown.
        waitFor { activity.text(R.id.chatAvatar).takeIf { it == "S" } }
        assertEquals(2, recreatedTabs.selectedTabPosition)

        recreatedTabs.getTabAt(0)!!.select()
        waitFor { activity.text(R.id.chatAvatar).takeIf { it == "D" } }
    }

    @Test
    @Config(shadows = [DnsSdWifiP2pManagerShadow::class])
    fun meshToggleOnMyNodeStartsAndStopsTheRuntime() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true)
        val activity = launch()
        open(activity, R.id.myNodeFragment)
        val graph = (app as AlvoRaApplication).runtimeGraph

        // The click only requests the service start. The test takes the started intent and builds
        // the service itself with that intent.
        activity.requireViewById<TextView>(R.id.meshToggleButton).performClick()
        val start = waitFor { shadowOf(app).nextStartedService }
        Robolectric.buildService(MeshRuntimeService::class.java, start).create().startCommand(0, 1)
        waitFor { graph.engineState.value.running.takeIf { it } }
        // Once the runtime is running, the button text switches to the stop label.
        waitFor { activity.text(R.id.meshToggleButton).takeIf { it == app.getString(R.string.node_mesh_stop) } }

        activity.requireViewById<TextView>(R.id.meshToggleButton).performClick()
        // A second click stops the engine, and a stopped-service intent must follow.
        waitFor { graph.engineState.value.running.takeIf { !it } }
        assertNotNull(waitFor { shadowOf(app).nextStoppedService })
    }

    @Test
    fun renameDialogRefusesAnEmptyNameAndAppliesARealOne() {
        val activity = launch()
        open(activity, R.id.myNodeFragment)
        activity.requireViewById<TextView>(R.id.nodeEditNameButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<TextInputEditText>(R.id.nodeNameInput)!!

        input.setText("   ")
        // A blank name keeps the dialog open and shows the required-name error on the layout.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        assertEquals(
            app.getString(R.string.node_name_required),
            dialog.findViewById<TextInputLayout>(R.id.nodeNameLayout)!!.error,
        )

        input.setText("Field Node 7")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        // The new name reaches the node screen asynchronously, so the test waits for it.
        waitFor { activity.text(R.id.nodeName).takeIf { it == "Field Node 7" } }
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle afterwards runs
     * whatever those steps posted.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun open(activity: MainActivity, tab: Int) {
        // Setting selectedItemId navigates as if the tab were tapped. The idle lets the fragment
        // transaction finish before any check.
        activity.requireViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = tab
        idle()
    }

    private fun currentScreen(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment

    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The repository works on background threads: idles the main looper until [value] gives non-null. */
    private fun <T : Any> waitFor(value: () -> T?): T {
        // The deadline is 10 s from the first call. check throws IllegalStateException once it has
        // passed and the value is still null.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            // The value is read after each idle, so results posted to the main thread by
            // background work are seen.
            value()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "condition not met within 10 s" }
            Thread.sleep(20)
        }
    }
}
