/*
 * Holds one decision state, starting INVALID, among four integer constants.
 */
package ug.ramani.ramani;

class MTMDecision {
	public static final int DECISION_INVALID=0;
	public static final int DECISION_ABORT=1;
	public static final int DECISION_ONCE=2;
	public static final int DECISION_ALWAYS=3;
    int state = DECISION_INVALID;
}
