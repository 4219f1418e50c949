package com.privavo.mexicantrain

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import java.util.Random

/**
 * Hand of one player, split three ways: handDealt holds dominoes not yet sorted, handTrain the
 * best chain from the round number, handResid the rest.
 */
class Player(var mContext: Context, var name: String) : FrameLayout(mContext), Train
{
	var longTrain = ArrayList<Domino>()
	var tempTrain = ArrayList<Domino>()
	var handDealt = ArrayList<Domino> ()
	var handTrain = ArrayList<Domino> ()
	var handResid = ArrayList<Domino> ()
	override var displayTrain = ArrayList<Domino> ()

	var trainX = 0
	// Set from GameData.roundNum at construction; buildHand and findNumToFind overwrite it before
	// each use.
	var numToFind =  GameData.roundNum

	var roundScore = 0
	var totalScore = 0

	var scoreArray = ArrayList<Int>(13)
	override var placard: ImageView = ImageView(mContext)
	var target: ImageView = ImageView(mContext)
	override var targetLayout: ConstraintLayout = ConstraintLayout(mContext)
	override var openTrain = false
	var dboxCalloutTxt: TextView = TextView(mContext)
	var playerName: TextView = TextView(mContext)
	var inHand: TextView = TextView(mContext)
	var openTrainTxt: TextView = TextView(mContext)

	var counter = 0
	var matchFound = false
	var rand  = Random()

	init
	{
		LayoutInflater.from(mContext).inflate(R.layout.player, this,true)
		this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		placard = findViewById(R.id.placard)
		target = findViewById(R.id.target)
		targetLayout = findViewById(R.id.targetLayout)

		playerName = findViewById(R.id.playerName)
		playerName.text = name
		inHand = findViewById(R.id.inHand)
		openTrainTxt = findViewById(R.id.openTrainTxt)
		dboxCalloutTxt = findViewById(R.id.dboxCalloutTxt)
	}

	fun drawDom()
	{
		val r = rand.nextInt(GameData.dominoes.size)
		println("************* PLAYER DRAW DOM:  $r")

		// Removes the index printed above; an empty boneyard makes nextInt throw.
		handDealt.add(GameData.dominoes.removeAt(r))
	}

	// Rebuilds handTrain as the longest chain found by rotating the hand through every starting
	// order, each tried forwards and reversed, and puts everything else in handResid.
	fun buildHand(roundNumber: Int)
	{
		// If nothing is in handDealt, then you havent drawn your dominoes yet,
		// so return.

		if(handDealt.size <= 0 && handTrain.size <= 0 && handResid.size <= 0)
		{
			return
		}
		// 1st lets see which is the longest train possible with the hand dealt.
		// Move all dominoes from the last (probably Dbox) from the last round
		// into handDealt to be used this round and start with no hand.
		handDealt.addAll(handTrain)
		// Dominoes from the previous split go back in first so the search sees the whole hand.
		handDealt.addAll(handResid)

		handTrain.clear()
		handResid.clear()
		tempTrain.clear()
		longTrain.clear()
		// buildTrain reads the field, so it must be reset before every new chain.
		numToFind = findNumToFind(roundNumber)

		do
		{
			// Copy all of the dominoes in your hand into a working
			// array to build a train from.
			tempTrain.addAll(handDealt)

			// ###########################################
			// STEP1: find longest train with first side
			// ###########################################

			do
			{
				// Build a train

				// This method will find the first piece that goes with your
				// round and return the number for the next piece.  If it deadheads,
				// the return value will be -1 and the inner loop will stop.
				// You will have created what is called a train in longTrain.

				numToFind = buildTrain()
			} while(numToFind != -1)

			// So the first pass through, take the longest train you
			// built.  The second and all subsequent times through
			// the loop, if your newest train is longer, than that's
			// where you are going to put all of your best dominoes.

			if(longTrain.size > handTrain.size)
			{
				// Strictly longer only, so on a tie the first chain found is kept.
				handTrain.clear()
				handTrain.addAll(longTrain)
			}

			// Let's try it again but start with the other side of
			// the first domino.
			handDealt.reverse()
			tempTrain.clear()
			longTrain.clear()
			numToFind = findNumToFind(roundNumber)
			tempTrain.addAll(handDealt)

			do
			{
				numToFind = buildTrain()
			} while(numToFind != -1)

			if(longTrain.size > handTrain.size)
			{
				handTrain.clear()
				handTrain.addAll(longTrain)
			}

			// Put the hand back in the original order before
			// starting the next one
			handDealt.reverse()
			tempTrain.clear()
			longTrain.clear()
			numToFind = findNumToFind(roundNumber)
			// counter is shared state; it is reset to 0 below so the next call starts over.
			counter++

			// And we still need to try other dominoes on the hand
			// to see if we get some better combinations.  Only
			// resorting the disposal box is not enough.  You have to
			// actually move the hand over one domino.
			// Moves the first domino to the end, e.g. [A,B,C] becomes [B,C,A], so the next pass
			// starts from a different piece.
			handDealt.add(handDealt.size, handDealt[0])
			handDealt.removeAt(0)
		} while(counter < handDealt.size)

		counter = 0
		tempTrain.clear()
		longTrain.clear()
		matchFound = false

		for(hD in handDealt)
		{
			for(hT in handTrain)
			{
				// Matches by face values in either orientation, so a hand holding two equal
				// dominoes would treat both as in the train.
				if((hD.a == hT.a && hD.b == hT.b) || (hD.b == hT.a && hD.a == hT.b))
				{
					matchFound = true
				}
			}

			if( ! matchFound)
			{
				handResid.add(hD)
			}

			matchFound = false
		}

		handDealt.clear()
	}

