package com.privavo.mexicantrain

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.view.DragEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import com.privavo.mexicantrain.databinding.ActivityMainBinding

/**
 * The board: the players' trains and the Mexican Train, the user's dominoes in the sort area, and
 * the game loop that joins the user's drops and buttons to the computer players' own moves.
 */
@Suppress("DEPRECATION")
class MainActivity : Activity()
{
	lateinit var binding: ActivityMainBinding
	lateinit var P1: Player
	lateinit var P2: Player
	lateinit var P3: Player
	lateinit var US: Player
	lateinit var MT: PlayerMT

	// Turn order; a round's starter is seats[(12 - round) % 4].
	lateinit var seats: List<Player>

	// The train whose double waits to be covered, if any.
	var doubleTrain: Train? = null
	/**
	 * The user may draw once a turn; this is cleared when the computers finish or a double is left
	 * open.
	 */
	var userDrew = false
	/**
	 * Any laid domino resets this; with an empty boneyard, seats.size passes end the round.
	 */
	var passesInRow = 0

	var background = 0
	val backgrounds = intArrayOf(R.drawable.background1, R.drawable.background2, R.drawable.background3)
	/**
	 * Lazy, so the generator is made only when a tone first plays; 60 is its volume on a 0..100
	 * scale.
	 */
	val tone by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 60) }

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		binding = ActivityMainBinding.inflate(layoutInflater)
		setContentView(binding.root)

		P1 = Player(this, "P1")
		P2 = Player(this, "P2")
		P3 = Player(this, "P3")
		US = Player(this, "US")
		MT = PlayerMT(this)
		binding.P1.addView(P1)
		binding.P2.addView(P2)
		binding.P3.addView(P3)
		binding.US.addView(US)
		binding.MT.addView(MT)
		seats = listOf(US, P1, P2, P3)
		for (train in listOf<Train>(MT) + seats)
		{
			// Every train, including the Mexican Train, takes drops; the listener returns onDrop's
			// result.
			train.targetLayout.setOnDragListener { _, event -> onDrop(train, event) }
		}
		binding.adView.loadAd()

		binding.drawButton.setOnClickListener { draw() }
		binding.passButton.setOnClickListener { pass() }
		binding.controlsButton.setOnClickListener { show(ControlPanelMenu()) }
		controls(binding.backgroundBtn, binding.instructionsBtn, binding.newGameBtn, binding.scoreboardBtn, binding.soundBtn)

		// Welcome is added after the Who dialog that startRound shows, so it lies on top of it.
		newGame()
		show(DialogBoxWelcome())
	}

	// The buttons that the board and the control panel share.
	fun controls(backgroundBtn: Button, instructionsBtn: Button, newGameBtn: Button, scoreboardBtn: Button, soundBtn: Button)
	{
		backgroundBtn.setOnClickListener {
			// Wraps: 0, 1, 2, 0.
			background = (background + 1) % backgrounds.size
			binding.backgroundImageView.setImageResource(backgrounds[background])
		}
		instructionsBtn.setOnClickListener {
			// A null listener lets the OK button simply dismiss the dialog.
			AlertDialog.Builder(this).setMessage(R.string.instructions).setPositiveButton(R.string.ok, null).show()
		}
		newGameBtn.setOnClickListener { show(DialogBoxNewGame()) }
		scoreboardBtn.setOnClickListener { openScoreboard() }
		soundBtn.setOnClickListener { show(DialogBoxSound()) }
	}

	fun show(dialog: Fragment)
	{
		// Each call adds another fragment over the content, so dialogs stack; the commit runs
		// later on the main looper.
		fragmentManager.beginTransaction().add(android.R.id.content, dialog).commit()
	}

	fun close(dialog: Fragment)
	{
		// Must get the same instance that show added.
		fragmentManager.beginTransaction().remove(dialog).commit()
	}

	fun openScoreboard()
	{
		val intent = Intent(this, Scoreboard::class.java)
		for (p in seats)
		{
			// Keys are name plus suffix, for example "P3total" and "P3scores", as ButtonsTest
			// reads them.
			intent.putExtra(p.name + "total", p.totalScore)
			intent.putIntegerArrayListExtra(p.name + "scores", p.scoreArray)
		}
		startActivity(intent)
	}

	fun newGame()
	{
		for (p in seats)
		{
			// Scores are cleared before startRound, so round 12 starts from zero.
			p.totalScore = 0
			p.scoreArray.clear()
		}
		GameData.roundNum = 12
		startRound()
	}

	// After the round dialog: the next round, or a new game after round 0.
	fun nextRound()
	{
		if (GameData.roundNum > 0)
		{
			// Rounds count down 12, 11, ..., 0.
			GameData.roundNum--
			startRound()
		}
		else
		{
			newGame()
		}
	}

	// Deals round GameData.roundNum: the boneyard is the double-twelve set less the engine N|N, each
	// player draws 15 and the trains start empty, the players' closed and the Mexican Train open.
	fun startRound()
	{
		val n = GameData.roundNum
		GameData.dominoes.clear()
		// The double-twelve set has 13*14/2 = 91 dominoes; without the engine, 90 remain, and
		// after 4 × 15 are dealt, 30 are left.
		for (a in 0..12)
		{
			for (b in a..12)
			{
				if (a != n || b != n)
				{
					GameData.dominoes.add(Domino(this, a, b))
				}
			}
		}
		for (train in listOf<Train>(MT) + seats)
		{
			// The views are taken off the layout before the list is cleared, or the last round's
			// dominoes would stay on screen.
			for (d in train.displayTrain)
			{
				train.targetLayout.removeView(d.wholeDomLayout)
			}
			train.displayTrain.clear()
		}
		for (p in seats)
		{
			p.handDealt.clear()
			p.handTrain.clear()
			p.handResid.clear()
			p.dboxCalloutTxt.text = ""
			setOpen(p, false)
			// Fifteen draws for each of four players take 60 from the boneyard.
			repeat(15) { p.drawDom() }
			// Only the computer players' hands are sorted; the user's stay in handDealt for
			// showHand and onDrop.
			if (p != US)
			{
				p.buildHand(n)
			}
		}
		doubleTrain = null
		userDrew = false
		passesInRow = 0
		showHand()
		refresh()
		// Play begins only when this dialog's okBtn calls beginPlay.
		show(DialogBoxWho())
	}

	/**
	 * Round 12 gives seats[0], US; 11 gives P1; 10 gives P2; 9 gives P3; 8 gives US again.
	 */
	fun starter() = seats[(12 - GameData.roundNum) % seats.size]

	// After the Who dialog: the computer players before the user play first.
	fun beginPlay()
	{
		val seat = seats.indexOf(starter())
		// Seat 0 is the user, who plays by dropping, so nothing runs for it.
		if (seat > 0)
		{
			computersFrom(seat)
		}
	}

	// The computer players from seats[seat] on take their turns, until it is the user's turn again
	// or the round ends.
	fun computersFrom(seat: Int)
	{
		// After P3 the turn comes back to the user.
		for (p in seats.subList(seat, seats.size))
		{
			computerTurn(p)
			// Checked after every turn, so nobody moves once the round is over.
			if (roundOver())
			{
				endRound()
				return
			}
		}
		// The user's new turn allows a draw again.
		userDrew = false
	}

	// A computer turn through Player's own moves; one that lays nothing draws once and tries again,
	// and one that still lays nothing passes. The callout says what it did.
	fun computerTurn(p: Player, said: ArrayList<String> = ArrayList())
	{
		// Rebuilt each turn because the trains' ends change.
		p.buildHand(GameData.roundNum)
		var played = computerMove(p, said)
		// One draw a turn; with an empty boneyard, the player passes at once.
		if (!played && GameData.dominoes.isNotEmpty())
		{
			p.drawDom()
			p.buildHand(GameData.roundNum)
			said.add(getString(R.string.drew))
			played = computerMove(p, said)
		}
		if (!played)
		{
			passTurn(p)
			said.add(getString(R.string.passed))
		}
		// Joins every move of the turn, including the extra plays after a double.
		p.dboxCalloutTxt.text = said.joinToString(", ")
		refresh()
	}

	// Covers the open double, else plays on the player's own train, else on the Mexican Train, else
	// on an open train. Whoever lays a double plays again to cover it, unless that emptied the hand.
	fun computerMove(p: Player, said: ArrayList<String>): Boolean
	{
		val n = GameData.roundNum
		// A local copy, because the mutable doubleTrain cannot be smart-cast.
		val open = doubleTrain
		if (open != null)
		{
			// While a double waits, covering it is the only move; without a cover, the player
			// draws or passes.
			val cover = p.coverDouble(open.findNumToFind(n)) ?: return false
			// Added before laid, which places the domino by the train's size.
			open.displayTrain.add(cover)
			laid(p, open, cover, said)
			return true
		}
		var train: Train = p
		var dom = p.playOwnDouble() ?: p.playOwnNonDouble(p.findNumToFind(n))
		if (dom == null)
		{
			// The Mexican Train first, then the other players' open trains in seat order.
			for (t in listOf<Train>(MT) + seats.filter { it != p && it.openTrain })
			{
				val num = t.findNumToFind(n)
				dom = p.playDouble(num) ?: p.playANonDouble(num)
				if (dom != null)
				{
					train = t
					t.displayTrain.add(dom)
					break
				}
			}
		}
		if (dom == null)
		{
			return false
		}
		laid(p, train, dom, said)
		// laid has set doubleTrain if dom was a double; an empty hand instead ends the round in
		// computersFrom.
		if (doubleTrain != null && hand(p).isNotEmpty())
		{
			computerTurn(p, said)
		}
		return true
	}

	// Shows dom, the last domino of train.displayTrain, at the train's end, where it no longer turns
	// or drags. A double must then be covered; playing on one's own train closes it.
	fun laid(p: Player, train: Train, dom: Domino, said: ArrayList<String>)
	{
		dom.wholeDomLayout.setOnTouchListener(null)
		// 66 dp per domino, held within the train's width and never below 0; at density 2 the
		// third domino sits at 264 px, unless the layout is narrower than 396 px.
		val step = (66 * resources.displayMetrics.density).toInt()
		val x = minOf(step * (train.displayTrain.size - 1), train.targetLayout.width - step)
		dom.wholeDomLayout.translationX = maxOf(x, 0).toFloat()
		train.targetLayout.addView(dom.wholeDomLayout)
		// Any non-double clears the wait, so a cover ends it.
		doubleTrain = if (dom.a == dom.b) train else null
		// Only a play on one's own train closes it; covering a double elsewhere does not.
		if (train == p)
		{
			setOpen(p, false)
		}
		passesInRow = 0
		if (GameData.sound)
		{
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 40)
		}
		said.add(getString(R.string.played, dom.a, dom.b, trainName(train)))
		refresh()
	}

	fun trainName(train: Train) = if (train is Player) train.name else getString(R.string.mexican_train)

	fun passTurn(p: Player)
	{
		setOpen(p, true)
		passesInRow++
	}

	fun setOpen(p: Player, open: Boolean)
	{
		p.openTrain = open
		// INVISIBLE, not GONE, so the board's layout does not shift.
		val shown = if (open) View.VISIBLE else View.INVISIBLE
		p.openTrainTxt.visibility = shown
		p.placard.visibility = shown
	}

	// The user's domino dropped on a train: laid if the train may take it, else left in the hand
	// with the reason in the user's callout.
	fun onDrop(train: Train, event: DragEvent): Boolean
	{
		// Other drag events return true, since a false reply to ACTION_DRAG_STARTED would stop
		// this view from getting the drop.
		if (event.action != DragEvent.ACTION_DROP)
		{
			return true
		}
		// localState is the dragged view; a drag that is not from the user's hand is ignored.
		val dom = US.handDealt.find { it.wholeDomLayout == event.localState } ?: return true
		val n = train.findNumToFind(GameData.roundNum)
		val open = doubleTrain
		// Checked in order: the open double, then a closed train, then the number; an empty string
		// means the drop is allowed.
		US.dboxCalloutTxt.text = when
		{
			open != null && train != open -> getString(R.string.cover_first, trainName(open))
			train != US && !train.openTrain -> getString(R.string.closed_train, (train as Player).name)
			dom.a != n && dom.b != n -> getString(R.string.needs, n)
			else -> ""
		}
		if (US.dboxCalloutTxt.text.isNotEmpty())
		{
			return true
		}
		// Turned so its a half meets the train's end, for example 5|12 is laid as 12|5.
		if (dom.a != n)
		{
			dom.rotateMe()
		}
		US.handDealt.remove(dom)
		// showHand's removeAllViews frees the view from the sort area before laid adds it to the
		// train, since a view takes one parent.
		showHand()
		train.displayTrain.add(dom)
		laid(US, train, dom, ArrayList())
		if (roundOver())
		{
			endRound()
		}
		else if (doubleTrain == null)
		{
			computersFrom(1)
		}
		else
		{
			userDrew = false
		}
		return true
	}

	fun draw()
	{
		// Uses the same conditions as the draw below, so the message matches what happens.
		US.dboxCalloutTxt.setText(if (userDrew) R.string.drew_already else if (GameData.dominoes.isEmpty()) R.string.boneyard_empty else R.string.drew)
		if (!userDrew && GameData.dominoes.isNotEmpty())
		{
			US.drawDom()
			userDrew = true
			showHand()
			refresh()
		}
	}

	fun pass()
	{
		// Passing is allowed only after a draw, or once the boneyard is empty.
		if (!userDrew && GameData.dominoes.isNotEmpty())
		{
			US.dboxCalloutTxt.setText(R.string.draw_first)
			return
		}
		US.dboxCalloutTxt.setText(R.string.passed)
		passTurn(US)
		if (roundOver())
		{
			endRound()
		}
		else
		{
			computersFrom(1)
		}
	}

	/**
	 * Builds a new list on each call.
	 */
	fun hand(p: Player) = p.handDealt + p.handTrain + p.handResid

	fun roundOver() = seats.any { hand(it).isEmpty() } || (GameData.dominoes.isEmpty() && passesInRow >= seats.size)

	// Scores the pips left in each hand and shows the round dialog; after round 0 it also names the
	// game's winner, the lowest total.
	fun endRound()
	{
		for (p in seats)
		{
			// Pips left in the hand; for example, 3|4 scores 7.
			p.roundScore = hand(p).sumOf { it.a + it.b }
			p.scoreArray.add(p.roundScore)
			p.totalScore += p.roundScore
		}
		// minBy takes the first lowest in seat order, so ties go to the earlier seat.
		var message = getString(R.string.round_won, GameData.roundNum, seats.minBy { it.roundScore }.name,
				seats.joinToString("   ") { it.name + ": " + it.roundScore })
		if (GameData.roundNum == 0)
		{
			message += "\n" + getString(R.string.game_won, seats.minBy { it.totalScore }.name,
					seats.joinToString("   ") { it.name + ": " + it.totalScore })
		}
		val dialog = DialogBoxRndGameWin()
		// Set before show, because the dialog reads "message" when it creates its view.
		dialog.arguments = Bundle()
		dialog.arguments.putString("message", message)
		show(dialog)
	}

	fun refresh()
	{
		binding.roundNumberTextView.text = getString(R.string.round_number, GameData.roundNum)
		binding.boneyardTextView.text = getString(R.string.boneyard, GameData.dominoes.size)
		for (p in seats)
		{
			p.inHand.text = getString(R.string.in_hand, hand(p).size)
		}
	}

	// Lays the user's dominoes out in two rows in the sort area: nine a row, or, for a longer hand,
	// more a row and closer together, so that it fits the area's width. That width is 0 in
	// onCreate, before the board is laid out, but the hand then holds 15.
	fun showHand()
	{
		val area = binding.relativeLayoutSortArea
		val scale = resources.displayMetrics.density
		// Two rows at least nine wide; for example, 24 dominoes lie 12 a row.
		val perRow = maxOf(9, (US.handDealt.size + 1) / 2)
		// For example, 12 a row at density 2 in a 1000 px area gives min(140, (1000 - 132) / 11) ≈
		// 78.9 px.
		val step = if (perRow > 9) minOf(70 * scale, (area.width - 66 * scale) / (perRow - 1)) else 70 * scale
		area.removeAllViews()
		for ((i, d) in US.handDealt.withIndex())
		{
			val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
			params.setMargins(((i % perRow) * step).toInt(), ((i / perRow) * 38 * scale).toInt(), 0, 0)
			area.addView(d.wholeDomLayout, params)
		}
	}
}
