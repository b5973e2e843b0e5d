package com.fensavex.ncgzzf.entity;

import java.math.BigDecimal;

/**
 * 电费账单. Field names match the query response and the pay request keys.
 */
public class PowerFeeEntity {
    public String contractNo;
    public String billKey;
    public String paymentDate;
    public BigDecimal delayFine;
    public String customerName;
    /**
     * Arrears from the query; replaced by the amount the user types before paying.
     */
    public BigDecimal payAmount;
    public String limitation;

    public String getCustomerName() {
        return customerName;
    }
}
