/*
 * Displays a score table with four columns, P1, P2, P3 and US, using totals and score lists passed
 * in the launching intent's extras. onCreate inflates the view binding and makes it the content
 * view, then reads one total and one integer list per column from the extras. It looks up thirteen
 * cells per column by id and fills each column from its list. The mapping is reversed: list index
 * 0 goes to the cell ending in _12, and index 12 goes to the one ending in _0. A close button ends
 * the activity.
 */
package com.privavo.mexicantrain

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.privavo.mexicantrain.databinding.ActivityScoreboardBinding

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class Scoreboard : Activity()
{
    /**
     * Set in onCreate before any read; touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityScoreboardBinding

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // The layout must be inflated and set as the content view before the findViewById calls
        // below, because those lookups search the view tree installed here.
        binding = ActivityScoreboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Extras can be null when the intent carries none. Then every total and list below becomes
        // null through the safe calls.
        val extras = intent.extras
        // getInt gives 0 for a missing key, so a total is null only when there are no extras at
        // all.
        val P1total = extras?.getInt("P1total",0)
        val P2total = extras?.getInt("P2total",0)
        val P3total = extras?.getInt("P3total",0)
        val UStotal = extras?.getInt("UStotal",0)
        // Null when the key is absent or holds another type. A null list leaves that whole column
        // untouched.
        val P1scores = extras?.getIntegerArrayList("P1scores")
        val P2scores = extras?.getIntegerArrayList("P2scores")
        val P3scores = extras?.getIntegerArrayList("P3scores")
        val USscores = extras?.getIntegerArrayList("USscores")

        // Cells are fetched by id from the installed layout. Each suffix is a row, and the
        // index-to-row mapping below runs opposite to the suffix numbers.
        val p1_12 = findViewById<TextView>(R.id.P1_12)
        val p2_12 = findViewById<TextView>(R.id.P2_12)
        val p3_12 = findViewById<TextView>(R.id.P3_12)
        val us_12 = findViewById<TextView>(R.id.US_12)
        val p1_11 = findViewById<TextView>(R.id.P1_11)
        val p2_11 = findViewById<TextView>(R.id.P2_11)
        val p3_11 = findViewById<TextView>(R.id.P3_11)
        val us_11 = findViewById<TextView>(R.id.US_11)
        val p1_10 = findViewById<TextView>(R.id.P1_10)
        val p2_10 = findViewById<TextView>(R.id.P2_10)
        val p3_10 = findViewById<TextView>(R.id.P3_10)
        val us_10 = findViewById<TextView>(R.id.US_10)
        val p1_9 = findViewById<TextView>(R.id.P1_9)
        val p2_9 = findViewById<TextView>(R.id.P2_9)
        val p3_9 = findViewById<TextView>(R.id.P3_9)
        val us_9 = findViewById<TextView>(R.id.US_9)
        val p1_8 = findViewById<TextView>(R.id.P1_8)
        val p2_8 = findViewById<TextView>(R.id.P2_8)
        val p3_8 = findViewById<TextView>(R.id.P3_8)
        val us_8 = findViewById<TextView>(R.id.US_8)
        val p1_7 = findViewById<TextView>(R.id.P1_7)
        val p2_7 = findViewById<TextView>(R.id.P2_7)
        val p3_7 = findViewById<TextView>(R.id.P3_7)
        val us_7 = findViewById<TextView>(R.id.US_7)
        val p1_6 = findViewById<TextView>(R.id.P1_6)
        val p2_6 = findViewById<TextView>(R.id.P2_6)
        val p3_6 = findViewById<TextView>(R.id.P3_6)
        val us_6 = findViewById<TextView>(R.id.US_6)
        val p1_5 = findViewById<TextView>(R.id.P1_5)
        val p2_5 = findViewById<TextView>(R.id.P2_5)
        val p3_5 = findViewById<TextView>(R.id.P3_5)
        val us_5 = findViewById<TextView>(R.id.US_5)
        val p1_4 = findViewById<TextView>(R.id.P1_4)
        val p2_4 = findViewById<TextView>(R.id.P2_4)
        val p3_4 = findViewById<TextView>(R.id.P3_4)
        val us_4 = findViewById<TextView>(R.id.US_4)
        val p1_3 = findViewById<TextView>(R.id.P1_3)
        val p2_3 = findViewById<TextView>(R.id.P2_3)
        val p3_3 = findViewById<TextView>(R.id.P3_3)
        val us_3 = findViewById<TextView>(R.id.US_3)
        val p1_2 = findViewById<TextView>(R.id.P1_2)
        val p2_2 = findViewById<TextView>(R.id.P2_2)
        val p3_2 = findViewById<TextView>(R.id.P3_2)
        val us_2 = findViewById<TextView>(R.id.US_2)
        val p1_1 = findViewById<TextView>(R.id.P1_1)
        val p2_1 = findViewById<TextView>(R.id.P2_1)
        val p3_1 = findViewById<TextView>(R.id.P3_1)
        val us_1 = findViewById<TextView>(R.id.US_1)
        val p1_0 = findViewById<TextView>(R.id.P1_0)
        val p2_0 = findViewById<TextView>(R.id.P2_0)
        val p3_0 = findViewById<TextView>(R.id.P3_0)
        val us_0 = findViewById<TextView>(R.id.US_0)

        // finish() closes this screen and returns to whatever activity launched it.
        findViewById<Button>(R.id.closeBtn).setOnClickListener{finish()}

        // With no extras the total is null, and assigning null text leaves the TextView empty
        // rather than showing "null".
        binding.P1Total.text = P1total?.toString()
        binding.P2Total.text = P2total?.toString()
        binding.P3Total.text = P3total?.toString()
        binding.USTotal.text = UStotal?.toString()

        // Only entries present in the list are written. Cells past the list's end keep the text
        // the layout gives them.
        if (P1scores != null )
        {
            // For example, P1scores = [5, 12, 0] sets P1_12 to 5, P1_11 to 12 and P1_10 to 0. P1_9
            // down to P1_0 stay unchanged.
            for (i in P1scores.indices)
            {
                // Index i goes to the cell with suffix 12 - i. Any index above 12 falls into else
                // and is dropped, so at most the first thirteen scores appear.
                when (i)
                {
                    0 -> p1_12.text = P1scores[i].toString()
                    1 -> p1_11.text = P1scores[i].toString()
                    2 -> p1_10.text = P1scores[i].toString()
                    3 -> p1_9.text = P1scores[i].toString()
                    4 -> p1_8.text = P1scores[i].toString()
                    5 -> p1_7.text = P1scores[i].toString()
                    6 -> p1_6.text = P1scores[i].toString()
                    7 -> p1_5.text = P1scores[i].toString()
                    8 -> p1_4.text = P1scores[i].toString()
                    9 -> p1_3.text = P1scores[i].toString()
                    10 -> p1_2.text = P1scores[i].toString()
                    11 -> p1_1.text = P1scores[i].toString()
                    12 -> p1_0.text = P1scores[i].toString()
                    else -> {}
                }
            }
        }
        // The P2 column uses the same reversed mapping and the same skip-on-null rule as the P1
        // loop.
        if (P2scores != null )
        {
            for (i in P2scores.indices)
            {
                when (i)
                {
                    0 -> p2_12.text = P2scores[i].toString()
                    1 -> p2_11.text = P2scores[i].toString()
                    2 -> p2_10.text = P2scores[i].toString()
                    3 -> p2_9.text = P2scores[i].toString()
                    4 -> p2_8.text = P2scores[i].toString()
                    5 -> p2_7.text = P2scores[i].toString()
                    6 -> p2_6.text = P2scores[i].toString()
                    7 -> p2_5.text = P2scores[i].toString()
                    8 -> p2_4.text = P2scores[i].toString()
                    9 -> p2_3.text = P2scores[i].toString()
                    10 -> p2_2.text = P2scores[i].toString()
                    11 -> p2_1.text = P2scores[i].toString()
                    12 -> p2_0.text = P2scores[i].toString()
                    else -> {}
                }
            }
        }
        // The P3 column fills the same way, and entries past index 12 are ignored.
        if (P3scores != null )
        {
            for (i in P3scores.indices)
            {
                when (i)
                {
                    0 -> p3_12.text = P3scores[i].toString()
                    1 -> p3_11.text = P3scores[i].toString()
                    2 -> p3_10.text = P3scores[i].toString()
                    3 -> p3_9.text = P3scores[i].toString()
                    4 -> p3_8.text = P3scores[i].toString()
                    5 -> p3_7.text = P3scores[i].toString()
                    6 -> p3_6.text = P3scores[i].toString()
                    7 -> p3_5.text = P3scores[i].toString()
                    8 -> p3_4.text = P3scores[i].toString()
                    9 -> p3_3.text = P3scores[i].toString()
                    10 -> p3_2.text = P3scores[i].toString()
                    11 -> p3_1.text = P3scores[i].toString()
                    12 -> p3_0.text = P3scores[i].toString()
                    else -> {}
                }
            }
        }
        // The US column follows the identical mapping, with index 0 going to US_12 and index 12
        // going to US_0.
        if (USscores != null )
        {
            for (i in USscores.indices)
            {
                when (i)
                {
                    // The first list entry lands in the _12 row, so row order on screen runs
                    // opposite to list order.
                    0 -> us_12.text = USscores[i].toString()
                    1 -> us_11.text = USscores[i].toString()
                    2 -> us_10.text = USscores[i].toString()
                    3 -> us_9.text = USscores[i].toString()
                    4 -> us_8.text = USscores[i].toString()
                    5 -> us_7.text = USscores[i].toString()
                    6 -> us_6.text = USscores[i].toString()
                    7 -> us_5.text = USscores[i].toString()
                    8 -> us_4.text = USscores[i].toString()
                    9 -> us_3.text = USscores[i].toString()
                    10 -> us_2.text = USscores[i].toString()
                    11 -> us_1.text = USscores[i].toString()
                    // This is the last cell the list can reach. A fourteenth entry would have no
                    // matching view.
                    12 -> us_0.text = USscores[i].toString()
                    else -> {}
                }
            }
        }
    }
}
