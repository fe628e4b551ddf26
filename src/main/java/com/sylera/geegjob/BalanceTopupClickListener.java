/*
 * Callback for credit option taps; onClickOnCreditOption does nothing unless overridden.
 */
package com.sylera.geegjob;

import com.sylera.geegjob.models.CreditOption;

public abstract class BalanceTopupClickListener {
    void onClickOnCreditOption(CreditOption selected) {}
}
