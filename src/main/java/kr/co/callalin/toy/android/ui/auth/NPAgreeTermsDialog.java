/*
 * Shows a full-screen list of terms the user must accept and reports the outcome to the NPListener
 * given through setResultListener, which every outcome path reads. When the dialog is built, it
 * shows a spinner and fetches the terms, with a list request for global accounts or a terms
 * request otherwise. getAllowTermsList then narrows them to the IDs passed to newInstance, marking
 * the others agreed, and either success is reported at once or one row per term is drawn. The
 * checkboxes write isAgree on the shared term objects in currentTermsList, which the agree button
 * checks before returning the list directly or submitting it through NPAccount.agree. Disagree,
 * close and back report code 10006, optionally after a confirmation alert.
 */
package kr.co.callalin.toy.android.ui.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXToast;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.toylog.ToyLog;
import kr.co.callalin.mdev.util.NXDateUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.npaccount.auth.request.NXToyGetTermsListRequest;
import kr.co.callalin.toy.api.request.NXToyGetTermsRequest;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import kr.co.callalin.toy.api.result.NXToyAgreeTermResult;
import com.callalin.core.requestpostman.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyTermResult;
import kr.co.callalin.npaccount.auth.result.NXToyTermsListResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import kr.co.callalin.toy.listener.NPListener;

public class NPAgreeTermsDialog extends NPDialogBase {
    public static final String TAG = "NPAgreeTermsDialog";
    /**
     * Hour shift passed with the server's agreeAt to NXDateUtil.changeHour before the
     * push-agreement toast shows the date.
     */
    public static final int UTC_KOREA = 9;
    /**
     * Format that agreeAt is read in and shifted in; DATE_FORMAT_TYPE_B is the format the toast
     * displays.
     */
    public static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
    public static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";
    private static final String KEY_ADDITIONAL_TERMS_LIST = "additionalTermsList";
    private LinearLayout termsListLayout;
    private NPListener resultListener;
    /**
     * Every fetched term, including ones auto-marked agreed; these are the same objects the rows
     * toggle and the agree button checks.
     */
    private List<NXToyTerm> currentTermsList;
    /**
     * When true, back first asks for confirmation; confirming clears it so the next back reports
     * failure.
     */
    private boolean cancelConfirmFlag = false;
    /**
     * Set once any fetched term's type contains toast; gates the Korean push-agreement toast after
     * agreeing.
     */
    private boolean viewToastFlag = false;
    /**
     * When true, agree hands the list back to the listener without a server call.
     */
    private boolean saveTermsListFlag = false;
    private NPAccount account;
    private NPLoadingDialog progressDialog;
    private NXToyLocaleManager localeManager;
    private NXToySessionManager sessionManager;

    /**
     * The list is cast to ArrayList, so a caller must pass an ArrayList or null; null means every
     * fetched term is shown.
     */
    public static NPAgreeTermsDialog newInstance(List<Integer> additionalTermsList) {
        NPAgreeTermsDialog agreeTermsDialog = new NPAgreeTermsDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", R.style.ToyDialogTheme);
        bundle.putIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST, (ArrayList<Integer>) additionalTermsList);

        agreeTermsDialog.setArguments(bundle);

