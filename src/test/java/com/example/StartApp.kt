/*
 * Launches MainActivity under Robolectric and prints every text in its semantics tree, one per
 * indented line, as a quick look at the first screen. It asserts nothing, so it passes whatever
 * the screen shows.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app as its host does: Robolectric launches MainActivity, and this prints the texts the
 * screen shows. Run it with `mvn -q test -Dtest=StartApp`; it is not part of the test run.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth first: a node's own texts come before its children's, and children keep their order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        // The unmerged tree keeps texts that sit inside merged nodes such as buttons.
        val screen = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        println("MainActivity shows:\n" + screen.flatMap { texts(it) }.joinToString("\n") { "  $it" })
    }
}
