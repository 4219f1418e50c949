package com.elviza.android.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Expose a set of helper methods to be used with partner mediators
 */
class MediatorUtils {

	private static final String logTag = "MediatorUtils";

    private MediatorUtils() {
        // Disable public constructor
    }

	/**
	 * Null-tolerant accessors used by logging and selection; each returns null, -1 or 0 when the
	 * mediator or its partner is missing.
	 */
	static LVDOConstants.LVDOAdStatus getStatus(Mediator mediator) {
		if (mediator == null)
			return null;
		return mediator.getStatus();
	}

	static String getPartnerName(Mediator mediator) {
		if (mediator != null && mediator.mPartner != null) {
			return mediator.mPartner.getPartnerName();
		} else {
			return null;
		}
	}

    static int getPriority(Mediator mediator) {
        if (mediator != null && mediator.mPartner != null) {
            return mediator.mPartner.getPriority();
        } else {
            return -1;
        }
    }

	static String getPartnerType(Mediator mediator) {
		if (mediator != null && mediator.mPartner != null) {
			return mediator.mPartner.getType();
		} else {
			return null;
		}
	}

	static float getYield(Mediator mediator) {
		if (mediator != null && mediator.mPartner != null) {
			return mediator.mPartner.getYield();
		} else {
			return 0;
		}
	}

    /**
     * Sorts the list and picks the first mediator that has no ad yet
     * @param mediators The list that contains all mediators
     * @return The first mediator without an ad, or null
     */
    static Mediator findFirstWithoutAd(List<Mediator> mediators) {
        if (mediators == null || mediators.isEmpty()) {
            return null;
        }
        sortMediators(mediators);
        for (int i = 0; i < mediators.size(); i++) {
            Mediator mi = mediators.get(i);
            if (!mi.hasAd()) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Sorts the list and marks the best mediator with an ad as the winner.
     * @param mediators the mediators to choose from
     */
    static Mediator selectWinner(List<Mediator> mediators) {
        if (mediators == null || mediators.isEmpty()) {
            return null;
        }
        sortMediators(mediators);
        // Status is set to WON only on the chosen mediator; the others are left as they were.
        Mediator winner = pickFuzzyBest(mediators);
        if (winner != null) {
            winner.setStatus(LVDOConstants.LVDOAdStatus.WON);
            return winner;
        }
        return null;
    }

    /**
     * Special logic for selecting winner when there is fuzzy best<br/>
     * The list passed to this static method must be sorted by priority by low to high number first, and then by yield by high to low
     * @param sortedMediators: mediators sorted by priority low to high number first, then by yield high to low
     * @return the winner from the sorted list
     */
    private static Mediator pickFuzzyBest(List<Mediator> sortedMediators) {
        if (sortedMediators.size() == 1) {
            if (sortedMediators.get(0).hasAd()) {
                return sortedMediators.get(0);
            } else {
                return null;
            }
        }

        List<Mediator> fuzzyGroup = new ArrayList<>(sortedMediators.size());
        // -100 marks that nothing has been seen yet; a real partner with yield -100 and priority
        // -100 would restart the group.
        float lastYield = -100;
        int lastPriority = -100;

        for (int i = 0; i < sortedMediators.size(); i++) {
            Mediator mi = sortedMediators.get(i);

            // Mediators without an ad are skipped and never end the group.
            if (!mi.hasAd()) {
                continue;
            }

            if (lastYield == -100 && lastPriority == -100) { // first one. Cold start
                lastYield = getYield(mi);
                lastPriority = getPriority(mi);
                fuzzyGroup.add(mi);
            } else {
                // The group holds the leading run of mediators with ads whose priority and yield
                // exactly match the first; since the list is sorted, the run stops at the first
                // mismatch. Example: yields 2.0, 2.0 and 1.5 at equal priority give a group of
                // two.
                if (lastYield == getYield(mi) && lastPriority == getPriority(mi)) {
                    // still in fuzzy selection group.
                    fuzzyGroup.add(mi);
                } else {
                    // yield and/or priority are different from previous partner, out of fuzzy selection group now.
                    break;
                }
            }
        }

        // Ties are broken at random, so equally ranked partners share wins.
        if (fuzzyGroup.size() > 1) {
            Random r = new Random();
            int index = r.nextInt(fuzzyGroup.size());
            ChocolateLogger.d(logTag, "fuzzyBest index: " + index + " of " + fuzzyGroup.size()
                + " in group. total mediators: " + sortedMediators.size());
            return fuzzyGroup.get(index);
        } else if (fuzzyGroup.size() == 1) {
            return fuzzyGroup.get(0);
        }

        return null;
    }

    static void logMediators(List<Mediator> mediators){
        if (mediators == null || mediators.isEmpty()) {
            return;
        }
        ChocolateLogger.d(logTag, "Pri : ========== : Yld");
        for (int i = 0; i < mediators.size(); i++) {
            ChocolateLogger.d(logTag, "Print: " + mediators.get(i).toString());
        }
        ChocolateLogger.d(logTag, "Pri : ========== : Yld");

    }

    /**
     * sortMediators by priority low to high number first, and then by yield high to low
     * @param mediators: a list that will be sorted
     */
    static void sortMediators(List<Mediator> mediators) {
        // Priority ascending, then yield descending. The subtraction assumes priorities are small
        // enough not to overflow; every mediator needs a non-null partner or this throws.
        Collections.sort(mediators, new Comparator<Mediator>() {
            @Override
            public int compare(Mediator mediatorOne, Mediator mediatorTwo) {
                int prioCompare = mediatorOne.mPartner.getPriority() - mediatorTwo.mPartner.getPriority();
                if (prioCompare == 0) {
                    return Float.compare(mediatorTwo.mPartner.getYield(), mediatorOne.mPartner.getYield());
                } else {
                    return prioCompare;
                }
            }
        });
    }
}
