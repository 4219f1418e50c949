/*
 * Robolectric tests of the game loop, driven through drops, the draw and pass buttons, and the
 * round dialog. They check how the user's drops are refused or laid, and how the sort area lays
 * out a long hand. They also cover the one-draw-per-turn rule and the computers' turns after the
 * user. Open doubles must be covered before play goes elsewhere. Rounds end on an empty hand or on
 * four passes with an empty boneyard, and a game ends after round 0.
 */
package com.privavo.mexicantrain

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTest
{
	// Keeps each domino's halves in their order, so a turned domino shows as its swapped pair.
	private fun faces(list: List<Domino>) = list.map { it.a to it.b }

	// Every domino of the round is in a hand, on a train or in the boneyard, once.
	private fun assertAllThere(main: MainActivity)
	{
		val all = main.seats.flatMap { main.hand(it) + it.displayTrain } + main.MT.displayTrain + GameData.dominoes
		assertEquals(90, all.map { it.a to it.b }.toSet().size)
		// The distinct count catches a lost domino and the total count catches a duplicate, so
		// together they prove each of the 90 is present once.
		assertEquals(90, all.size)
	}

	@Test
	fun aFittingDropLeavesTheHandTurnedToTheTrain()
	{
		val main = Play.board()
		Play.hand(main, 5 to 12, 3 to 4)
		Play.drop(main.US, Play.dom(main, 3, 4))
		assertEquals(2, main.US.handDealt.size)
		// 3|4 lacks the 12 that the user's empty train needs in round 12. The drop is refused, the
		// text says why, and the hand keeps both dominoes.
		assertEquals("That train needs a 12", main.US.dboxCalloutTxt.text.toString())

		Play.drop(main.US, Play.dom(main, 5, 12))
		// 5|12 has a = 5, not the 12 needed, so onDrop turns it with rotateMe and it lies as 12|5.
		assertEquals(listOf(12 to 5), faces(main.US.displayTrain))
		// The laid view has moved from the sort area into the train's layout.
		assertSame(main.US.targetLayout, main.US.displayTrain[0].wholeDomLayout.parent)
		assertEquals(listOf(3 to 4), faces(main.US.handDealt))
		// showHand rebuilt the sort area from the one domino left.
		assertEquals(1, main.binding.relativeLayoutSortArea.childCount)
		assertEquals("in Hand: 1", main.US.inHand.text.toString())
	}

	@Test
	fun aHandOf24LiesWholeInTheSortAreaAndItsLastDominoDrops()
	{
		val main = Play.board()
		// 0|0 to 0|11 gives 12 dominoes and 1|1 to 1|11 gives 11, so the take is exact. Adding
		// 5|12 makes 24.
		val doms = (0..11).flatMap { a -> (a..11).map { a to it } }.take(23) + (5 to 12)
		Play.hand(main, *doms.toTypedArray())
		// Idling the main looper lets the layout pass run, so widths and positions are real.
		shadowOf(Looper.getMainLooper()).idle()
		val area = main.binding.relativeLayoutSortArea
		// With 24 dominoes, perRow = max(9, 25 / 2) = 12. step is then the smaller of 70 dp and
		// (width - 66 dp) / 11, which squeezes two rows of 12 into the width.
		assertEquals(24, area.childCount)
		for (d in main.US.handDealt)
		{
			val view = d.wholeDomLayout
			assertEquals(d.domBack.drawable.intrinsicWidth, view.width)
			assertEquals(d.domBack.drawable.intrinsicHeight, view.height)
			assertTrue(view.left >= 0 && view.top >= 0 && view.right <= area.width && view.bottom <= area.height)
		}

		Play.drop(main.US, Play.dom(main, 5, 12))
		assertEquals(listOf(12 to 5), faces(main.US.displayTrain))
	}

	@Test
	fun aClosedTrainRefusesTheUserAndAnOpenOneTakes()
	{
		val main = Play.board()
		// The face the round-12 drop on P1's train must match. A domino end|0 then fits without
		// turning.
		val end = main.P1.findNumToFind(12)
		Play.hand(main, end to 0, 1 to 2)
		Play.drop(main.P1, Play.dom(main, end, 0))
		// startRound deals every player's train closed, so the user cannot lay on P1's train yet.
		assertEquals("P1's train is closed", main.US.dboxCalloutTxt.text.toString())
		assertEquals(2, main.US.handDealt.size)

		// Once the train is opened, the same drop is laid as is, because its a already equals end.
		main.setOpen(main.P1, true)
		Play.drop(main.P1, Play.dom(main, end, 0))
		assertEquals(end to 0, faces(main.P1.displayTrain)[0])
		assertEquals(1, main.US.handDealt.size)
	}

	@Test
	fun drawTakesOneDominoOnceATurn()
	{
		val main = Play.board()
		Play.click(main.binding.drawButton)
		assertEquals(16, main.US.handDealt.size)
		assertEquals(16, main.binding.relativeLayoutSortArea.childCount)
		assertEquals("Boneyard: 29", main.binding.boneyardTextView.text.toString())

		Play.click(main.binding.drawButton)
		assertEquals(16, main.US.handDealt.size)
		assertEquals("You have drawn this turn already", main.US.dboxCalloutTxt.text.toString())

		// userDrew is cleared by hand to start a fresh turn, so the empty boneyard is what stops
		// this draw.
		main.userDrew = false
		GameData.dominoes.clear()
		Play.click(main.binding.drawButton)
		assertEquals(16, main.US.handDealt.size)
		assertEquals("The boneyard is empty", main.US.dboxCalloutTxt.text.toString())
	}

	@Test
	fun passOpensTheTrainOnlyAfterADraw()
	{
		val main = Play.board()
		Play.click(main.binding.passButton)
		// With dominoes left in the boneyard, pass refuses before passTurn and computersFrom run,
		// so no computer turn follows.
		assertEquals("Draw first: the boneyard still has dominoes", main.US.dboxCalloutTxt.text.toString())
		assertFalse(main.US.openTrain)
		assertEquals("", main.P1.dboxCalloutTxt.text.toString())

		Play.click(main.binding.drawButton)
		Play.click(main.binding.passButton)
		assertTrue(main.US.openTrain)
		assertEquals(View.VISIBLE, main.US.openTrainTxt.visibility)
		// setOpen shows both the open-train text and the placard for an open train.
		assertEquals(View.VISIBLE, main.US.placard.visibility)
	}

	@Test
	fun theComputersPlayInTurnAfterTheUser()
	{
		val main = Play.board()
		Play.click(main.binding.drawButton)
		Play.click(main.binding.passButton)
		for (p in listOf(main.P1, main.P2, main.P3))
		{
			val said = p.dboxCalloutTxt.text.toString()
			// A callout is computerTurn's comma-joined list of what the player did, each item
			// being "played a|b on <train>", "drew" or "passed".
			assertTrue(said, said.matches(Regex("((played \\d+\\|\\d+ on (P\\d|US|Mexican Train)|drew|passed)(, |$))+")))
			// passTurn opens the train, so a computer's train is expected open exactly when its
			// callout includes a pass.
			assertEquals(said.contains("passed"), p.openTrain)
			assertEquals("in Hand: " + main.hand(p).size, p.inHand.text.toString())
		}
		assertAllThere(main)
		// computersFrom clears userDrew when the turns come back to the user, so the user may draw
		// again.
		assertFalse(main.userDrew)
	}

	@Test
	fun aDoubleMustBeCoveredOnItsTrainFirst()
	{
		val main = Play.board()
		// 12|6 is put straight on the display list, not dropped, so the user's train already ends
		// in 6.
		main.US.displayTrain.add(Domino(main, 12, 6))
		Play.hand(main, 6 to 6, 3 to 6, 1 to 12)
		Play.drop(main.US, Play.dom(main, 6, 6))
		assertSame(main.US, main.doubleTrain)
		// Laying 6|6 sets doubleTrain, and onDrop skips computersFrom while a double is open, so
		// the user plays again and P1 stays silent.
		assertEquals("", main.P1.dboxCalloutTxt.text.toString())

		Play.drop(main.MT, Play.dom(main, 1, 12))
		// While a double is open, onDrop refuses any other train with the name of the train that
		// holds it.
		assertEquals("Cover the double on US first", main.US.dboxCalloutTxt.text.toString())
		assertTrue(main.MT.displayTrain.isEmpty())

		// covered on a train that is not empty: turned so that a meets its last b
		Play.drop(main.US, Play.dom(main, 3, 6))
		// laid sets doubleTrain to null for a non-double, and play then passes to the computers.
		assertNull(main.doubleTrain)
		assertEquals(listOf(12 to 6, 6 to 6, 6 to 3), faces(main.US.displayTrain))
		assertTrue(main.P1.dboxCalloutTxt.text.isNotEmpty())
	}

	@Test
	fun whoCannotCoverADoubleDrawsThenPassesAndTheNextMustCover()
	{
		val main = Play.board()
		Play.hand(main, 9 to 9, 0 to 1)
		val nine = { d: Domino -> d.a == 9 || d.b == 9 }
		for (p in listOf(main.P1, main.P2, main.P3))
		{
			p.handResid.removeAll(nine)
			p.handTrain.removeAll(nine)
		}
		// No computer hand and no boneyard domino now shows a 9, so no one can cover 9|9.
		GameData.dominoes.removeAll(nine)
		// The Mexican Train is made to end in 9, so the user's 9|9 fits it.
		main.MT.displayTrain.add(Domino(main, 12, 9))
		Play.drop(main.MT, Play.dom(main, 9, 9))
		assertSame(main.MT, main.doubleTrain)

		// the user cannot cover it either: a draw, then the pass goes round
		Play.click(main.binding.drawButton)
		// The user drew, so the pass is allowed, and computersFrom(1) runs P1 to P3.
		Play.click(main.binding.passButton)
		for (p in listOf(main.P1, main.P2, main.P3))
		{
			// Each computer's cover attempt fails, it draws once, fails again and passes.
			assertEquals("drew, passed", p.dboxCalloutTxt.text.toString())
			assertTrue(p.openTrain)
		}
		// No one covered the double, so it stays open on the Mexican Train.
		assertSame(main.MT, main.doubleTrain)
	}

	@Test
	fun anEmptyHandEndsTheRoundAndTheNextOneIsDealt()
	{
		val main = Play.board()
		Play.hand(main, 3 to 12)
		val pips = listOf(main.P1, main.P2, main.P3).map { p -> main.hand(p).sumOf { it.a + it.b } }
		// The drop empties the user's hand, so roundOver holds and endRound scores US 0 and each
		// computer its hand's pips.
		Play.drop(main.US, Play.dom(main, 3, 12))
		assertEquals(listOf(0) + pips, main.seats.map { it.roundScore })
		assertEquals(listOf(0) + pips, main.seats.map { it.totalScore })
		assertEquals(listOf(pips[0]), main.P1.scoreArray)
		val message = Play.dialog<DialogBoxRndGameWin>(main)!!.findViewById<TextView>(R.id.txtMessage).text.toString()
		assertTrue(message, message.startsWith("Round 12: US wins\nUS: 0   P1: " + pips[0]))

		// rndGameBtn calls nextRound, which takes round 12 down to 11 and deals again without the
		// 11|11 engine.
		Play.click(Play.dialog<DialogBoxRndGameWin>(main)!!.findViewById<Button>(R.id.rndGameBtn))
		assertNull(Play.dialog<DialogBoxRndGameWin>(main))
		assertEquals(11, GameData.roundNum)
		assertEquals("Round: 11", main.binding.roundNumberTextView.text.toString())
		assertEquals(30, GameData.dominoes.size)
		assertFalse(GameData.dominoes.any { it.a == 11 && it.b == 11 })
		assertTrue(main.seats.all { main.hand(it).size == 15 && it.displayTrain.isEmpty() && !it.openTrain })
		assertTrue(main.US.targetLayout.childCount == 1)
		// startRound does not touch score lists; only newGame clears them, so round 12's score is
		// kept.
		assertEquals(listOf(pips[0]), main.P1.scoreArray)
	}

	@Test
	fun aBlockedRoundEndsWhenAllFourPassWithAnEmptyBoneyard()
	{
		val main = Play.board()
		GameData.dominoes.clear()
		Play.hand(main, 1 to 2)
		for ((p, d) in listOf(main.P1 to (3 to 4), main.P2 to (5 to 6), main.P3 to (7 to 8)))
		{
			p.handTrain.clear()
			p.handResid.clear()
			p.handResid.add(Domino(main, d.first, d.second))
		}
		Play.click(main.binding.passButton)
		// The trains take none of these dominoes, so all four pass. passesInRow reaches 4 with an
		// empty boneyard, which ends the round. The pips are 1+2=3, 3+4=7, 5+6=11 and 7+8=15.
		assertEquals(listOf(3, 7, 11, 15), main.seats.map { it.roundScore })
		assertNotNull(Play.dialog<DialogBoxRndGameWin>(main))
	}

	@Test
	fun afterRoundZeroTheLowestTotalWinsAndANewGameStarts()
	{
		val main = Play.board()
		main.P2.totalScore = 40
		main.P1.totalScore = 2
		GameData.roundNum = 0
		// startRound deals round 0 but keeps the totals set above, so the game-over line reflects
		// them.
		main.startRound()
		Play.hand(main, 0 to 5)
		Play.drop(main.US, Play.dom(main, 0, 5))
		val dialog = Play.dialog<DialogBoxRndGameWin>(main)!!
		val message = dialog.findViewById<TextView>(R.id.txtMessage).text.toString()
		val winner = main.seats.minBy { it.totalScore }
		// After round 0, endRound adds a line naming the lowest total and listing every total.
		assertTrue(message, message.contains("Game over: " + winner.name + " wins\nTotals: US: 0   P1: " + main.P1.totalScore))

		Play.click(dialog.findViewById<Button>(R.id.scoreboardBtn))
		val intent = shadowOf(main).nextStartedActivity
		assertEquals(Scoreboard::class.java.name, intent.component!!.className)
		assertEquals(main.P1.totalScore, intent.getIntExtra("P1total", -1))
		assertEquals(main.P1.scoreArray, intent.getIntegerArrayListExtra("P1scores"))

		val next = dialog.findViewById<Button>(R.id.rndGameBtn)
		// At round 0 the button reads New Game, and nextRound calls newGame, which clears totals
		// and score lists and deals round 12.
		assertEquals("New Game", next.text.toString())
		Play.click(next)
		assertEquals(12, GameData.roundNum)
		assertTrue(main.seats.all { it.totalScore == 0 && it.scoreArray.isEmpty() && main.hand(it).size == 15 })
	}
}