	// With a non-empty display train the end to match is the last domino's b side; otherwise it is
	// rnd.
	override fun findNumToFind(rnd: Int) : Int
	{
		// ###########################################
		// which number are we looking for?
		// ###########################################

		// ###########################################
		//  STEP1a: What Is The Game Number?
		// ###########################################
		// If the display train has at least one domino on it, that
		// is the side we are trying to match.
		// If we haven't placed a domino on our displayTrain yet,
		// then that means we haven't played the 1st domino of
		// the round yet, so we know what number we are trying to
		// match -- it is the game number of the round.

		numToFind = if(displayTrain.size > 0)
		{
			val topDominoOnYourDisplayTrain = displayTrain[displayTrain.size - 1]
			topDominoOnYourDisplayTrain.b // right half
		} else
		{
			rnd
		}

		return numToFind
	}

	// Adds at most one double and one link per call and returns the next number to match, or -1
	// when nothing fits.
	fun buildTrain() : Int
	{
		// Build a train

		// ###########################################
		// STEPa: Play a double first if I have one
		// ###########################################

		for(hT in tempTrain)
		{
			if(hT.a == numToFind && hT.b == numToFind)
			{
				// 0
				longTrain.add(hT)
				// Removing inside a for-each is only tolerated because the loop breaks at once;
				// without the break it throws ConcurrentModificationException.
				tempTrain.remove(hT)
				break
			}
		}

		// ###########################################
		// STEPb: Play a non-double in hand
		// ###########################################
		for(hT in tempTrain)
		{
			if(hT.a == numToFind)
			{
				numToFind = hT.b // 1
				longTrain.add(hT)
				// Same here: the return ends iteration right after the removal.
				tempTrain.remove(hT)
				return numToFind
			} else if(hT.b == numToFind)
			{
				// Matching on b means the open end becomes a, e.g. needing 5 with 3|5 leaves 3.
				numToFind = hT.a // 2
				longTrain.add(hT)
				tempTrain.remove(hT)
				return numToFind
			}
		}

		return -1
	}

	fun playOwnDouble() : Domino?
	{
		if(handTrain.size > 0)
		{
			// Only a double at the head of handTrain counts; one later in the chain is not played
			// here.
			if(handTrain[0].a == handTrain[0].b)
			{
				val played = handTrain[0]
				displayTrain.add(handTrain[0])
				handTrain.removeAt(0)
				// Count shown is everything still held, chain plus residue.
				inHand.text = "in Hand: " + (handTrain.size + handResid.size)
				return played
			}
		}

		return null
	}

