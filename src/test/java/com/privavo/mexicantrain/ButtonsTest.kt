/*
 * Robolectric tests of the board's buttons and the dialogs they open. They check that a dialog
 * appears, that its buttons change the shared state as described, and that it is then removed.
 * Scores travel to Scoreboard as intent extras keyed by player name. The control panel's buttons
 * behave like the board's. The starting player decides whether computer turns run before the user
 * plays.
 */
package com.privavo.mexicantrain

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class ButtonsTest
{
	// Gives the resource id that the current background image was created from.
	private fun background(main: MainActivity) = shadowOf(main.binding.backgroundImageView.drawable).createdFromResId

	@Test
	fun scoreboardOpensWithThePlayersScores()
	{
		val main = Play.board()
		main.P3.totalScore = 21
		main.P3.scoreArray.addAll(listOf(13, 8))
		Play.click(main.binding.scoreboardBtn)
		val intent = shadowOf(main).nextStartedActivity
		assertEquals(21, intent.getIntExtra("P3total", -1))
		// The key is the player name plus "total", as openScoreboard builds it. 0 rather than the
		// -1 default shows that US's extra was put too.
		assertEquals(0, intent.getIntExtra("UStotal", -1))
		assertEquals(listOf(13, 8), intent.getIntegerArrayListExtra("P3scores"))

		val board = Robolectric.buildActivity(Scoreboard::class.java, intent).setup().get()
		assertEquals("21", board.findViewById<TextView>(R.id.P3Total).text.toString())
		// The test expects the second score, 8, in the view P3_11, which is the second round of a
		// game that starts at 12.
		assertEquals("8", board.findViewById<TextView>(R.id.P3_11).text.toString())
	}

	@Test
	fun newGameAsksAndOnlyYesStartsOver()
	{
		val main = Play.board()
		// Drawing first gives the user 16 dominoes. The hand size after noBtn then shows that
		// nothing was dealt again.
		Play.click(main.binding.drawButton)
		main.US.totalScore = 9
		Play.click(main.binding.newGameBtn)
		val ask = Play.dialog<DialogBoxNewGame>(main)!!
		assertEquals("Start a new game? The scores go back to zero.", ask.findViewById<TextView>(R.id.txtMessage).text.toString())
		Play.click(ask.findViewById<Button>(R.id.noBtn))
		assertNull(Play.dialog<DialogBoxNewGame>(main))
		assertEquals(16, main.US.handDealt.size)
		assertEquals(9, main.US.totalScore)

		// The round is set to 4 so that a yes visibly puts it back to 12.
		GameData.roundNum = 4
		Play.click(main.binding.newGameBtn)
		Play.click(Play.dialog<DialogBoxNewGame>(main)!!.findViewById<Button>(R.id.yesBtn))
		assertEquals(12, GameData.roundNum)
		assertEquals(15, main.US.handDealt.size)
		// A boneyard of 30 and a hand of 15 show that startRound dealt a new round 12.
		assertEquals(30, GameData.dominoes.size)
		assertEquals(0, main.US.totalScore)
	}

	@Test
	fun soundTurnsTheClickOnAndOff()
	{
		val main = Play.board()
		Play.click(main.binding.soundBtn)
		Play.click(Play.dialog<DialogBoxSound>(main)!!.findViewById<Button>(R.id.offBtn))
		assertNull(Play.dialog<DialogBoxSound>(main))
		// Clears the tones recorded so far, so only a tone from the drop would be counted.
		ShadowToneGenerator.reset()
		Play.hand(main, 12 to 1, 5 to 5)
		Play.drop(main.US, Play.dom(main, 12, 1))
		// The drop was laid even with sound off; only the tone was left out.
		assertEquals(1, main.US.displayTrain.size)
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

		Play.click(main.binding.soundBtn)
		Play.click(Play.dialog<DialogBoxSound>(main)!!.findViewById<Button>(R.id.onBtn))
		// startRound redeals and empties the trains, so the same 12|1 drop can be made on an empty
		// user train.
		main.startRound()
		Play.hand(main, 12 to 1, 5 to 5)
		Play.drop(main.US, Play.dom(main, 12, 1))
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty())
	}

	@Test
	fun backgroundShowsTheNextOfThree()
	{
		val main = Play.board()
		assertEquals(R.drawable.background1, background(main))
		Play.click(main.binding.backgroundBtn)
		assertEquals(R.drawable.background2, background(main))
		Play.click(main.binding.backgroundBtn)
		// Three backgrounds and an index taken mod 3 give the order 0, 1, 2, 0, so three clicks
		// come back to background1.
		Play.click(main.binding.backgroundBtn)
		assertEquals(R.drawable.background1, background(main))
	}

	@Test
	fun instructionsShowTheRulesInADialogThatCloses()
	{
		val main = Play.board()
		Play.click(main.binding.instructionsBtn)
		val dialog = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals(main.getString(R.string.instructions), shadowOf(dialog).message.toString())
		// The positive button was set with a null listener, so a click only dismisses the dialog.
		Play.click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
		assertFalse(dialog.isShowing)
	}

	@Test
	fun controlPanelButtonsDoWhatTheBoardsDo()
	{
		val main = Play.board()
		// The panel's buttons are wired through the same controls method as the board's, so each
		// check below mirrors a board button test.
		Play.click(main.binding.controlsButton)
		val panel = Play.dialog<ControlPanelMenu>(main)!!
		Play.click(panel.findViewById<Button>(R.id.backgroundBtn))
		assertEquals(R.drawable.background2, background(main))
		Play.click(panel.findViewById<Button>(R.id.instructionsBtn))
		assertEquals(main.getString(R.string.instructions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
		Play.click(panel.findViewById<Button>(R.id.newGameBtn))
		assertNotNull(Play.dialog<DialogBoxNewGame>(main))
		Play.click(panel.findViewById<Button>(R.id.soundBtn))
		assertNotNull(Play.dialog<DialogBoxSound>(main))
		Play.click(panel.findViewById<Button>(R.id.scoreboardBtn))
		assertEquals(Scoreboard::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
		Play.click(panel.findViewById<Button>(R.id.closeBtn))
		assertNull(Play.dialog<ControlPanelMenu>(main))
	}

	@Test
	fun welcomeShowsAtStartAndCloses()
	{
		val main = Play.start()
		val welcome = Play.dialog<DialogBoxWelcome>(main)!!
		// The welcome layout itself sets playOnlineBtn to gone; the fragment never changes its
		// visibility.
		assertEquals(View.GONE, welcome.findViewById<Button>(R.id.playOnlineBtn).visibility)
		Play.click(welcome.findViewById<Button>(R.id.startBtn))
		assertNull(Play.dialog<DialogBoxWelcome>(main))
	}

	@Test
	fun whoNamesTheStarterAndTheComputersBeforeTheUserPlay()
	{
		val main = Play.start()
		val twelve = Play.dialog<DialogBoxWho>(main)!!
		assertEquals("Round 12: US starts", twelve.findViewById<TextView>(R.id.txtMessage).text.toString())
		Play.click(twelve.findViewById<Button>(R.id.okBtn))
		assertNull(Play.dialog<DialogBoxWho>(main))
		// In round 12 the user starts at seat 0, so beginPlay runs no computer turn and P1's
		// callout stays empty.
		assertEquals("", main.P1.dboxCalloutTxt.text.toString())

		main.nextRound()
		// nextRound shows DialogBoxWho through a fragment transaction, which commits
		// asynchronously. Idling the main looper runs the commit before the lookup.
		shadowOf(android.os.Looper.getMainLooper()).idle()
		val eleven = Play.dialog<DialogBoxWho>(main)!!
		assertEquals("Round 11: P1 starts", eleven.findViewById<TextView>(R.id.txtMessage).text.toString())
		Play.click(eleven.findViewById<Button>(R.id.okBtn))
		// P1 starts at seat 1, so computersFrom(1) gives P1, P2 and P3 a turn, and computerTurn
		// writes each one's callout.
		assertTrue(listOf(main.P1, main.P2, main.P3).all { it.dboxCalloutTxt.text.isNotEmpty() })
	}
}
