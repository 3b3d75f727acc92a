/*
 * Keeps refund accounts on the device through TokenStore, behind one shared instance. Callers get
 * a copy of the stored list, and new accounts go straight to storage.
 */
package nz.co.valdevan.mynib.data.repo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.valdevan.mynib.data.model.RefundAccount;
import nz.co.valdevan.mynib.util.TokenStore;

/**
 * The member's refund accounts, kept on the device
 */
public class BankAccountRepo {

    private static BankAccountRepo instance;

    private Context context;

    public static BankAccountRepo getInstance(Context context) {
        if (instance == null)
            instance = new BankAccountRepo();

        // The application context replaces the stored one on every call, so holding the instance
        // never keeps an activity alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * @return a modifiable copy of the stored accounts
     */
    public List<RefundAccount> getAccounts() {
        // Because a new list is returned, changes to it do not reach storage; addAccount must be
        // used instead.
        return new ArrayList<>(TokenStore.getRefundAccounts(context));
    }

    public void addAccount(RefundAccount account) {
        TokenStore.addRefundAccount(context, account);
    }
}
