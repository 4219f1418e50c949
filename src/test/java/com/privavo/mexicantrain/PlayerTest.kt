package com.privavo.mexicantrain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerTest
{
	private val context = RuntimeEnvironment.getApplication()
	// JUnit makes a new instance for each test, so every test starts with empty hands.
	private val player = Player(context, "P1")

	private fun doms(vararg d: Pair<Int, Int>) = d.map { Domino(context, it.first, it.second) }
	private fun faces(list: List<Domino>) = list.map { it.a to it.b }

	@Test
	fun buildHandKeepsTheLongestChainAndTheRest()
	{
		player.handDealt.addAll(doms(12 to 1, 12 to 2, 2 to 3, 4 to 3))
		// 12→2→3→4 is three long, while 12|1 ends at once; faces stay as dealt, so 4|3 is not
		// turned.
		player.buildHand(12)
		assertEquals(listOf(12 to 2, 2 to 3, 4 to 3), faces(player.handTrain))
		assertEquals(listOf(12 to 1), faces(player.handResid))
		assertTrue(player.handDealt.isEmpty())

		// a double is taken into the chain before the piece that leaves it
		player.handResid.addAll(doms(3 to 3, 9 to 9))
		// A second build draws on the chain and the rest it already holds.
		player.buildHand(12)
		assertEquals(listOf(12 to 2, 2 to 3, 3 to 3, 4 to 3), faces(player.handTrain))
		// This compares as a set because the order of the rest is not checked.
		assertEquals(setOf(12 to 1, 9 to 9), faces(player.handResid).toSet())

		// the longest chain here is found only by a later pass that starts from another domino
		player.handTrain.clear()
		player.handResid.clear()
		player.handDealt.addAll(doms(12 to 6, 9 to 7, 7 to 4, 9 to 1, 7 to 12))
		player.buildHand(12)
		// 12→7→9→1 is three long, while 12|6 stands alone.
		assertEquals(listOf(7 to 12, 9 to 7, 9 to 1), faces(player.handTrain))
	}

	@Test
	fun coverDoubleTakesTheHighestFromTheRestTurnedToTheDouble()
	{
		player.handResid.addAll(doms(5 to 2, 9 to 5, 1 to 1))
		// 9|5 (14 pips) beats 5|2 (7); 1|1 has no 5.
		assertEquals(5 to 9, faces(listOf(player.coverDouble(5)!!))[0])
		assertEquals(listOf(5 to 2, 1 to 1), faces(player.handResid))

		// with nothing in the rest it takes one domino from the chain, and only that one
		player.handResid.clear()
		player.handTrain.addAll(doms(6 to 5, 5 to 8, 0 to 1))
		// 5|8 stays, though it has more pips than 6|5.
		assertEquals(5 to 6, faces(listOf(player.coverDouble(5)!!))[0])
		assertEquals(listOf(5 to 8, 0 to 1), faces(player.handTrain))
		// Nothing holds an 11, so the result is null.
		assertEquals(null, player.coverDouble(11))
	}

	@Test
	fun playANonDoubleTakesTheHighestPipsTurnedToTheTrain()
	{
		player.handResid.addAll(doms(4 to 2, 10 to 4, 4 to 4, 11 to 12))
		// 10|4 (14) beats 4|2; the double 4|4 is passed over and 11|12 has no 4.
		assertEquals(4 to 10, faces(listOf(player.playANonDouble(4)!!))[0])
		assertEquals(listOf(4 to 2, 4 to 4, 11 to 12), faces(player.handResid))
	}
}
