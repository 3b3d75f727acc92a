/*
 * Builds the one line item that ClaimAPI sends with a claim, from the claim's details and payment
 * choice. The constructor copies the patient URL, date, amount and service URL. It maps the payee
 * enum to the API's wording and fills the provider, treatment and invoice number with a "Not
 * provided" placeholder. There are no setters, so the values are fixed once built.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

import nz.co.valdevan.mynib.data.model.ClaimDetails;
import nz.co.valdevan.mynib.data.model.ClaimPayment;
import nz.co.valdevan.mynib.enums.PayTo;
import nz.co.valdevan.mynib.util.AppUtils;
import nz.co.valdevan.mynib.util.DateParser;

public class LineItemAPI {

  @SerializedName("customer_url") private String customerUrl;
  @SerializedName("invoice_receipt_number") private String invoiceReceiptNumber;
  @SerializedName("pay_to") private String payTo;
  @SerializedName("provider") private ProviderAPI provider;
  @SerializedName("service_url") private String serviceUrl;
  @SerializedName("treatment") private String treatment;
  @SerializedName("treatment_cost") private String treatmentCost;
  @SerializedName("treatment_date") private String treatmentDate;

  /**
   * Placeholder text used for the provider name, treatment and invoice number, which the app does
   * not collect.
   */
  private final String NOT_PROVIDED = "Not provided";

  /**
   * Requires a patient and a service URL on details; either being null throws
   * NullPointerException.
   */
  public LineItemAPI(ClaimDetails details, ClaimPayment payment) {

    this.customerUrl = details.getPatient().getCustomerUrl();
    this.provider = new ProviderAPI(NOT_PROVIDED);
    // Only PAY_ME maps to "Customer"; every other value, including PayTo.NONE, is sent as
    // "Provider".
    this.payTo = payment.getPayTo() == PayTo.PAY_ME ? "Customer" : "Provider";
    this.treatmentDate = DateParser.formatDate(details.getTreatmentDate(), null);
    // The BigDecimal amount is turned into the API's string form by AppUtils rather than by
    // toString.
    this.treatmentCost = AppUtils.formatApiAmount(details.getAmount());
    this.serviceUrl = details.getServiceUrl().getSelfUrl();
    this.treatment = NOT_PROVIDED;
    this.invoiceReceiptNumber = NOT_PROVIDED;
  }
}
