/*
 * Robolectric tests of the board as first dealt, and of a domino whose halves swap on a double
 * tap.
 */
package com.privavo.mexicantrain

import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoardTest
{
	// Looks up the drawable named dots<n>_65x35, so the tests can compare each half's image with
	// its pip count. getIdentifier gives 0 if no such name exists.
	private fun dots(main: MainActivity, n: Int) = main.resources.getIdentifier("dots" + n + "_65x35", "drawable", main.packageName)

	@Test
	fun startDealsRoundTwelve()
	{
		val main = Play.start()
		assertEquals("Round: 12", main.binding.roundNumberTextView.text.toString())
		// A double-twelve set has 91 dominoes. Round 12 leaves out 12|12, which gives 90. The four
		// hands of 15 take 60, leaving 30 in the boneyard.
		assertEquals("Boneyard: 30", main.binding.boneyardTextView.text.toString())
		for (p in main.seats)
		{
			assertEquals(15, main.hand(p).size)
			assertEquals("in Hand: 15", p.inHand.text.toString())
			assertFalse(p.openTrain)
		}
		assertEquals(15, main.binding.relativeLayoutSortArea.childCount)
		assertTrue(main.MT.openTrain)
		assertTrue(main.MT.nameTextView.text.endsWith("v1.9"))

		val all = main.seats.flatMap { main.hand(it) } + GameData.dominoes
		// 90 distinct face pairs across hands and boneyard show that no domino is dealt twice and
		// none is lost.
		assertEquals(90, all.map { it.a to it.b }.toSet().size)
		assertFalse(all.any { it.a == 12 && it.b == 12 })
		for (d in all)
		{
			assertEquals(dots(main, d.a), shadowOf(d.sideA.drawable).createdFromResId)
			assertEquals(dots(main, d.b), shadowOf(d.sideB.drawable).createdFromResId)
		}
	}

	@Test
	fun doubleTapSwapsHalves()
	{
		val main = Play.start()
		Play.hand(main, 3 to 8)
		val dom = Play.dom(main, 3, 8)
		val t = SystemClock.uptimeMillis()
		// Two taps, at 0 and 100 ms, each released 50 ms after it goes down, make the double tap.
		// The asserts expect both the values and the images of the halves swapped.
		for (at in longArrayOf(0, 100))
		{
			dom.wholeDomLayout.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
			dom.wholeDomLayout.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
		}
		assertEquals(8, dom.a)
		assertEquals(3, dom.b)
		assertEquals(dots(main, 8), shadowOf(dom.sideA.drawable).createdFromResId)
		assertEquals(dots(main, 3), shadowOf(dom.sideB.drawable).createdFromResId)
	}
}
