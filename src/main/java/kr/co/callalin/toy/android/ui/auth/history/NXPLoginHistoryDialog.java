/*
 * Shows the login-history dialog. It starts as a confirmation popup for one alert type, and for
 * AGREE it can turn into the history list after a successful fetch. newInstance stores the theme
 * and the alert type in the arguments, and createView binds the alert type, orientation and
 * email-info flag into NXPLoginHistoryView, whose footer clicks all pass through
 * onSwallowClickListener. Confirm posts the request that matches the alert type through
 * NXToyRequestPostman, and the result callbacks swap the content, show toasts, report to the
 * listener and dismiss. Cancel and back paths report a LOGIN_HISTORY_CANCEL result, and
 * sendNXLogLoginHistory logs presses only while the type is AGREE or LIST.
 */
package kr.co.callalin.toy.android.ui.auth.history;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableInt;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.stat.NXPNXLog;
import com.callalin.platform.ui.base.NUIClickListener;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.request.NXPDeleteLoginHistoryRequest;
import kr.co.callalin.npaccount.auth.request.NXPGetLoginHistoryRequest;
import kr.co.callalin.npaccount.auth.request.NXPUpdateExposureLoginHistoryRequest;
import kr.co.callalin.npaccount.auth.result.NXPToyLoginHistoryResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.view.NXPLoginHistoryAlertView;
import kr.co.callalin.toy.android.ui.auth.view.NXPLoginHistoryListView;
import kr.co.callalin.toy.android.ui.auth.view.NXPLoginHistoryView;
import kr.co.callalin.toy.listener.NPListener;

public class NXPLoginHistoryDialog extends NPDialogBase {
    private static final String KEY_NXLOG_TOY_LOGIN_HISTORY_LOG_TYPE = "TOY_LoginHistory";

    private static final String LOGIN_HISTORY_ALERT_TYPE = "NXPLoginHistoryAlertType";
    /**
     * Error code of the result handed to the listener when the user cancels or backs out;
     * invokeCancelResult builds it.
     */
    private static final int LOGIN_HISTORY_CANCEL = 8210;

    /**
     * Keys of the log map built in sendNXLogLoginHistory: uiid carries a LoginHistoryUIButton
     * value and uitype a LoginHistoryUIType value.
     */
    private static final String uiId = "uiid";
    private static final String uiType = "uitype";

    /**
     * Screen on which a logged press happened; its value string is written as the uitype field of
     * the log entry.
     */
    enum LoginHistoryUIType {
        AUTH_SELECTOR("0"),
        AGREE("1"),

        LIST("2"),                    // login history popup
        LIST_ACCOUNT_INFO("3");       // login history -> account popup

        private final String value;

        LoginHistoryUIType(String value) {
            this.value = value;
        }
    }

    /**
     * Button reported in a log entry; its value string becomes the uiid field. CLOSE and
     * ACCOUNT_INFO_CLOSE are never passed in by callers here; sendNXLogLoginHistory maps them from
     * CANCEL or BACK.
     */
    enum LoginHistoryUIButton {
        START("0"),
        CANCEL("1"),
        CONFIRM("2"),

        CLOSE("3"),
        ACCOUNT_INFO("4"),
        ACCOUNT_INFO_CLOSE("5"),
        BACK("6");

        private final String value;

        LoginHistoryUIButton(String value) {
            this.value = value;
        }
    }

    /**
     * Current alert type. It starts from the arguments and is switched to LIST in the AGREE
     * confirm callback, which changes how back presses, confirm clicks and logging behave.
     */
    private NXPLoginHistoryAlertType loginHistoryAlertType;
    private NXPLoginHistoryView loginHistoryView;
    /**
     * Holds the current Configuration orientation. It is shared with the binding and the list
     * view, so their layouts react when onConfigurationChanged sets it.
     */
    private final ObservableInt orientation = new ObservableInt();
    private NPListener listener;

    /**
     * True while the account email info is shown inside the list. onSwallowClickShowEmailListener
     * sets it and back clears it; popChildView and logging read it to choose between closing the
     * info and closing the dialog.
     */
    private final ObservableBoolean isEmailInfoShown = new ObservableBoolean(false);

