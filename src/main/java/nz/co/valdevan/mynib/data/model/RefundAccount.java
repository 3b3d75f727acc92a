/*
 * Describes a bank account for refunds, with default and selected flags. No field carries
 * @SerializedName.
 */
package nz.co.valdevan.mynib.data.model;

import java.io.Serializable;
import java.util.UUID;

public class RefundAccount implements Serializable {
    /**
     * A fresh random UUID for each constructed instance is the account's only identity, so two
     * accounts with the same name and number are still unequal. Java deserialization restores the
     * stored id rather than drawing a new one, so a serialized copy still equals its source.
     */
    private UUID id = UUID.randomUUID();

    private String accountName;

    private String accountNumber;

    private boolean isDefault;

    private boolean isSelected;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RefundAccount)) return false;

        RefundAccount that = (RefundAccount) o;

        // Name, number and both flags are ignored here and in hashCode, so changing them never
        // moves an account within a hash set.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
