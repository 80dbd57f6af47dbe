/*
 * Holds an object's driving ranks and place, and offers each rank rescaled from 0–100 to 0–5 with
 * one decimal.
 */
package pl.garbevio.m.comboclientmobile.model;

public class ClientAggressiveDrivingData {
    public int ExploitationRank;
    public int AvgRank;
    public int SafetyRank;
    public int EconomyRank;
    public int RankPlace;

    public int ObjId;
    public String ObjName;

	public double Distance;

    /**
     * Maps the rank by the ratio of the two range widths, so rank 66 gives 5 * 66 / 100 = 3.3.
     * Multiplying by 10, rounding and dividing by 10 keeps one decimal. targetFrom enters only
     * through the width, so the result starts at 0; all four callers pass 0 for it.
     */
    private float scaleRank(double rank, double originalFrom, double originalTo, double targetFrom, double targetTo) {

    	double scaled = (targetTo - targetFrom) * (rank - originalFrom) / (originalTo - originalFrom);

    	return (float)(Math.round(scaled * 10) / 10.0);

    }

    public float getScaledExploitationRank() {
    	return scaleRank((double)ExploitationRank, 0.0, 100.0, 0.0, 5.0);
    }

    public float getScaledAvgRank() {
    	return scaleRank((double)AvgRank, 0.0, 100.0, 0.0, 5.0);
    }

    public float getScaledSafetyRank() {
    	return scaleRank((double)SafetyRank, 0.0, 100.0, 0.0, 5.0);
    }

    public float getScaledEconomyRank() {
    	return scaleRank((double)EconomyRank, 0.0, 100.0, 0.0, 5.0);
    }
}
