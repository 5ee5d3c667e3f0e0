/*
 * Holds four integer settings for the rating prompt, which RateManager fills from stored JSON key
 * by key. A parse failure leaves that key and every key read after it at the initial values below.
 * scoreRate is a percent chance and rateInternal is the gap between prompts.
 */
package org.ixvoro.rate;

public class RateConfig {
    private int rateUser = 1;
    private int scoreRate = 0;
    private int ratePosition = 1;
    private int rateInternal = 0;

    public int getRateInternal() {
        return rateInternal;
    }


    public int getScoreRate() {
        return scoreRate;
    }

    public void setRateInternal(int rateInternal) {
        this.rateInternal = rateInternal;
    }


    public void setRatePosition(int ratePosition) {
        this.ratePosition = ratePosition;
    }

    public void setRateUser(int rateUser) {
        this.rateUser = rateUser;
    }

    public void setScoreRate(int scoreRate) {
        this.scoreRate = scoreRate;
    }

    @Override
    public String toString() {
        return "rateUser:" + rateUser +
                " scoreRate:" + scoreRate +
                " ratePosition:" + ratePosition +
                " rateInternal:" + rateInternal;
    }
}
