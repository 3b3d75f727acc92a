/*
 * Chooses the first login screen: a known main person, or a stored token with a stored PIN hash,
 * leads to PIN validation; no token leads to web login; and a token without a PIN hash leads to
 * PIN setup.
 */
package nz.co.valdevan.mynib.validation;

import android.content.Context;

import nz.co.valdevan.mynib.data.model.Person;
import nz.co.valdevan.mynib.enums.LogInTarget;
import nz.co.valdevan.mynib.util.TokenStore;

public class LoginStepResolver {
    public static LogInTarget determineLoginStep(Context context, Person mainPerson){
        LogInTarget loginTarget;

        if (mainPerson != null){
            loginTarget = LogInTarget.VALIDATE_PIN;
        } else if (TokenStore.getToken(context) == null){
            loginTarget = LogInTarget.WEB_LOG_IN;
        } else if (TokenStore.getPinHash(context) == null){
            loginTarget = LogInTarget.DEFINE_PIN;
        } else loginTarget = LogInTarget.VALIDATE_PIN;

        return loginTarget;
    }
}
