package com.privavo.mexicantrain

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat

/**
 * Shared Mexican train; unlike Player it holds no hand and starts open.
 */
class PlayerMT(var mContext: Context) : FrameLayout(mContext), Train
{

	override var displayTrain = ArrayList<Domino> ()
	var trainX : Int = 0

	var numToFind =  GameData.roundNum
	override var openTrain = true
	override var placard: ImageView = ImageView(mContext)
	override var targetLayout: ConstraintLayout = ConstraintLayout(mContext)
	var target: ImageView = ImageView(mContext)
	var openTrainTxt: TextView = TextView(mContext)
	var nameTextView: TextView = TextView(mContext)
	var gDetector: GestureDetectorCompat?= null


	init
	{
		// Stays empty if the package lookup fails or reports no version name.
		var versionName: String? = ""
		LayoutInflater.from(mContext).inflate(R.layout.player_mt, this,true)
		this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
		placard = findViewById(R.id.placard)
		target = findViewById(R.id.target)
		targetLayout = findViewById(R.id.targetLayout)
		openTrainTxt = findViewById(R.id.openTrainTxt)
		nameTextView = findViewById(R.id.name)
		try
		{
			versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName
			if (versionName == null)
			{
				versionName = ""
			}
		}
		catch (e: PackageManager.NameNotFoundException)
		{
		}
		// Reads "Mexican Train v" with an empty version when none was found.
		nameTextView.setText("Mexican \n Train v" + versionName)


	}
	// Same rule as Player: match the last domino's b side, or rnd on an empty train; the result is
	// also stored in numToFind.
	override fun findNumToFind(rnd :Int)  : Int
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

		if(displayTrain.size > 0)
		{
			val topDominoOnYourDisplayTrain = displayTrain[displayTrain.size - 1]
			numToFind =  topDominoOnYourDisplayTrain.b // right half
		}
		else
		{
			numToFind = rnd
		}

		return numToFind
	}
}
