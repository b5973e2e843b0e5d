/*
 * Plain data holder for a refund ("返款") record: sale, fee and haiBo amounts as BigDecimal, plus
 * two tip strings for display.
 */
package com.fensavex.ncgzzf.entity;

import java.math.BigDecimal;

/**
 * 返款
 */

public class BackMoneyEntity {
    public BigDecimal saleAmount;
    public BigDecimal saleLeftAmount;
    public BigDecimal phoneFeeAmount;
    public BigDecimal powerFeeAmount;
    public BigDecimal haiBoAmount;
    public BigDecimal haiBoSumAmount;
    public BigDecimal haiBoLeftAmount;
    public String haiBoTip;
    public String limitTip;
}
