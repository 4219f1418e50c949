package com.privavo.mexicantrain

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.ArrayList

interface Train
{
    fun getTargetLayout(): ConstraintLayout
    fun getPlacard(): ImageView

    // May return null, so callers must check it before use.
    fun getDisplayTrain(): ArrayList<Domino>?
    fun setDisplayTrain(displayTrain: ArrayList<Domino>)

    fun findNumToFind(rnd: Int): Int

    // The open flag can be read and set by any holder of the train.
    fun getOpenTrain(): Boolean
    fun setOpenTrain(openTrain: Boolean)
}
