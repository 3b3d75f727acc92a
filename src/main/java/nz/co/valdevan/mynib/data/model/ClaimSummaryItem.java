/*
 * Holds one row of the claim summary, pairing a label with the ClaimStep it links to. It also
 * holds the text shown for that step and whether the row is enabled.
 */
package nz.co.valdevan.mynib.data.model;

import nz.co.valdevan.mynib.enums.ClaimStep;

/**
 * Model for managing a section of the ClaimSummary
 */
public class ClaimSummaryItem {

  /**
   * Private so every item must be built with a label and a section.
   */
  private ClaimSummaryItem() {
  }

  /**
   * Rows start disabled and with empty summary text until the caller fills them in.
   */
  public ClaimSummaryItem(String label, ClaimStep section) {

    this.label = label;
    this.summaryText = "";
    this.section = section;
    this.isEnabled = false;
  }

  private Boolean isEnabled;
  private String label;
  private ClaimStep section;
  private String summaryText;

  public Boolean getIsEnabled() {
    return isEnabled;
  }

  public String getLabel() {
    return label;
  }

  public ClaimStep getSection() {
    return section;
  }

  public String getSummaryText() {
    return summaryText;
  }

  public void setIsEnabled(Boolean isEnabled) {
    this.isEnabled = isEnabled;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setSection(ClaimStep section) {
    this.section = section;
  }

  public void setSummaryText(String summaryText) {
    this.summaryText = summaryText;
  }

  /**
   * Calls section.toString(), so a null section throws; label "Payment" gives "Payment (section="
   * followed by the section's name and ")".
   */
  @Override
  public String toString() {
    return String.format("%s (section=%s)", label, section.toString());
  }
}
