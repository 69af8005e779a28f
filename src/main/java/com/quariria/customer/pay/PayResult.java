package com.quariria.customer.pay;

import java.util.Map;

/**
 * The map that Alipay's PayTask.payV2 returns. resultStatus "9000" means paid; the other codes
 * (4000 failed, 5000 repeated request, 6001 cancelled, ...) mean unpaid.
 */
public class PayResult {

    private final String resultStatus;
    private final String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult == null ? null : rawResult.get("resultStatus");
        result = rawResult == null ? null : rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
