/*
 * Models one row of a calculation history, which is either a remark or a normal calculation, told
 * apart by IsRemark being 1 or 0.
 */
package com.fenbera.safephotopro.jdata;

import android.content.Context;

import com.fenbera.safephotopro.jutil.AppUtils;

public class RecordInfo {

  private int IsRemark;
  private String Remark;
  private String CalcProcess;
  private String CalcResult;
  private String CalcResultSuffix;

  public RecordInfo() {

  }

  //备注
  public RecordInfo(String remark) {
    // Remark rows set the three calculation fields to empty strings, not null, so they read as
    // empty.
    this.IsRemark = 1;
    this.Remark = remark;
    this.CalcResult = "";
    this.CalcProcess = "";
    this.CalcResultSuffix = "";
  }

  //普通记录
  public RecordInfo(Context context, String calcProcess, String calcResult) {
    // Normal rows get an empty Remark for the same reason, so every field of either kind is
    // non-null after construction.
    this.IsRemark = 0;
    this.Remark = "";
    this.CalcProcess = calcProcess;
    // The same raw calcResult feeds both AppUtils calls, which fill the shown result and its
    // suffix; the raw value itself is not kept, so it cannot be recovered from this object.
    this.CalcResult = AppUtils.formatNumber(context, calcResult);
    this.CalcResultSuffix = AppUtils.getUnitSuffix(context, calcResult);
  }

  public int getIsRemark() {
    return IsRemark;
  }

  public void setIsRemark(int isRemark) {
    IsRemark = isRemark;
  }

  public String getRemark() {
    return Remark;
  }

  public void setRemark(String remark) {
    Remark = remark;
  }

  public String getCalcProcess() {
    return CalcProcess;
  }

  public void setCalcProcess(String calcProcess) {
    CalcProcess = calcProcess;
  }

  public String getCalcResult() {
    return CalcResult;
  }

  public void setCalcResult(String calcResult) {
    CalcResult = calcResult;
  }

  public String getCalcResultSuffix() {
    return CalcResultSuffix;
  }

  public void setCalcResultSuffix(String calcResultSuffix) {
    CalcResultSuffix = calcResultSuffix;
  }
}
