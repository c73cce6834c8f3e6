/*
 * Plain holder pairing an order id with the time of its refund.
 */
package com.belnorex.model;

public class RefundedOrder {
    public String orderId;
    public String refundedTime;
}
