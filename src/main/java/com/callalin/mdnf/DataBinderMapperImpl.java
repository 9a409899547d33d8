/*
 * Supplies the data-binding runtime with bindings, layout ids and property names, and lists two
 * further mappers in collectDependencies for lookups it leaves to them. Both layout tables are
 * empty, so both getDataBinder overloads return null and getLayoutId returns 0 for every tag. Only
 * the table from property id to name holds data.
 */
package com.callalin.mdnf;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Created with no entries and never filled; SparseIntArray.get yields 0 for a missing key, and
   * the checks below treat 0 as no match.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Only a positive local id reaches the tag check; with the empty table this branch is not
    // entered.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // A null or empty array returns null before views[0] is read, which would otherwise throw.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // An unknown tag gives a null Integer from the map, which becomes 0 to match the not-found
    // value of the other lookups.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int id) {
    // Returns null for an id outside 0 to 35, because SparseArray.get yields null for a missing
    // key.
    String tmpVal = InnerBrLookup.sKeys.get(id);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // A new list holding new mapper instances is built on every call; capacity 2 matches the two
    // entries added.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.unity3d.player.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * Capacity 36 holds ids 0 through 35, the same values as the constants in BR.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(36);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "banner");
      sKeys.put(2, "checked");
      sKeys.put(3, "commonTitleBarInfo");
      sKeys.put(4, "consentPopupResultSet");
      sKeys.put(5, "currentPage");
      sKeys.put(6, "displayName");
      sKeys.put(7, "hasTitleBar");
      sKeys.put(8, "isEmailInfoShown");
      sKeys.put(9, "isEmailShown");
      sKeys.put(10, "isLandscape");
      sKeys.put(11, "isNoData");
      sKeys.put(12, "isSwitchEnabled");
      sKeys.put(13, "isThreadEmpty");
      sKeys.put(14, "isUserAgreement");
      sKeys.put(15, "lastPage");
      sKeys.put(16, "linkTitle");
      sKeys.put(17, "loginHistory");
      sKeys.put(18, "loginHistoryAlertType");
      sKeys.put(19, "loginHistoryExposureState");
      sKeys.put(20, "loginHistoryVisibility");
      sKeys.put(21, "loginType");
      sKeys.put(22, "mainBannerWidth");
      sKeys.put(23, "npaCode");
      sKeys.put(24, "onClickListener");
      sKeys.put(25, "onClickShowAccountEmailInfo");
      sKeys.put(26, "orientation");
      sKeys.put(27, "progressVisibility");
      sKeys.put(28, "termsItem");
      sKeys.put(29, "textChangeListener");
      sKeys.put(30, "thread");
      sKeys.put(31, "threadAuthor");
      sKeys.put(32, "title");
      sKeys.put(33, "type");
      sKeys.put(34, "userConsentInfo");
      sKeys.put(35, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
  }
}
