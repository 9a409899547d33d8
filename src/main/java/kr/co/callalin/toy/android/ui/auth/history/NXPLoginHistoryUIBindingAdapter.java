/*
 * Data-binding adapters that style the login-history layouts from bound values: alert type,
 * orientation, test-account and phone-number flags, member types and email. The generated binding
 * calls these static methods whenever the bound values change. Text comes from NXToyLocaleManager;
 * the two adapters that use its context-free getInstance show empty text if it returns null. The
 * alert-type adapters return early on a null type and otherwise pick visibility, labels and texts
 * by view id.
 */
package kr.co.callalin.toy.android.ui.auth.history;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.BindingAdapter;
import androidx.gridlayout.widget.GridLayout;

import com.callalin.core.util.NXDisplayUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.util.NXGraphicUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;

public class NXPLoginHistoryUIBindingAdapter {

    /**
     * Places tvBottomDescription and tvShowAccountEmailInfo for the orientation. In portrait the
     * email link sits below a full-width description with a 30dp gap; in landscape both share the
     * top area, with the description ending where the link starts. The cast requires the view to
     * be a ConstraintLayout child.
     */
    @BindingAdapter("layout_constraintByOrientation")
    public static void setConstraintByOrientation(View view, int orientation) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        if (view.getId() == R.id.tvBottomDescription) {
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                layoutParams.width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
                layoutParams.endToStart = R.id.tvShowAccountEmailInfo;
            }
        } else if (view.getId() == R.id.tvShowAccountEmailInfo) {
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                // Clears the top-to-top link set in landscape, so only the link below the
                // description holds the top.
                layoutParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.topToBottom = R.id.tvBottomDescription;
                layoutParams.topMargin = (int) NXGraphicUtil.dipToPix(view.getContext(), 30);
            } else {
                // Landscape clears the portrait start and below-description links, leaving the
                // link held by the parent's top, end and bottom edges.
                layoutParams.startToStart = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.topMargin = 0;
            }
        }
        // Reassigning the params makes the view lay out again with the changed constraints; views
        // with other ids get their params back unchanged.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Fills the grid with one centred 20dp icon per member type, each with 2dp margins. Null or
     * empty lists return early and leave any existing icons in place.
     */
    @BindingAdapter(value = {"srcMemType", "orientation", "isTestAccount"})
    public static void srcMemType(GridLayout view, List<Integer> memberTypeList, int orientation, boolean isTestAccount) {
        if ((memberTypeList == null || memberTypeList.isEmpty())) {
            return;
        }

        int columnCount = view.getColumnCount();
        // Example: a portrait test account gives 2 columns by 3 rows, six cells. Landscape or a
        // non-test account gives 4 by 2, so 5 types put four icons in the first row and one in the
        // second.
        int newColumnCount = orientation == Configuration.ORIENTATION_PORTRAIT && isTestAccount ? 2 : 4;
        int newRowCount = orientation == Configuration.ORIENTATION_PORTRAIT && isTestAccount ? 3 : 2;
        // Icons are rebuilt only when the column count or the member types change. With both equal
        // the existing children stay as they are.
        if (columnCount == newColumnCount && memberTypeList.equals(view.getTag())) {
            return;
        }

        // A rebuild starts from an empty grid, so icons are never appended twice.
        view.removeAllViews();
        // A copy of the list is kept as the tag for the next comparison, so later changes to the
        // caller's list do not alter it.
        view.setTag(new ArrayList<>(memberTypeList));
        view.setColumnCount(newColumnCount);
        view.setRowCount(newRowCount);

        // The application context is used only for dp conversion; the image views take the view's
        // own context.
        Context context = view.getContext().getApplicationContext();
        for (Integer memberType: memberTypeList) {
            ImageView imageView = new ImageView(view.getContext());

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = (int) NXDisplayUtil.dpToPx(context, 20);
            params.height = (int) NXDisplayUtil.dpToPx(context, 20);
            params.topMargin = (int) NXDisplayUtil.dpToPx(context, 2);
            params.bottomMargin = (int) NXDisplayUtil.dpToPx(context, 2);
            params.leftMargin = (int) NXDisplayUtil.dpToPx(context, 2);
            params.rightMargin = (int) NXDisplayUtil.dpToPx(context, 2);
            params.setGravity(android.view.Gravity.CENTER);
            imageView.setLayoutParams(params);

            // A type with no icon, meaning a resource id of zero or less, still adds an empty
            // cell, so the positions stay in order.
            int iconResource = NPLoginUIUtil.loginIconType(memberType);
            if (iconResource > 0) {
                imageView.setImageResource(iconResource);
            } else {
                imageView.setImageDrawable(null); // 비어있는 icon 처리
            }
            view.addView(imageView);
        }
    }

    /**
     * Chooses the header or footer text, and a test account takes precedence over the phone-number
     * flag. For example, a test-account footer joins footer text 3 and footer text 2 on two lines,
     * while a phone-number header uses header text 2.
     */
    @BindingAdapter(value = {"isPhoneNumberShown", "isTestAccount", "isHeader"}, requireAll = true)
    public static void setLoginHistoryListViewDescriptionText(TextView view, boolean isPhoneNumberShown, boolean isTestAccount, boolean isHeader) {
        NXToyLocaleManager nxToyLocaleManager = NXToyLocaleManager.getInstance();
        // The context-free lookup can return null; in that case the text is cleared instead.
        if (nxToyLocaleManager == null) {
            view.setText("");
            return;
        }

        if (isHeader) {
            if (isTestAccount) {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_header_description_3));
            } else if (isPhoneNumberShown) {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_header_description_2));
            } else {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_header_description_1));
            }
        } else {
            if (isTestAccount) {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_footer_description_3) + "\n" +
                        nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_footer_description_2));
            } else if (isPhoneNumberShown) {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_footer_description_2));
            } else {
                view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_footer_description_1));
            }
        }
    }

    /**
     * Shows the email, or the no-email message when the email is null or empty.
     */
    @BindingAdapter("text_loginHistoryEmailAddress")
    public static void setEmailText(TextView view, String email) {
        NXToyLocaleManager nxToyLocaleManager = NXToyLocaleManager.getInstance();
        if (nxToyLocaleManager == null) {
            view.setText("");
            return;
        }

        if (NXStringUtil.isNullOrEmpty(email)) {
            view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_no_email_info));
        } else {
            view.setText(email);
        }
    }

    /**
     * Sets visibility first, then labels, by button id. AGREE, TURNON, TURNOFF and DELETE show
     * every button but btBack, and QUESTION shows only btConfirm. LIST with enableConfirmButton
     * true hides btConfirm and shows the rest; with false it shows only btCancel. For the non-LIST
     * types, buttons not named keep whatever visibility they had.
     */
    @BindingAdapter(value = {"button_attribute", "enableConfirmButton"})
    public static void setButtonAttribute(Button button, NXPLoginHistoryAlertType alertType, boolean enableConfirmButton) {
        if (alertType == null) {
            return;
        }

        switch (alertType) {
            case AGREE:
            case TURNON:
            case TURNOFF:
            case DELETE:
                if (button.getId() != R.id.btBack) {
                    button.setVisibility(View.VISIBLE);
                }

                break;
            case QUESTION:
                if (button.getId() == R.id.btConfirm) {
                    button.setVisibility(View.VISIBLE);
                }

                break;
            case LIST:
                if (enableConfirmButton) {
                    // hide confirm button
                    if (button.getId() != R.id.btConfirm) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                } else {
                    if (button.getId() != R.id.btCancel) {
                        button.setVisibility(View.GONE);
                    } else {
                        button.setVisibility(View.VISIBLE);
                    }
                }

                break;
        }

        NXToyLocaleManager nxToyLocaleManager = NXToyLocaleManager.getInstance(button.getContext());
        switch (alertType) {
            case AGREE:
            case TURNON:
            case TURNOFF:
            case DELETE:
            case QUESTION:
                if (button.getId() == R.id.btConfirm) {
                    button.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.confirm));
                }

                if (button.getId() == R.id.btCancel) {
                    button.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_cancel));
                }

                break;
            // In LIST the cancel button gets the close label; btConfirm keeps its text.
            case LIST:
                if (button.getId() == R.id.btCancel) {
                    button.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.nplogin_searchidpw_close_btn));
                }

                break;
        }
    }

    /**
     * Sets the title (guide) and message (tvDesc) text by alert type; other view ids and the LIST
     * type are left unchanged.
     */
    @BindingAdapter("text_attribute")
    public static void setTextViewAttribute(TextView view, NXPLoginHistoryAlertType alertType) {
        if (alertType == null) {
            return;
        }

        NXToyLocaleManager nxToyLocaleManager = NXToyLocaleManager.getInstance(view.getContext());

        switch (alertType) {
            case AGREE:
                if (view.getId() == R.id.guide) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_request_page_title));
                } else if (view.getId() == R.id.tvDesc) {
                    // AGREE joins two description strings on separate lines and resets the style
                    // to normal on the existing typeface.
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_request_page_desc_1) + "\n" +
                            nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_request_page_desc_2));
                    view.setTypeface(view.getTypeface(), Typeface.NORMAL);
                }

                break;
            case TURNON:
                if (view.getId() == R.id.guide) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_on_popup_title));
                } else if (view.getId() == R.id.tvDesc) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_on_popup_message));
                }

                break;
            case TURNOFF:
                if (view.getId() == R.id.guide) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_off_popup_title));
                } else if (view.getId() == R.id.tvDesc) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_off_popup_message));
                }

                break;
            case DELETE:
                if (view.getId() == R.id.guide) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_delete_popup_title));
                } else if (view.getId() == R.id.tvDesc) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_delete_popup_message));
                }

                break;
            case QUESTION:
                if (view.getId() == R.id.guide) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_hint_title));
                } else if (view.getId() == R.id.tvDesc) {
                    view.setText(nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_exposure_hint_message));
                }

                break;
        }
    }
}
