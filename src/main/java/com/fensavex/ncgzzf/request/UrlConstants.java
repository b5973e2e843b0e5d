/*
 * Collects the request addresses, each built by appending a path to HOST, so changing HOST moves
 * every endpoint at once. Account actions sit under /api/app/agent, and fee queries and payments
 * sit under /api/app/finance. Shared data such as the banner and version sits under
 * /api/app/Common or /api/app/common. The h5 entries are pages shown in a web view rather than
 * JSON endpoints.
 */
package com.fensavex.ncgzzf.request;

public class UrlConstants {

    public static final String HOST = "https://api.example";
    /**登录 */
    public static final String LOGIN             = HOST + "/api/app/agent/login";
    /**退出账号 */
    public static final String LOGOUT             = HOST + "/api/app/agent/logout";
    /**获取用户信息*/
    public static final String GET_USER_INFO    = HOST + "/api/app/agent/GetPersonalInfo";

    /**用户信息验证 */
    public static final String CHECK_USER_INFO   = HOST + "/api/app/agent/CheckUserInfo";
    /**查询 电费*/
    public static final String QUERY_POWER_FEE  = HOST + "/api/app/finance/QueryPowerFee";
    /**支付 电费*/
    public static final String PAY_POWER_FEE = HOST + "/api/app/finance/PayPowerFee";

    /**获取 充值列表*/
    public static final String GET_PHONE_FEE_LIST = HOST + "/api/app/finance/GetPayList";
    /**支付 话费*/
    public static final String PAY_PHONE_FEE    = HOST + "/api/app/finance/PayPhoneFee";

    /**设置支付密码*/
    public static final String SET_PAY_PASSWORD = HOST + "/api/app/agent/setpaymentpassword";
    /**修改支付密码*/
    public static final String CHANGE_PAY_PASSWORD = HOST + "/api/app/agent/UpdatePaymentPassword";
    /**获取验证码*/
    public static final String SEND_VERCODE = HOST + "/api/app/agent/sendverycode";

    /**获取首页Banner*/
    public static final String GET_BANNER = HOST + "/api/app/Common/GetBanner";

    /**获取额度信息*/
    public static final String GET_LIMITATION = HOST + "/api/app/agent/getlimitation";

    /**获取缴费信息*/
    public static final String BACK_CALL_MONEY = HOST +"/api/app/finance/GetMustPay";
    /**
     * Sits beside BACK_CALL_MONEY under /api/app/finance; that one fetches the payment
     * information, and this one posts to PaymentCollection.
     */
    public static final String PAY_BACK_MONEY = HOST +"/api/app/finance/PaymentCollection";

    /**获取版本信息*/
    public static final String GET_VERSION = HOST +"/api/app/common/GetVersionInfo";

    /**获取手机号码相关信息*/
    public static final String QUERY_PHONE_LOCATION = HOST + "/api/app/finance/GetMobileInfo";

    /**充值页面地址*/
    public static final String PAY_LIST = HOST + "/h5/HaiboJSList.html";
    /**
     * Companion page to PAY_LIST, under the same h5 folder.
     */
    public static final String PAY_LIST_SALE = HOST + "/h5/SaleJSList.html";

    /**
     * JumpUtils.history opens this page in BaseWebActivity under the transaction-record title.
     */
    public static final String PAY_RECORDS = HOST + "/h5/billList.html";

}
