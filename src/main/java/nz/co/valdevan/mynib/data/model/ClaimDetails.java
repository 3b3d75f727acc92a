/*
 * Holds what the member enters about the treatment: patient, service, date and amount. Amount
 * starts at zero and the date at the moment of creation. isComplete checks that the patient, date
 * and amount are filled. LineItemAPI reads all four fields when a claim is lodged.
 */
package nz.co.valdevan.mynib.data.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class ClaimDetails implements Serializable {

  /**
   * Starts at zero, which isComplete treats as not entered.
   */
  private BigDecimal amount = BigDecimal.ZERO;
  private Person patient = null;
  private ServiceUrl serviceUrl = null;
  /**
   * Defaults to the time the object is created, so a date is present even if the member never
   * picks one.
   */
  private Date treatmentDate = new Date();

  public BigDecimal getAmount() {
    return amount;
  }

  public ServiceUrl getServiceUrl() {
    return serviceUrl;
  }

  public Person getPatient() {
    return patient;
  }

  public Date getTreatmentDate() {
    return treatmentDate;
  }

  /**
   * Returns true if ClaimDetails are complete (Person, TreatmentDate, Amount)
   */
  public boolean isComplete() {

    boolean complete = false;
    boolean patientComplete = getPatient() != null && getPatient().getFullName() != null;
    boolean treatmentComplete = getTreatmentDate() != null;
    boolean amountComplete = getAmount().doubleValue() > 0;

    if (patientComplete && treatmentComplete && amountComplete) {
      complete = true;
    }

    return complete;
  }

  public void setAmount(BigDecimal amount) {
    this.amount = amount;
  }

  public void setPatient(Person patient) {
    this.patient = patient;
  }

  public void setServiceUrl(ServiceUrl serviceUrl) {
    this.serviceUrl = serviceUrl;
  }

  public void setTreatmentDate(Date treatmentDate) {
    this.treatmentDate = treatmentDate;
  }
}
