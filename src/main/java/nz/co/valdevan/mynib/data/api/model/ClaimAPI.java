/*
 * Holds the request body for lodging a claim, built in one pass from a Claim by the constructor.
 * Gson serializes it under the snake_case names given in the annotations. The constructor copies
 * the pre-approval, ACC flag and attachment bundle URL. It turns the claim's details and payment
 * into a single LineItemAPI, and adds a bank account only when the refund goes to the member. The
 * setters allow any field to be replaced after construction.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.data.model.Claim;
import nz.co.valdevan.mynib.enums.PayTo;

public class ClaimAPI {

  @SerializedName("attachment_bundle_url")
  private String attachmentBundleUrl;
  @SerializedName("bank_account")
  private BankAccountAPI bankAccount;
  @SerializedName("client_reference")
  private String clientReference = "AndroidClient";
  @SerializedName("declaration_version")
  private String declarationVersion;
  @SerializedName("is_acc_related")
  private boolean isAccRelated;
  @SerializedName("line_items")
  private List<LineItemAPI> lineItems;
  @SerializedName("preapproval")
  private PreApprovalAPI preapproval = null;
  @SerializedName("status")
  private String status = "Lodged";
  @SerializedName("treatment_description")
  private String treatmentDescription;

  /**
   * Requires a claim with a bundle, details (patient and service URL set) and payment; the
   * dereferences below throw NullPointerException otherwise.
   */
  public ClaimAPI (Claim claim) {

    // Notify the Claim API that this claim is pre-approved
    if (claim.getPreApprovedItem() != null) {
      // The pre-approved item supplies both the pre-approval reference and the treatment
      // description; without one, treatmentDescription stays null.
      preapproval = new PreApprovalAPI(claim.getPreApprovedItem().getSelfUrl(), claim.getPreApprovedItem().getNumber());
      treatmentDescription = claim.getPreApprovedItem().getDescription();
    }

    // getIsAcc returns a Boolean that is unboxed into the primitive field, so it must be set
    // before building the request.
    isAccRelated = claim.getIsAcc();
    attachmentBundleUrl = claim.getBundle().getSelfUrl();

    // Exactly one line item is sent per claim, combining the whole claim's details with its
    // payment choice.
    lineItems = new ArrayList<>();
    lineItems.add(new LineItemAPI(claim.getDetails(), claim.getPayment()));

    // A bank account is attached only for PAY_ME; for any other PayTo value, bankAccount stays
    // null.
    if (claim.getPayment().getPayTo() == PayTo.PAY_ME) {
      bankAccount = new BankAccountAPI(claim.getPayment().getSelectedRefundAccount());
    }

    // The declaration version is always "1" when built from a Claim; setDeclarationVersion can
    // override it afterwards.
    declarationVersion = "1";
  }

  public BankAccountAPI getBankAccount() {
    return bankAccount;
  }

  public String getClientReference() {
    return clientReference;
  }

  public String getDeclarationVersion() {
    return declarationVersion;
  }

  public List<LineItemAPI> getLineItems() {
    return lineItems;
  }

  public PreApprovalAPI getPreapproval() {
    return preapproval;
  }

  public String getStatus() {
    return status;
  }

  public boolean isAccRelated() {
    return isAccRelated;
  }

  public String getAttachmentBundleUrl() {
    return attachmentBundleUrl;
  }

  public void setAccRelated(boolean accRelated) {
    isAccRelated = accRelated;
  }

  public void setAttachmentBundleUrl(String attachmentBundleUrl) {
    this.attachmentBundleUrl = attachmentBundleUrl;
  }

  public void setBankAccount(BankAccountAPI bankAccount) {
    this.bankAccount = bankAccount;
  }

  public void setClientReference(String clientReference) {
    this.clientReference = clientReference;
  }

  public void setDeclarationVersion(String declarationVersion) {
    this.declarationVersion = declarationVersion;
  }

  public void setLineItems(List<LineItemAPI> lineItems) {
    this.lineItems = lineItems;
  }

  public void setPreapproval(PreApprovalAPI preapproval) {
    this.preapproval = preapproval;
  }

  public void setStatus(String status) {
    this.status = status;
  }

}
