package com.privavo.mexicantrain

import android.app.Fragment
import android.os.Looper
import android.view.DragEvent
import android.view.View
import android.widget.Button
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder

/**
 * What a user does on the board, for the tests and the Start launcher.
 */
object Play
{
	// Starts the app as Android would, with the welcome and who dialogs still up.
	fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()

	// The board at round 12 with the welcome and who dialogs closed: the user's turn.
	fun board(): MainActivity
	{
		val main = start()
		// The welcome dialog's start button is clicked first, then the who dialog's OK; each click
		// idles the looper before the next.
		click(main.findViewById<Button>(R.id.startBtn))
		click(main.findViewById<Button>(R.id.okBtn))
		return main
	}

	fun click(view: View)
	{
		view.performClick()
		// Runs what the click queued on the main looper, so the caller sees its effects on return.
		shadowOf(Looper.getMainLooper()).idle()
	}

	// The view of the newest dialog of type T, or null when none is open.
	@Suppress("DEPRECATION")
	inline fun <reified T : Fragment> dialog(main: MainActivity): View? =
			main.fragmentManager.fragments.filterIsInstance<T>().lastOrNull()?.view

	// The user's hand, laid out in the sort area, is set to the given dominoes.
	fun hand(main: MainActivity, vararg doms: Pair<Int, Int>)
	{
		main.US.handDealt.clear()
		for (d in doms)
		{
			main.US.handDealt.add(Domino(main, d.first, d.second))
		}
		main.showHand()
	}

	fun dom(main: MainActivity, a: Int, b: Int) = main.US.handDealt.first { it.a == a && it.b == b }

	// Drags dom onto the train and drops it there.
	fun drop(train: Train, dom: Domino)
	{
		// DRAG_STARTED goes before DROP, as Android sends them; the local state carries the
		// dragged domino's layout.
		for (action in intArrayOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP))
		{
			train.targetLayout.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
					.setLocalState(dom.wholeDomLayout).setX(1f).setY(1f).build())
		}
		shadowOf(Looper.getMainLooper()).idle()
	}

	// One user turn: the first drop the board takes, else a draw and another try, else a pass.
	fun userTurn(main: MainActivity)
	{
		val trains = listOf<Train>(main.US, main.MT, main.P1, main.P2, main.P3)
		for (attempt in 0..1)
		{
			// This iterates a copy, because a drop the board takes removes the domino from
			// handDealt.
			for (dom in main.US.handDealt.toList())
			{
				for (train in trains)
				{
					drop(train, dom)
					// A drop the board takes removes the domino from the hand, so this is the test
					// for success.
					if (dom !in main.US.handDealt)
					{
						return
					}
				}
			}
			// There is only one draw per turn, and none with an empty hand; the second pass
			// retries with the drawn domino.
			if (attempt == 0 && main.US.handDealt.isNotEmpty())
			{
				click(main.binding.drawButton)
			}
		}
		// This is reached only when neither pass had a drop taken.
		click(main.binding.passButton)
	}
}
