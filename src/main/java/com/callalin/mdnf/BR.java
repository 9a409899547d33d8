/*
 * Integer ids for data-binding properties: _all is 0, and the other names follow in alphabetical
 * order from 1 to 35. InnerBrLookup in DataBinderMapperImpl maps these same numbers back to their
 * names, so the two tables must change together.
 */
package com.callalin.mdnf;

public class BR {
  /**
   * Each id is one above the one before it, with no gaps, so the reverse table can be filled by
   * plain consecutive puts.
   */
  public static final int _all = 0;

  public static final int banner = 1;

  public static final int checked = 2;

  public static final int commonTitleBarInfo = 3;

  public static final int consentPopupResultSet = 4;

  public static final int currentPage = 5;

  public static final int displayName = 6;

  public static final int hasTitleBar = 7;

  public static final int isEmailInfoShown = 8;

  public static final int isEmailShown = 9;

  public static final int isLandscape = 10;

  public static final int isNoData = 11;

  public static final int isSwitchEnabled = 12;

  public static final int isThreadEmpty = 13;

  public static final int isUserAgreement = 14;

  public static final int lastPage = 15;

  public static final int linkTitle = 16;

  public static final int loginHistory = 17;

  public static final int loginHistoryAlertType = 18;

  public static final int loginHistoryExposureState = 19;

  public static final int loginHistoryVisibility = 20;

  public static final int loginType = 21;

  public static final int mainBannerWidth = 22;

  public static final int npaCode = 23;

  public static final int onClickListener = 24;

  public static final int onClickShowAccountEmailInfo = 25;

  public static final int orientation = 26;

  public static final int progressVisibility = 27;

  public static final int termsItem = 28;

  public static final int textChangeListener = 29;

  public static final int thread = 30;

  public static final int threadAuthor = 31;

  public static final int title = 32;

  public static final int type = 33;

  public static final int userConsentInfo = 34;

  public static final int viewModel = 35;
}
