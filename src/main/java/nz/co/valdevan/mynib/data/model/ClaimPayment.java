/*
 * Holds who a claim is paid to and which refund account was chosen. payTo starts as NONE. ClaimAPI
 * adds the selected account only when payTo is PAY_ME, and LineItemAPI sends PAY_ME as "Customer"
 * and anything else as "Provider".
 */
package nz.co.valdevan.mynib.data.model;

import java.io.Serializable;

import nz.co.valdevan.mynib.enums.PayTo;

public class ClaimPayment implements Serializable {

  private PayTo payTo = PayTo.NONE;
  private RefundAccount selectedRefundAccount = null;

  public PayTo getPayTo() {
    return payTo;
  }

  public RefundAccount getSelectedRefundAccount() {
    return selectedRefundAccount;
  }

  public void setPayTo(PayTo payTo) {
    this.payTo = payTo;
  }

  public void setSelectedRefundAccount(RefundAccount selectedRefundAccount) {
    this.selectedRefundAccount = selectedRefundAccount;
  }
}