        return agreeTermsDialog;
    }

    /**
     * The loading dialog is created here because onCreateDialog shows it straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();

        account = NPAccount.getInstance(activity);
        sessionManager = NXToySessionManager.getInstance();
        localeManager = NXToyLocaleManager.getInstance(activity);
        progressDialog = new NPLoadingDialog(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.npterms);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT
                , WindowManager.LayoutParams.MATCH_PARENT);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.npterms_title);
        Button agreeButton = (Button) dialog.findViewById(R.id.npterms_agree);
        Button disagreeButton = (Button) dialog.findViewById(R.id.npterms_disagree);
        Button closeButton = (Button) dialog.findViewById(R.id.agree_terms_close_btn);

        termsListLayout = (LinearLayout) dialog.findViewById(R.id.npterms_terms);

        // Final because the request listener below reads it when the answer arrives.
        final List<Integer> additionalTermsList = getArguments().getIntegerArrayList(KEY_ADDITIONAL_TERMS_LIST);

        // The spinner stays up until the terms request answers; on a nonzero error code the empty
        // dialog is left for close or back.
        progressDialog.show();

        titleTextView.setText(localeManager.getString(R.string.npterms_terms_header));
        agreeButton.setText(localeManager.getString(R.string.npterms_agree_btn));
        disagreeButton.setText(localeManager.getString(R.string.npterms_disagree_btn));

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NPAgreeTermsDialog.this.onAgreeBtnClick(v);
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NPAgreeTermsDialog.this.onDisagreeBtnClick(v);
            }
        });

        // Close behaves exactly like disagree.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NPAgreeTermsDialog.this.onDisagreeBtnClick(v);
            }
        });

        // The cast must match the request sent below: the same isGlobal test picks both, a list
        // result for global accounts and a term result otherwise. UI work is moved to the UI
        // thread with runOnUiThread.
        NXToyRequestListener getTermsListener = new NXToyRequestListener() {
            @Override public void onComplete(NXToyResult result) {
                if (result.errorCode == 0) {
                    if (account.isGlobal()) {
                        currentTermsList = ((NXToyTermsListResult) result).result.terms;
                    } else {
                        currentTermsList = ((NXToyTermResult) result).result.terms;
                    }

                    // Runs before any UI work and changes state: hidden terms get isAgree 1, and
                    // viewToastFlag may be set.
                    final List<NXToyTerm> termList = getAllowTermsList(additionalTermsList);

                    ToyLog.d("termsList :" + termList);
                    // A dialog no longer attached has nothing left to show.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            dismissProgressDialog();
                            // With nothing left to agree to, the dialog reports success at once
                            // and closes.
                            if (termList.isEmpty()) {
                                resultListener.onResult(new NXToyResult(0, "", "", NXToyRequestTag.AgreeTerms.getValue()));
                                getDialog().dismiss();
                            } else {
                                showTermList(termList);
                            }
                        }
                    });
                } else {
                    dismissProgressDialog();
                }
            }
        };

        // Global accounts ask for the terms list with method app; other accounts use the plain
        // terms request with no extra settings.
        if(account.isGlobal()) {
            NXToyGetTermsListRequest getTermsListRequest = new NXToyGetTermsListRequest();

            getTermsListRequest.setTermsMethod("app");
            NXToyRequestPostman.getInstance().postRequest(getTermsListRequest, getTermsListener);
        } else {
            NXToyGetTermsRequest getTermsRequest = new NXToyGetTermsRequest();
            NXToyRequestPostman.getInstance().postRequest(getTermsRequest, getTermsListener);
        }

        return dialog;
    }

    /**
     * Does nothing when the spinner is absent or already hidden, so every path can call it.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        //로딩중일때 예외처리
        if (progressDialog == null || !progressDialog.isShowing()) {
            // Back is ignored while the spinner shows; otherwise it either opens the confirm alert
            // or reports failure and closes.
            if(cancelConfirmFlag) {
                showCancelConfirmAlert();
            } else {
                String message = localeManager.getString(R.string.npres_loginfailed);
                // Code 10006, with the localized login-failed text as both message and detail, is
                // what the listener sees for any refusal.
                resultListener.onResult(new NXToyResult(10006, message, message, NXToyRequestTag.AgreeTerms.getValue()));
                super.onBackPressed();
            }
        }
    }

    public void setResultListener(NPListener listener) {
        resultListener = listener;
    }

    public void setSaveTermsListFlag(boolean isSaveTermListFlag) {
        saveTermsListFlag = isSaveTermListFlag;
    }

    public void setIsCancelConfirmFlag(boolean isCancelConfirmFlag){
        cancelConfirmFlag = isCancelConfirmFlag;
    }

    /**
     * Every term in currentTermsList, not only the shown rows, must have isAgree 1; the first that
     * does not raises the need-agree toast and stops. Before the terms load the list is null, and
     * the click does nothing.
     */
    public void onAgreeBtnClick(View v) {
        final Activity activity = getActivity();

        ToyLog.d("currentTermList : " + currentTermsList);

        if (currentTermsList != null) {
            for (NXToyTerm term : currentTermsList) {
                if (term.isAgree == 1) {
                    continue;
                } else {
                    Toast.makeText(activity, localeManager.getString(R.string.need_terms_agree), Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            return;
        }

        // The result carries the same term objects with title and contents blanked, so
        // currentTermsList loses them too.
        if (saveTermsListFlag) {
            NXToyTermResult termsResult = new NXToyTermResult();
            termsResult.errorCode = 0;
            termsResult.errorText = "";
            termsResult.errorDetail = "";
            termsResult.result.terms = currentTermsList;
            for (NXToyTerm term : currentTermsList) {
                term.contents = "";
                term.title = "";
            }

            // No server time exists on this path, so the empty string makes the toast show today's
            // date.
            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea && viewToastFlag && !account.getOptions().isSkipPushAgree()) {
                showToastOfPushAgreement("");
            }
            resultListener.onResult(termsResult);
            this.getDialog().dismiss();
            return;
        }

        // Kept up until NPAccount.agree answers through the listener below.
        progressDialog.show();

        NPListener agreeTermsListener = new NPListener() {

            @Override
            public void onResult(final NXToyResult result) {

                // activity is captured at click time and reused when the answer arrives.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (result.errorCode == 0) {
                            NXToyAgreeTermResult nxToyResult = (NXToyAgreeTermResult)result;

                            if (localeManager.getCountry() == NXLocale.COUNTRY.Korea && viewToastFlag) {
                                //대한민국 사용자 푸시 수신 동의 안내 토스트 처리
                                String currentDate = NXDateUtil.formattedDate(NXDateUtil.changeHour(nxToyResult.result.agreeAt, DATE_FORMAT_TYPE_A, UTC_KOREA), DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B);
                                boolean isSkipPushAgree = account.getOptions().isSkipPushAgree();

                                if (!isSkipPushAgree) {
                                    showToastOfPushAgreement(currentDate);
                                }
                            }
                            resultListener.onResult(result);
                            getDialog().dismiss();
                        } else {
                            // On failure the dialog stays open with the same selections, so agree
                            // can be pressed again.
                            Toast.makeText(activity, result.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        };

        account.agree(activity, currentTermsList, agreeTermsListener);
    }

    /**
     * Disagree goes through onBackPressed, so it obeys the spinner check and the confirm flag.
     */
    public void onDisagreeBtnClick(View v) {
        onBackPressed();
    }

    /**
     * Keeps only terms whose termID is in the additional list and marks the rest agreed. Example:
     * fetched IDs 1, 2, 3 with list [2] gives 1 and 3 isAgree 1 and returns [2]; an empty list
     * returns nothing, so success is reported at once; a null list returns all three untouched.
     */
    private List<NXToyTerm> getAllowTermsList(final List<Integer> additionalTermsList) {
        List<NXToyTerm> termsList = new ArrayList<NXToyTerm>();
        for (NXToyTerm npTerms : currentTermsList) {
            boolean checkTerms = false;
            if (additionalTermsList != null) {
                for (int i = 0; i < additionalTermsList.size(); i++) {
                    // A repeated ID only sets the flag again, so a term is never added twice.
                    if (npTerms.termID == additionalTermsList.get(i).intValue()) {
                        checkTerms = true;
                    }
                }

                if (!checkTerms) {
                    npTerms.isAgree = 1;
                } else {
                    termsList.add(npTerms);
                }
            } else {
                termsList.add(npTerms);
            }

            // Checked for hidden terms too, so a hidden toast-type term still enables the toast.
            if (npTerms.type.contains("toast")) {
                viewToastFlag = true;
            }
        }

        return termsList;
    }

    /**
     * Each term gets one inflated row; the checkbox and view button carry the term object as their
     * tag, so clicks act on that term.
     */
    private void showTermList(final List<NXToyTerm> termsList) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        for (NXToyTerm npTerm : termsList) {

            View termsListView = layoutInflater.inflate(R.layout.npterms_item, null, false);

            ImageView checkBoxImageView = (ImageView) termsListView.findViewById(R.id.npterms_item_checkbox);
            TextView termsTitleTextView = (TextView) termsListView.findViewById(R.id.npterms_item_title);
            Button showTermsContentViewButton = (Button) termsListView.findViewById(R.id.npterms_item_view);

            termsTitleTextView.setText(npTerm.title);

            checkBoxImageView.setTag(npTerm);
            checkBoxImageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ImageView tmpCheckBox = (ImageView) v;
                    NXToyTerm npTerms = (NXToyTerm) tmpCheckBox.getTag();
                    // Toggles between 0 and 1 with the matching image; any value other than 0
                    // counts as checked and is cleared to 0.
                    if (npTerms.isAgree == 0) {
                        tmpCheckBox.setImageResource(R.drawable.check_t);
                        npTerms.isAgree = 1;
                    } else {
                        tmpCheckBox.setImageResource(R.drawable.check_n);
                        npTerms.isAgree = 0;
                    }
                }
            });

            showTermsContentViewButton.setTag(npTerm);
            showTermsContentViewButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    NXToyTerm term = (NXToyTerm) v.getTag();

                    // Global accounts open the term page by ID: for example, termID 7 becomes the
                    // page server URL plus /term/text/7. Other accounts show the title and
                    // contents already in the term.
                    if (account.isGlobal()) {
                        String url = NXToyRequestPostman.getPageServerURL() + "/term/text/" + term.termID;

                        NPWebDialogTitleBar webDialogTitleBar = NPWebDialogTitleBar.newInstance(term.title, url);
                        webDialogTitleBar.show(getActivity().getFragmentManager(), "NPWebDialogTitleBar");
                    } else {
                        NPTermsViewDialog termsViewDialog = NPTermsViewDialog.newInstance(term.title, term.contents);
                        termsViewDialog.show(getActivity().getFragmentManager(), "NPTermsViewDialog");
                    }

                }
            });

            termsListLayout.addView(termsListView);
            // Reveals nplogin_box once there is a row; repeating it for later rows changes
            // nothing.
            findViewById(R.id.nplogin_box).setVisibility(View.VISIBLE);

            // 약관 보기 글자 변경
            showTermsContentViewButton.setText(localeManager.getString(R.string.npterms_term_view_btn));
        }
    }

    /**
     * An empty date means today in DATE_FORMAT_TYPE_B. The text is the service title in brackets,
     * the date, then the push-on message on a new line.
     */
    public void showToastOfPushAgreement(String date) {
        String currentDate;
        if (date.equals("")) {
            currentDate = NXDateUtil.getTodayDateString(DATE_FORMAT_TYPE_B);
        } else {
            currentDate = date;
        }
        String toastText = String.format("[%s] %s \n%s", NXToyCommonPreferenceController.getInstance().getServiceTitle(), currentDate,
                localeManager.getString(R.string.npres_push_receive_on));
        NXToast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT, 0).show();
    }

    /**
     * The alert cannot be dismissed by back or an outside touch. Confirm clears cancelConfirmFlag
     * and reruns onBackPressed, which now reports 10006; cancel only closes the alert.
     */
    private void showCancelConfirmAlert() {
        String message = localeManager.getString(R.string.npres_term_cancel_confirm_msg);
        String confirm = localeManager.getString(R.string.confirm);
        String cancel = localeManager.getString(R.string.npres_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelConfirmFlag = false;
                        onBackPressed();
                    }
                })
                .setNegativeButton(cancel, null);
        builder.create().show();
    }
}
