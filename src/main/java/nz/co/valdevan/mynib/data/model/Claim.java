/*
 * Holds the state of one claim while the member fills it in, starting from a health policy, which
 * is the one field the constructor requires. The constructor creates empty documents, details and
 * payment. Because setDetails, setDocuments and setPayment ignore null, those three stay non-null.
 * Attached documents carry upload statuses that updateDocumentStatus changes and
 * getUploadedDocuments counts. markAsPreApproval can link a pre-approved item; ClaimAPI later
 * reads the bundle, details, payment and that item to build the request.
 */
package nz.co.valdevan.mynib.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.enums.DocumentUploadStatus;
import nz.co.valdevan.mynib.enums.ClaimStatus;

public class Claim implements Serializable {

  /**
   * Boxed, so it stays null until the member answers; readers that unbox it need it set.
   */
  private Boolean isAcc;
  private Boolean isPreApproved;
  private PreApprovedClaim preApprovedItem;

  /**
   * Null until setBundle is called; ClaimAPI needs it to take the attachment bundle URL.
   */
  private ClaimBundle bundle;
  private boolean agreeWithDeclaration;
  private List<ClaimDocument> documents;
  private ClaimDetails details;
  private ClaimPayment payment;
  private String referenceNumber;
  private ClaimStatus status;

  /**
   * [Mandatory]
   * It will be the only NON-NULLABLE item
   */
  private HealthPolicy healthPolicy;

  /**
   * Rejects a null policy with an IllegalArgumentException; the claim starts as NEW with an empty
   * reference number.
   */
  public Claim(HealthPolicy healthPolicy) {

    if (healthPolicy == null)
      throw new IllegalArgumentException("HEALTH_POLICY");

    this.healthPolicy = healthPolicy;
    this.documents = new ArrayList<>();
    this.details = new ClaimDetails();
    this.payment = new ClaimPayment();

    this.status = ClaimStatus.NEW;
    this.referenceNumber = "";
  }

  private void setIsPreApproved(Boolean isPreApproved) {
    this.isPreApproved = isPreApproved;
  }

  /**
   * Private so the item and its flag are only set together through markAsPreApproval.
   */
  private void setPreApprovedItem(boolean isPreApproved, PreApprovedClaim preApprovedItem) {
    this.preApprovedItem = preApprovedItem;
    setIsPreApproved(isPreApproved);
  }

  //region [GETTERS]
  public boolean getAgreeWithDeclaration() {
    return agreeWithDeclaration;
  }

  public ClaimBundle getBundle() {
    return bundle;
  }

  public ClaimDetails getDetails() {
    return details;
  }

  public List<ClaimDocument> getDocuments() {
    return documents;
  }

  public HealthPolicy getHealthPolicy() {
    return healthPolicy;
  }

  public Boolean getIsAcc() {
    return isAcc;
  }

  public Boolean getIsPreApproved() {
    return isPreApproved;
  }

  public ClaimPayment getPayment() {
    return payment;
  }

  public PreApprovedClaim getPreApprovedItem() {
    return preApprovedItem;
  }

  public String getReferenceNumber() {
    return referenceNumber;
  }

  public ClaimStatus getStatus() {
    return status;
  }

  /**
   * Returns the total documents Successfully uploaded
   */
  public int getUploadedDocuments() {

    // Counts only UPLOAD_SUCCESSFUL documents; e.g. three documents with statuses successful,
    // failed, successful give 2.
    int uploadedDocuments = 0;

    for (ClaimDocument document : documents) {

      if (document.getClaimDocumentStatus() == DocumentUploadStatus.UPLOAD_SUCCESSFUL) {
        uploadedDocuments++;
      }
    }

    return uploadedDocuments;
  }
  //endregion

  /**
   * Claim is accepted as pre-approval (optional)
   */
  public void markAsPreApproval(Boolean isPreApproved, PreApprovedClaim preApprovedItem) {

    // Clear the patient if a pre-approved item was already set
    if (getDetails() != null && this.preApprovedItem != null) {
      // Switching from an earlier pre-approved item clears the chosen patient; the check reads the
      // old item before it is replaced, so the first selection keeps the patient.
      getDetails().setPatient(null);
    }

    // A null flag counts as false, e.g. markAsPreApproval(null, item) stores the item with
    // isPreApproved false.
    Boolean isPreApprovalClaim = isPreApproved != null && isPreApproved;
    setPreApprovedItem(isPreApprovalClaim, preApprovedItem);
  }


  public void setAgreeWithDeclaration(boolean agreeWithDeclaration) {
    this.agreeWithDeclaration = agreeWithDeclaration;
  }

  public void setBundle(ClaimBundle bundle) {
    this.bundle = bundle;
  }

  public void setDetails(ClaimDetails details) {

    // A null argument is ignored, so details is never null after construction.
    if (details != null) {
      this.details = details;
    }
  }

  public void setDocuments(List<ClaimDocument> documents) {

    // Same null guard as setDetails, keeping the list non-null for getUploadedDocuments and
    // updateDocumentStatus.
    if (documents != null) {
      this.documents = documents;
    }
  }

  public void setIsAcc(Boolean isAcc) {
    this.isAcc = isAcc;
  }

  public void setPayment(ClaimPayment payment) {

    // Ignores null so ClaimAPI and LineItemAPI can always read a payment.
    if (payment != null) {
      this.payment = payment;
    }
  }

  public void setReferenceNumber(String referenceNumber) {
    this.referenceNumber = referenceNumber;
  }

  public void setStatus(ClaimStatus status) {
    this.status = status;
  }

  /**
   * Updates the DocumentStatus (UPLOADED, etc) of the given document
   */
  public void updateDocumentStatus(ClaimDocument document, DocumentUploadStatus claimDocumentStatus) {

    // The document being compared will ONLY be the same file if it has the same filename
    for (ClaimDocument claimDoc : documents) {

      // ClaimDocument equality compares filenames, so every listed document with the same filename
      // gets the new status; nothing changes if none matches.
      if (claimDoc.equals(document)) {
        claimDoc.setClaimDocumentStatus(claimDocumentStatus);
      }
    }
  }
}
