package com.garvetor.android.ui.screens.chat.todo

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.garvetor.android.MainActivity
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TodoScreenTest {
    /**
     * This is an empty compose rule because asUser launches the activity for each turn; the rule
     * itself starts nothing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Creates the account, which also signs it in, and writes its profile. The uid is read at once
     * without awaiting, so sign-up must already be complete within the call. The returned uid goes
     * into the group's member and admin lists.
     */
    private fun account(email: String, name: String): String {
        auth.createUserWithEmailAndPassword(email, "geheim123")
        val uid = auth.currentUser!!.uid
        db.collection("profiles").document(uid).set(mapOf("fullName" to name, "churchId" to "todo-church"))
        return uid
    }

    /**
     * Keys the tasks by title, so two tasks with the same title would leave only one entry.
     * Reading result directly requires the query task to be complete already.
     */
    private fun todos() = db.collection("groups").document("todo-group").collection("todos").get().result.documents
        .associate { it.getString("title") to it }

    // The filter tabs scroll sideways on a narrow screen.
    private fun tab(title: String) = rule.onNodeWithText(title).performScrollTo().performClick()

    // Signed in, the app opens the group from the Gruppen tab and "Aufgaben" in its chat's menu.
    private fun asUser(email: String, steps: () -> Unit) {
        // Switching the signed-in account before launch makes the app open as that user.
        auth.signInWithEmailAndPassword(email, "geheim123")
        // use closes the scenario when the block ends, so the next turn starts from a new
        // activity.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Past the launch overlay.
            rule.mainClock.advanceTimeBy(1_200)
            rule.onNode(hasText("Gruppen") and hasClickAction()).performClick()
            rule.onNodeWithText("Jugendkreis").performClick()
            rule.onNodeWithContentDescription("Mehr").performClick()
            rule.onNodeWithText("Aufgaben").performClick()
            steps()
        }
    }

    @Test
    fun membersShareTheGroupsTasksWithinItsSettings() {
        val anna = account("anna.todo@example.org", "Anna Berg")
        val ben = account("ben.todo@example.org", "Ben Kurz")
        db.collection("groups").document("todo-group").set(mapOf(
            "churchId" to "todo-church", "name" to "Jugendkreis", "memberIds" to listOf(anna, ben),
            "adminIds" to listOf(anna), "isDirect" to false, "lastMessageAt" to Timestamp.now()
        ))

        asUser("anna.todo@example.org") {
            // One task for Ben, due yesterday, and one open to volunteers.
            rule.onNodeWithContentDescription("Add task").performClick()
            rule.onNodeWithText("Titel").performTextInput("Rasen mähen")
            rule.onNodeWithText("Freiwillige gesucht").performClick()
            rule.onNodeWithText("Ben Kurz").performClick()
            rule.onNodeWithText("Keine Frist").performClick()
            // Calendar.add normalises across boundaries: on the 1st of a month this gives the last
            // day of the previous month.
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH))
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            // The assertion below shows that picking a member stores this task as directly
            // assigned to that member.
            rule.onNodeWithText("Hinzufügen").performClick()
            rule.onNodeWithContentDescription("Add task").performClick()
            rule.onNodeWithText("Titel").performTextInput("Kuchen backen")
            // This second task gets no assignee, and the assertion below finds it stored in
            // volunteer mode.
            rule.onNodeWithText("Hinzufügen").performClick()
            rule.onNodeWithText("Kuchen backen").assertExists()
        }
        val lawn = todos().getValue("Rasen mähen")
        assertEquals(listOf("direct", ben, "Ben Kurz"), listOf(lawn.getString("assignmentMode"), lawn.getString("assignedUserId"), lawn.getString("assignedUserName")))
        // A deadline earlier than now confirms that yesterday's date was stored.
        assertTrue(lawn.getTimestamp("deadline")!! < Timestamp.now())
        assertEquals("volunteer", todos().getValue("Kuchen backen").getString("assignmentMode"))

        asUser("ben.todo@example.org") {
            // His own task he may delete; the others are neither his nor is he an admin.
            rule.onNodeWithContentDescription("Add task").performClick()
            rule.onNodeWithText("Titel").performTextInput("Stühle stellen")
            rule.onNodeWithText("Hinzufügen").performClick()
            // The only "Löschen" on screen at this point belongs to the task just added.
            rule.onNodeWithText("Löschen").performClick()
            rule.onNodeWithText("Stühle stellen").assertDoesNotExist()
            // After that deletion no delete buttons remain, since neither remaining task belongs
            // to this user.
            rule.onAllNodesWithText("Löschen").assertCountEquals(0)
            // The overdue filter shows only the task whose deadline has passed.
            tab("Überfällig")
            rule.onNodeWithText("Rasen mähen").assertExists()
            rule.onNodeWithText("Kuchen backen").assertDoesNotExist()
            tab("Alle")
            rule.onNodeWithText("Ich übernehme diese Aufgabe").performClick()
            rule.onNodeWithText("Von dir übernommen").assertExists()
            // Clicking the title completes the task, as the completion assertion after this turn
            // confirms.
            rule.onNodeWithText("Rasen mähen").performClick()
            tab("Offen")
            // Completed tasks leave the open filter.
            rule.onNodeWithText("Rasen mähen").assertDoesNotExist()
            rule.onNodeWithText("Kuchen backen").assertExists()
            tab("Erledigt")
            rule.onNodeWithText("Kuchen backen").assertDoesNotExist()
            rule.onNodeWithText("Rasen mähen").assertExists()
            tab("Überfällig")
            // Once completed, a task with a past deadline no longer counts as overdue.
            rule.onNodeWithText("Rasen mähen").assertDoesNotExist()
            // Neither admin nor creator: no way to reassign.
            rule.onAllNodesWithText("Neu zuweisen").assertCountEquals(0)
        }
        // Volunteering stores exactly one volunteer id.
        assertEquals(listOf(ben), todos().getValue("Kuchen backen").get("volunteerUserIds"))
        assertEquals(listOf(true, ben), todos().getValue("Rasen mähen").let { listOf(it.getBoolean("isCompleted"), it.getString("completedBy")) })

        asUser("anna.todo@example.org") {
            rule.onNodeWithContentDescription("TODO settings").performClick()
            // Flips the first toggle in the settings dialog; the assertion after this turn gives
            // the stored map that results.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.onNodeWithText("Done").performClick()
            tab("Offen")
            // Reassigns the open volunteer task to the member.
            rule.onNodeWithText("Neu zuweisen").performClick()
            rule.onNodeWithText("Ben Kurz").performClick()
            rule.onNodeWithText("Zugeordnet: Ben Kurz").assertExists()
        }
        // The stored settings must equal this map exactly, with no extra keys.
        assertEquals(mapOf("defaultAssignmentMode" to "volunteer", "allowMembersToCreate" to false),
            db.collection("groups").document("todo-group").get().result.get("todoSettings"))
        val cake = todos().getValue("Kuchen backen")
        // Reassigning switches the task to direct mode and empties the volunteer list.
        assertEquals(listOf("direct", ben, emptyList<String>()), listOf(cake.getString("assignmentMode"), cake.getString("assignedUserId"), cake.get("volunteerUserIds")))

        asUser("ben.todo@example.org") {
            rule.onNodeWithContentDescription("Add task").performClick()
            rule.onNodeWithText("Titel").performTextInput("Noch eine")
            rule.onNodeWithText("Hinzufügen").performClick()
            // With member creation turned off, the member's attempt is refused with this message.
            rule.onNodeWithText("In dieser Gruppe legen nur Admins Aufgaben an.").assertExists()
        }
        // Exactly the two tasks remain: the member's deleted task and the refused one are both
        // absent.
        assertEquals(setOf("Rasen mähen", "Kuchen backen"), todos().keys)
    }
}
