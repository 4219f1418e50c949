/*
 * Builds the Scoreboard activity under Robolectric with a launch intent and checks the text it
 * puts into the total and per-round cells, that cells with no data keep their layout text, and
 * that the close button finishes the activity.
 */
package com.privavo.mexicantrain

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScoreboardTest
{
	private fun text(board: Scoreboard, id: Int) = board.findViewById<TextView>(id).text.toString()

	@Test
	fun showsTotalsAndRoundsFromTwelveDown()
	{
		// Each scores list fills rounds in order from 12 down: P1scores [10, 7] lands in P1_12 and
		// P1_11, so P1_10 keeps "-".
		val intent = Intent(RuntimeEnvironment.getApplication(), Scoreboard::class.java)
				.putExtra("P1total", 17).putExtra("P2total", 4).putExtra("P3total", 0).putExtra("UStotal", 9)
				.putIntegerArrayListExtra("P1scores", arrayListOf(10, 7))
				.putIntegerArrayListExtra("USscores", arrayListOf(0, 9))
		val board = Robolectric.buildActivity(Scoreboard::class.java, intent).setup().get()
		assertEquals("17", text(board, R.id.P1Total))
		assertEquals("9", text(board, R.id.USTotal))
		assertEquals("10", text(board, R.id.P1_12))
		assertEquals("7", text(board, R.id.P1_11))
		assertEquals("9", text(board, R.id.US_11))
		assertEquals("-", text(board, R.id.P1_10))
		// P2 has a total but no scores list, so its round cells keep "-".
		assertEquals("-", text(board, R.id.P2_12))

		board.findViewById<TextView>(R.id.closeBtn).performClick()
		assertTrue(board.isFinishing)
	}

	@Test
	fun withoutExtrasRowsStayAsLaidOut()
	{
		// Built without an intent, so round cells show "-" and totals show empty text.
		val board = Robolectric.buildActivity(Scoreboard::class.java).setup().get()
		assertEquals("-", text(board, R.id.US_12))
		assertEquals("-", text(board, R.id.P3_0))
		assertEquals("", text(board, R.id.P1Total))
	}
}