    /**
     * Stores the alert type as its int value in the arguments, where onCreate and createView read
     * it back.
     */
    public static NXPLoginHistoryDialog newInstance(@NonNull final Activity activity, @NonNull final NXPLoginHistoryAlertType alertType) {
        final Bundle bundle = new Bundle();
        final NXPLoginHistoryDialog fragment = new NXPLoginHistoryDialog();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putInt(LOGIN_HISTORY_ALERT_TYPE, alertType.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        loginHistoryAlertType = NXPLoginHistoryAlertType.convertIntAlertTypeToEnumAlertType(bundle.getInt(LOGIN_HISTORY_ALERT_TYPE));

        // The START press is logged when an AGREE dialog is created; sendNXLogLoginHistory would
        // drop it for any type other than AGREE or LIST anyway.
        if (loginHistoryAlertType == NXPLoginHistoryAlertType.AGREE) {
            sendNXLogLoginHistory(LoginHistoryUIButton.START);
        }

    }

    @NonNull
    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        Bundle bundle = getArguments();

        // Re-read from the arguments, so a recreated view starts again from the type given to
        // newInstance even if the confirm callback had moved it to LIST.
        loginHistoryAlertType = NXPLoginHistoryAlertType.convertIntAlertTypeToEnumAlertType(bundle.getInt(LOGIN_HISTORY_ALERT_TYPE));

        orientation.set(getResources().getConfiguration().orientation);

        loginHistoryView = new NXPLoginHistoryView(inflater.getContext());
        // Only AGREE and LIST keep the title text view; every other type hides it.
        if (loginHistoryAlertType != NXPLoginHistoryAlertType.AGREE &&
            loginHistoryAlertType != NXPLoginHistoryAlertType.LIST) {
            loginHistoryView.getBinding().tvTitle.setVisibility(View.GONE);
        }

        loginHistoryView.getBinding().setLoginHistoryAlertType(loginHistoryAlertType);
        loginHistoryView.getBinding().setOrientation(orientation);
        loginHistoryView.getBinding().setIsEmailInfoShown(isEmailInfoShown);

        loginHistoryView.getBinding().setOnClickListener(onSwallowClickListener);

        // The first content is the alert view for the current type; the AGREE confirm callback
        // later replaces it with the list.
        loginHistoryView.replaceContentView(new NXPLoginHistoryAlertView(inflater.getContext(), loginHistoryAlertType));

        return loginHistoryView;
    }

    public void setListener(NPListener listener) {
        this.listener = listener;
    }

