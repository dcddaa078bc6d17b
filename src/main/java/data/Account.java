/*
 * Parses the account JSON's "security" object into an Account that holds an immutable Security
 * value. fromJson is the only way to build one from outside, since the Account constructor is
 * private and the Security constructor is package-private.
 */
package data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account as the "account_details" request returns it.
 */
public class Account {
    private final Security security;

    private Account(Security security) {
        this.security = security;
    }

    public static Account fromJson(JSONObject json) throws JSONException {
        // A missing "security" object throws JSONException rather than giving defaults, and so
        // does a missing or wrongly typed otp, login_notify or order_verify.
        JSONObject security = json.getJSONObject("security");
        return new Account(new Security(security.getString("otp"),
                security.getBoolean("login_notify"), security.getBoolean("order_verify")));
    }

    public Security getSecurity() {
        return security;
    }

    public static class Security {
        private final String otp;
        private final boolean loginNotify;
        private final boolean orderVerify;

        Security(String otp, boolean loginNotify, boolean orderVerify) {
            this.otp = otp;
            this.loginNotify = loginNotify;
            this.orderVerify = orderVerify;
        }

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public boolean isOrderVerify() {
            return orderVerify;
        }
    }
}
