/*
 * Holds a player's ratings, results and time-online figures as a plain mutable bean. Each of the
 * blitz, lightning and standard categories has five text fields: rating, wins, losses, draws and
 * best. These are followed by the online-time fields. Nothing is parsed, validated or computed
 * here. Every setter stores its argument as given, including null, and every getter returns it
 * unchanged. So a filler sets whichever values it has, and readers must cope with any field that
 * was never set and is still null.
 */
package cc.chess.fics.data;

import java.util.Date;

public class FingerData
{
  /**
   * Ratings and counts are kept as the text received, not as numbers. Values that are not numeric
   * can therefore be stored, and callers must parse them before doing any arithmetic or
   * comparison.
   */
  private String blitzRating;
  private String blitzWins;
  private String blitzLosses;
  private String blitzDraw;
  private String blitzBest;

  private String lightningRating;
  private String lightningWins;
  private String lightningLosses;
  private String lightningDraw;
  private String lightningBest;

  private String standardRating;
  private String standardWins;
  private String standardLosses;
  private String standardDraw;
  private String standardBest;

  /**
   * Online time is split into separate days, hours and minutes fields, plus a total text. No field
   * is derived from another, so keeping them consistent with each other is up to whoever calls the
   * setters.
   */
  private String totalDaysOnline;
  private String totalHoursOnline;
  private String totalMinutesOnline;
  private String totalLifeOnline;
  /**
   * The only field that is not text. The setter keeps the passed Date object itself, so later
   * changes made to that object by the caller show through the getter.
   */
  private Date totalLifeOnlineSince;

  public String getBlitzRating() {
    return blitzRating;
  }

  /**
   * Like every setter here, this takes null or empty text without checks. A getter on a field that
   * was never set returns null.
   */
  public void setBlitzRating(String blitzRating) {
    this.blitzRating = blitzRating;
  }

  public String getBlitzWins() {
    return blitzWins;
  }

  public void setBlitzWins(String blitzWins) {
    this.blitzWins = blitzWins;
  }

  public String getBlitzLosses() {
    return blitzLosses;
  }

  public void setBlitzLosses(String blitzLosses) {
    this.blitzLosses = blitzLosses;
  }

  public String getBlitzDraw() {
    return blitzDraw;
  }

  public void setBlitzDraw(String blitzDraw) {
      this.blitzDraw = blitzDraw;
    }

  public String getBlitzBest() {
    return blitzBest;
  }

  public void setBlitzBest(String blitzBest) {
    this.blitzBest = blitzBest;
  }

  public String getLightningRating() {
    return lightningRating;
  }

  public void setLightningRating(String lightningRating) {
    this.lightningRating = lightningRating;
  }

  public String getLightningWins() {
    return lightningWins;
  }

  public void setLightningWins(String lightningWins) {
    this.lightningWins = lightningWins;
  }

  public String getLightningLosses() {
    return lightningLosses;
  }

  public void setLightningLosses(String lightningLosses) {
    this.lightningLosses = lightningLosses;
  }

  public String getLightningDraw() {
    return lightningDraw;
  }

  public void setLightningDraw(String lightningDraw) {
    this.lightningDraw = lightningDraw;
  }

  public String getLightningBest() {
    return lightningBest;
  }

  public void setLightningBest(String lightningBest) {
    this.lightningBest = lightningBest;
  }

  public String getStandardRating() {
    return standardRating;
  }

  public void setStandardRating(String standardRating) {
    this.standardRating = standardRating;
  }

  public String getStandardWins() {
    return standardWins;
  }

  public void setStandardWins(String standardWins) {
    this.standardWins = standardWins;
  }

  public String getStandardLosses() {
    return standardLosses;
  }

  public void setStandardLosses(String standardLosses) {
      this.standardLosses = standardLosses;
    }

  public String getStandardDraw() {
    return standardDraw;
  }

  public void setStandardDraw(String standardDraw) {
    this.standardDraw = standardDraw;
  }

  public String getStandardBest() {
    return standardBest;
  }

  public void setStandardBest(String standardBest) {
    this.standardBest = standardBest;
  }

  public String getTotalDaysOnline() {
    return totalDaysOnline;
  }

  public void setTotalDaysOnline(String totalDaysOnline) {
    this.totalDaysOnline = totalDaysOnline;
  }

  public String getTotalHoursOnline() {
    return totalHoursOnline;
  }

  public void setTotalHoursOnline(String totalHoursOnline) {
    this.totalHoursOnline = totalHoursOnline;
  }

  public String getTotalMinutesOnline() {
    return totalMinutesOnline;
  }

  public void setTotalMinutesOnline(String totalMinutesOnline) {
    this.totalMinutesOnline = totalMinutesOnline;
  }

  public String getTotalLifeOnline() {
    return totalLifeOnline;
  }

  public void setTotalLifeOnline(String totalLifeOnline) {
    this.totalLifeOnline = totalLifeOnline;
  }

  public Date getTotalLifeOnlineSince() {
    return totalLifeOnlineSince;
  }

  public void setTotalLifeOnlineSince(Date totalLifeOnlineSince) {
    this.totalLifeOnlineSince = totalLifeOnlineSince;
  }
}