    /**
     * Routes the three footer buttons. Back and cancel are logged before their handlers run, so
     * the log sees the email-info flag and alert type as they were at the press; confirm is logged
     * later, and only after a successful fetch.
     */
    private final NUIClickListener onSwallowClickListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(@NonNull View v) {
            if (v.getId() == R.id.btBack) {
                sendNXLogLoginHistory(LoginHistoryUIButton.BACK);
                onSwallowClickBackListener.onClick(v);
            } else if (v.getId() == R.id.btCancel) {
                sendNXLogLoginHistory(LoginHistoryUIButton.CANCEL);
                onSwallowClickCancelListener.onClick(v);
            } else if (v.getId() == R.id.btConfirm) {
                onSwallowClickConfirmListener.onClick(v);
            }
        }
    };
    private final NUIClickListener onSwallowClickBackListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(@NonNull View v) {
            // Back only closes the email info; the dialog and the list stay open.
            isEmailInfoShown.set(false);
        }
    };

    private final NUIClickListener onSwallowClickCancelListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(@NonNull View v) {
            // The listener gets the cancel result before the dialog is dismissed.
            invokeCancelResult();
            dismiss();
        }
    };

    private final NUIClickListener onSwallowClickConfirmListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(@NonNull View v) {
            NXToyLocaleManager nxToyLocaleManager = NXToyLocaleManager.getInstance(applicationContext);
            // Chooses the action by the current alert type; a type without a case just closes the
            // dialog.
            switch (loginHistoryAlertType) {
                case AGREE:
                    loginHistoryView.setProgressVisibility(View.VISIBLE);

                    NXPGetLoginHistoryRequest request = new NXPGetLoginHistoryRequest();
                    NXToyRequestPostman.getInstance().postRequest(request, result -> {
                        loginHistoryView.setProgressVisibility(View.GONE);

                        // For the LOGIN_HISTORY_EXCEED_NPSN error a toast is shown and the agree
                        // screen stays as it is, so the user can still cancel.
                        if (result.errorCode == NXToyErrorCode.LOGIN_HISTORY_EXCEED_NPSN.getCode()) {
                            NXToastUtil.show(
                                    getActivity(),
                                    nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_request_exceed_npsns),
                                    Toast.LENGTH_LONG
                            );
                            return;
                        }

                        // No data is handled like success, so the list is shown even when it has
                        // no entries.
                        if (result.errorCode == NXToyErrorCode.LOGIN_HISTORY_NO_DATA.getCode() ||
                                result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                            // Logged before the type changes to LIST, so the entry carries uitype
                            // AGREE: uiid 2, uitype 1.
                            sendNXLogLoginHistory(LoginHistoryUIButton.CONFIRM);

                            // The cast relies on the get-history request producing an
                            // NXPToyLoginHistoryResult for these two codes.
                            NXPToyLoginHistoryResult loginHistoryResult = (NXPToyLoginHistoryResult) result;

                            loginHistoryAlertType = NXPLoginHistoryAlertType.LIST;
                            NXPLoginHistoryListView listView = new NXPLoginHistoryListView(getActivity(), orientation, isEmailInfoShown, onSwallowClickShowEmailListener);

                            listView.setLoginHistories(loginHistoryResult.result.histories);

                            loginHistoryView.getBinding().setLoginHistoryAlertType(loginHistoryAlertType);
                            loginHistoryView.replaceContentView(listView);

                            // Logs ACCOUNT_INFO whenever the flag turns true, that is, whenever
                            // the email info is opened from the list.
                            isEmailInfoShown.addOnPropertyChangedCallback(
                                    new Observable.OnPropertyChangedCallback() {
                                        @Override
                                        public void onPropertyChanged(Observable sender, int propertyId) {
                                            if (isEmailInfoShown.get()) {
                                                sendNXLogLoginHistory(LoginHistoryUIButton.ACCOUNT_INFO);
                                            }
                                        }
                                    }
                            );

                            return;
                        }

                        // Any other error code shows a generic failure toast and leaves the agree
                        // screen in place.
                        NXToastUtil.show(
                                getActivity(),
                                nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_request_failed),
                                Toast.LENGTH_LONG
                        );
                    });

                    break;
                case TURNON:
                    // Turning exposure on and off share one request, sent with 1 or 0.
                    updateExposureLoginHistory(true);
                    break;
                case TURNOFF:
                    updateExposureLoginHistory(false);
                    break;
                case DELETE:
                    loginHistoryView.setProgressVisibility(View.VISIBLE);

                    NXPDeleteLoginHistoryRequest deleteRequest = new NXPDeleteLoginHistoryRequest();
                    NXToyRequestPostman.getInstance().postRequest(deleteRequest, result -> {
                        loginHistoryView.setProgressVisibility(View.GONE);

                        String message;
                        // Success and failure differ only in the toast text; in both cases the
                        // listener gets the raw result and the dialog closes.
                        if(result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                            message = nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_delete_success);
                        } else {
                            message = nxToyLocaleManager.getString(com.callalin.platform.ui.R.string.npres_login_history_delete_failed);
                        }

                        NXToastUtil.show(applicationContext, message);

                        if (listener != null) {
                            listener.onResult(result);
                        }
                        dismiss();
                    });
                    break;
                default:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Given to the list view; opening the email info sets the flag that the binding, back handling
     * and logging read.
     */
    private final NUIClickListener onSwallowClickShowEmailListener = new NUIClickListener() {
        @Override
        protected void onSwallowClick(@NonNull View v) {
            isEmailInfoShown.set(true);
        }
    };

    /**
     * Sends the exposure setting as 1 for true and 0 for false. A non-success code shows a
     * network-check toast, but the listener is called and the dialog dismissed on every outcome.
     */
    private void updateExposureLoginHistory(boolean enableExposure) {
        loginHistoryView.setProgressVisibility(View.VISIBLE);
        NXPUpdateExposureLoginHistoryRequest request = new NXPUpdateExposureLoginHistoryRequest(enableExposure ? 1 : 0);
        NXToyRequestPostman.getInstance().postRequest(request, result -> {
            loginHistoryView.setProgressVisibility(View.GONE);

            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                NXToastUtil.show(
                        applicationContext,
                        NXToyLocaleManager.getInstance(applicationContext).getString(com.callalin.platform.ui.R.string.npres_check_network),
                        Toast.LENGTH_LONG
                );
            }

            if (listener != null) {
                listener.onResult(result);
            }
            dismiss();
        });
    }

    /**
     * Hardware back. On AGREE it acts like cancel, and on LIST it steps back one level through
     * popChildView. Other types report cancel before the base class handles back.
     */
    @Override
    public void onBackPressed() {
        switch (loginHistoryAlertType) {
            case AGREE:
                invokeCancelResult();
                sendNXLogLoginHistory(LoginHistoryUIButton.CANCEL);
                dismiss();
                break;
            case LIST:
                sendNXLogLoginHistory(LoginHistoryUIButton.BACK);
                popChildView();
                break;
            default:
                invokeCancelResult();
                super.onBackPressed();
                break;
        }
    }

    /**
     * Back from the list: if the email info is open, the first press closes it; otherwise the
     * dialog closes with the cancel result.
     */
    public void popChildView() {
        if (isEmailInfoShown.get()) {
            isEmailInfoShown.set(false);
        } else {
            invokeCancelResult();
            dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updating the observable lets bound layouts rearrange for the new orientation without
        // rebuilding the view.
        orientation.set(newConfig.orientation);
    }

    /**
     * Reports cancellation with LOGIN_HISTORY_CANCEL and an empty message; does nothing if no
     * listener was set.
     */
    private void invokeCancelResult() {
        if (listener != null) {
            listener.onResult(new NXToyResult(LOGIN_HISTORY_CANCEL, ""));
        }
    }

    /**
     * Builds a uiid/uitype map and sends it as JSON under TOY_LoginHistory. On LIST, CANCEL
     * becomes ACCOUNT_INFO_CLOSE or CLOSE depending on whether email info is shown, and BACK
     * without email info becomes CLOSE. Example: back on LIST with email info shown sends uiid 6,
     * uitype 3; without it, uiid 3, uitype 2.
     */
    private void sendNXLogLoginHistory(LoginHistoryUIButton uiButton) {
        Map<String, String> logObject = new HashMap<String, String>();
        // Presses on any type other than AGREE or LIST are not logged.
        if( (loginHistoryAlertType != NXPLoginHistoryAlertType.AGREE &&       // login history request popup
                loginHistoryAlertType != NXPLoginHistoryAlertType.LIST)) {    // login history list popup
            return;
        }

        if (uiButton == LoginHistoryUIButton.CANCEL) {
            if (loginHistoryAlertType == NXPLoginHistoryAlertType.LIST) {
                if (isEmailInfoShown.get()) {
                    uiButton = LoginHistoryUIButton.ACCOUNT_INFO_CLOSE;
                } else {
                    uiButton = LoginHistoryUIButton.CLOSE;
                }
            }
        }
        else if (uiButton == LoginHistoryUIButton.BACK) {
            if (!isEmailInfoShown.get()) {
                uiButton = LoginHistoryUIButton.CLOSE;
            }
        }

        logObject.put(uiId, uiButton.value);

        switch (uiButton) {
            case START:
                logObject.put(uiType, LoginHistoryUIType.AUTH_SELECTOR.value);
                break;
            case CANCEL:
            case CONFIRM:
                logObject.put(uiType, LoginHistoryUIType.AGREE.value);
                break;
            case CLOSE:
            case ACCOUNT_INFO:
                logObject.put(uiType, LoginHistoryUIType.LIST.value);
                break;
            case ACCOUNT_INFO_CLOSE:
            // BACK only reaches this case with email info shown, since otherwise it was turned
            // into CLOSE above.
            case BACK:
                logObject.put(uiType, LoginHistoryUIType.LIST_ACCOUNT_INFO.value);
            default:
        }

        NXPNXLog.INSTANCE.sendNXLog(KEY_NXLOG_TOY_LOGIN_HISTORY_LOG_TYPE, NXJsonUtil.toJsonString(logObject));
    }



}
