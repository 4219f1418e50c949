package com.privavo.mexicantrain

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.ArrayList

interface Train
{
    var targetLayout: ConstraintLayout
    var placard: ImageView

    // The dominoes laid on the train, in order; never null.
    var displayTrain: ArrayList<Domino>

    fun findNumToFind(rnd: Int): Int

    // The open flag can be read and set by any holder of the train.
    var openTrain: Boolean
}