	fun playDouble(numToFind: Int) : Domino?
	{
		for(hT in handResid)
		{
			if(hT.a == numToFind && hT.b == numToFind)
			{
				// 0
				handResid.remove(hT)
				return hT
			}
		}

		return null
	}

	// Ties in pip sum keep the earliest domino; starting sums at -2 lets even 0|0 win.
	fun playANonDouble(numToFind: Int) : Domino?
	{
		// Pick the highest scoring domino in handResid that contains numToFind
		var maxScoredN = -1
		var maxScoredS = -1
		var maxScoredDom : Domino? = null

		for(hRN in handResid)
		{
			if(numToFind == hRN.a && hRN.a+hRN.b>maxScoredN+maxScoredS)
			{
				maxScoredN =hRN.a
				maxScoredS =hRN.b
				maxScoredDom=hRN

			}
			else if(numToFind == hRN.b&& hRN.a+hRN.b>maxScoredN+maxScoredS)
			{
				maxScoredN =hRN.a
				maxScoredS =hRN.b
				maxScoredDom=hRN
			}
		}
		if(maxScoredDom != null)
		{
			handResid.remove(maxScoredDom)
			if(maxScoredDom.b == numToFind)
			{
				// Rotated so a holds the matched number.
				maxScoredDom.rotateMe()
			}

		}

		return maxScoredDom
	}

	fun playOwnNonDouble(numToFind: Int) : Domino?
	{
		return if(handTrain.size > 0)
		{
			if(displayTrain.size > 0)
			{
				val nextDom = handTrain[0]
				val lastDom = displayTrain[displayTrain.size - 1]

				// Assumes rotateMe swaps a and b, so the domino's a faces the display train's b
				// end.
				if(nextDom.b == lastDom.b)
				{
					nextDom.rotateMe()
				}
			} else
			{
				if(handTrain[0].b == numToFind)
				{
					handTrain[0].rotateMe()
				}
			}
			val played = handTrain[0]
			displayTrain.add(handTrain[0])
			handTrain.removeAt(0)

			played
		} else
		{
			null
		}
	}

	// Looks in handResid for the highest pip sum with d2s; only if none, takes from handTrain.
	fun coverDouble(d2s : Int) : Domino?
	{
		var maxScoredN = -1
		var maxScoredS = -1
		var maxScoredDom : Domino? = null
		var maxScoredDomNum = - 1
		//start with handResid: of the doms that contain d2s,
		//score them all and find the highest
		for(hRN in handResid)
		{
			if(d2s == hRN.a)
			{
				if(hRN.a+hRN.b>maxScoredN+maxScoredS)
				{
					maxScoredN = hRN.a
					maxScoredS = hRN.b
					maxScoredDom = hRN
					maxScoredDomNum = handResid.indexOf(hRN)
				}
			}
			else if(d2s==hRN.b)
			{
				if(hRN.a+hRN.b>maxScoredN+maxScoredS)
				{
					maxScoredN = hRN.a
					maxScoredS = hRN.b
					maxScoredDom = hRN
					maxScoredDomNum = handResid.indexOf(hRN)
				}
			}
		}
		if (maxScoredDomNum != -1)
		{
			handResid.removeAt(maxScoredDomNum)
		}
		else  //otherwise look in handTrain
		{
			// Takes the first match in the chain; only that one leaves the hand.
			for (i in handTrain.indices)
			{
				if(handTrain[i].a == d2s)
				{
					maxScoredDom = handTrain[i]
					handTrain.removeAt(i)
					break
				}
				else if(handTrain[i].b == d2s)
				{
					maxScoredDom = handTrain[i]
					handTrain.removeAt(i)
					break
				}
			}
		}

		if (maxScoredDom != null && maxScoredDom.b == d2s)
		{
			maxScoredDom.rotateMe()
		}
		return maxScoredDom
	}
}
