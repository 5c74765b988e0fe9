/*
 * Holds the values a payment step works with, all kept as strings: money token, price, seller,
 * partner, private key, the three WX values and an order ID. Every setter stores its argument as
 * given, with no checks or conversion, so a field stays null until it is set.
 */
package com.fenbera.safephotopro.jdata;

public class PayInfo {

  private String MoneyToken;
  /**
   * Price is text, not a number, so any arithmetic or rounding is left to the code that reads it.
   */
  private String Price;
  private String Seller;
  private String Partner;
  private String PrivateKey;
  private String WXKey;
  private String WXPartner;
  private String WXID;
  /**
   * OrderID is set separately from the other values, so a holder can exist with every other field
   * filled and no order ID yet.
   */
  private String OrderID;

  public String getOrderID() {
    return OrderID;
  }

  public void setOrderID(String orderID) {
    OrderID = orderID;
  }

  public String getWXPartner() {
    return WXPartner;
  }

  public void setWXPartner(String WXPartner) {
    this.WXPartner = WXPartner;
  }

  public String getWXKey() {
    return WXKey;
  }

  public void setWXKey(String WXKey) {
    this.WXKey = WXKey;
  }

  public String getPrivateKey() {
    return PrivateKey;
  }

  public void setPrivateKey(String privateKey) {
    PrivateKey = privateKey;
  }

  public String getPartner() {
    return Partner;
  }

  public void setPartner(String partner) {
    Partner = partner;
  }

  public String getSeller() {
    return Seller;
  }

  public void setSeller(String seller) {
    Seller = seller;
  }

  public String getPrice() {
    return Price;
  }

  public void setPrice(String price) {
    Price = price;
  }

  public String getMoneyToken() {
    return MoneyToken;
  }

  public void setMoneyToken(String moneyToken) {
    MoneyToken = moneyToken;
  }

  public String getWXID() {
    return WXID;
  }

  public void setWXID(String WXID) {
    this.WXID = WXID;
  }

}
