/*
 * The JSON request form of a RefundAccount, sent under account_name and account_number. It copies
 * the values when constructed, so later changes to the account are not seen.
 */
package nz.co.valdevan.mynib.data.api.model;

import com.google.gson.annotations.SerializedName;

import nz.co.valdevan.mynib.data.model.RefundAccount;

public class BankAccountAPI {

    @SerializedName("account_name")
    private String accountName;
    @SerializedName("account_number")
    private String accountNumber;

    public BankAccountAPI(RefundAccount account) {
        this.accountName = account.getAccountName();
        this.accountNumber = account.getAccountNumber();
    }
}
