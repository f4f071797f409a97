/*
 * DSL switches, one for each listener type, with a getter and setter per flag; the transform reads
 * them through the getters.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

/**
 * The listener types that user action monitoring instruments; all of them are on by default.
 */
public class UserActionSensors implements Serializable {
  /**
   * Seven independent flags, each true until its setter turns it off. No setter reads or changes
   * another flag.
   */
  private boolean click = true;
  private boolean itemClick = true;
  private boolean itemSelect = true;
  private boolean menuClick = true;
  private boolean pageChange = true;
  private boolean refresh = true;
  private boolean optionSelect = true;

  public boolean isClick() {
    return click;
  }

  public void setClick(boolean click) {
    this.click = click;
  }

  public boolean isItemClick() {
    return itemClick;
  }

  public void setItemClick(boolean itemClick) {
    this.itemClick = itemClick;
  }

  public boolean isItemSelect() {
    return itemSelect;
  }

  public void setItemSelect(boolean itemSelect) {
    this.itemSelect = itemSelect;
  }

  public boolean isMenuClick() {
    return menuClick;
  }

  public void setMenuClick(boolean menuClick) {
    this.menuClick = menuClick;
  }

  public boolean isPageChange() {
    return pageChange;
  }

  public void setPageChange(boolean pageChange) {
    this.pageChange = pageChange;
  }

  public boolean isRefresh() {
    return refresh;
  }

  public void setRefresh(boolean refresh) {
    this.refresh = refresh;
  }

  public boolean isOptionSelect() {
    return optionSelect;
  }

  public void setOptionSelect(boolean optionSelect) {
    this.optionSelect = optionSelect;
  }
}
