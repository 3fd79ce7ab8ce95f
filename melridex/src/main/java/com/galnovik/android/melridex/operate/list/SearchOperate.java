/*
 * Drives the search entry of a list screen: tapping the header field opens a dialog where the user
 * types keywords and picks a search by file name or by full content. The dialog is built once and
 * reused, and each opening clears the typed text and toggles the soft keyboard after a short
 * delay. Typing mirrors the trimmed keywords into both option tips and shows them only while
 * non-empty. Picking an option launches CloudSearchActivity with the search type and query. Server
 * responses are ignored.
 */
package com.galnovik.android.melridex.operate.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudSearchActivity;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.util.StringUtils;
import com.galnovik.android.melridex.widget.dialogs.CustomDialog;
import com.melridex.client.exception.MelridexServerException;

@SuppressLint("ResourceAsColor")
public class SearchOperate extends AbstractListOperate implements
        View.OnClickListener, TextWatcher {

    /**
     * Created by the first initSearchPopup call and kept for later openings; SetTips, onClick and
     * afterTextChanged expect it to exist.
     */
    private CustomDialog searchDialog;

    private ImageView btnSearch;

    /**
     * Last trimmed text seen by afterTextChanged, kept across openings so that only a real change
     * refreshes the tips.
     */
    private String keywords = "";

    public SearchOperate(Context cxt, ListOperateCallback callback) {

        this.cxt = cxt;
        this.callback = callback;
    }

    // search
    public void initSearch() {
        // Must run once the activity's layout is set, since it looks up the search button and
        // header field by ID.
        btnSearch = (ImageView) getActivity().findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);

        EditText searchEt = (EditText) getActivity().findViewById(
                R.id.textSearch);
        // TYPE_NULL keeps the header field from taking typed input, so a tap only hides the sort
        // bar and opens the search dialog.
        searchEt.setInputType(InputType.TYPE_NULL);
        searchEt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                getActivity().findViewById(R.id.searchSort).setVisibility(
                        View.GONE);
                initSearchPopup();
            }
        });
    }

    public void initSearchPopup() {

        // Views and listeners are wired only on the first call; later calls skip to hiding the
        // tips, showing the dialog and clearing the text.
        if (searchDialog == null) {

            searchDialog = new CustomDialog(cxt, R.style.lw_LightDialog,
                    R.layout.lw_layout_of_base_search_header);
            searchDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        // Dismissing by any route restores the sort bar and gives focus back to
                        // the header field.
                        public void onDismiss(DialogInterface dialog) {

                            searchDialog.dismiss();
                            getActivity().findViewById(R.id.searchSort)
                                    .setVisibility(View.VISIBLE);
                            getActivity().findViewById(R.id.textSearch)
                                    .setFocusable(true);
                            getActivity().findViewById(R.id.textSearch)
                                    .requestFocus();
                        }
                    });
            searchDialog.show();
            // The full-content option is offered only when the server info reports full search as
            // 1; any other value hides it.
            if (MelridexContext.mServerInfo.getEnableFullSearch() == 1) {
                searchDialog.findViewById(R.id.searchByFullContent)
                        .setVisibility(View.VISIBLE);
            } else {
                searchDialog.findViewById(R.id.searchByFullContent)
                        .setVisibility(View.GONE);
            }
            searchDialog.findViewById(R.id.cancel_btn).setOnClickListener(this);
            searchDialog.findViewById(R.id.lw_search_scrollView)
                    .setOnClickListener(this);
            EditText searchEdt = (EditText) searchDialog
                    .findViewById(R.id.search_edt);
            searchEdt.addTextChangedListener(this);
            searchEdt.setFocusable(true);
            searchEdt.requestFocus();
            searchEdt.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Back dismisses the dialog and restores the sort bar; returning false lets
                    // the key event continue to its normal handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        searchDialog.dismiss();
                        getActivity().findViewById(R.id.searchSort)
                                .setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            });

            searchDialog.findViewById(R.id.searchByFileName).setOnClickListener(
                    this);
            searchDialog.findViewById(R.id.searchByFullContent)
                    .setOnClickListener(this);

        }
        // Each opening starts with hidden tips and an empty field. Clearing the text also runs
        // afterTextChanged, which hides the tips again if keywords still held text from the last
        // opening.
        SetTips(View.GONE);
        searchDialog.show();
        final EditText searchEdt = (EditText) searchDialog
                .findViewById(R.id.search_edt);
        searchEdt.setText("");
        Runnable runnable = new Runnable() {

            public void run() {

                // showSoftInputFromWindow
                InputMethodManager imm = (InputMethodManager) searchEdt
                        .getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                int output = 0;
                int hideFlags = InputMethodManager.HIDE_NOT_ALWAYS;
                imm.toggleSoftInput(output, hideFlags);
            }
        };
        // The keyboard toggle is posted 500 ms later on the calling thread's looper, after the
        // dialog has been shown and its field has requested focus.
        Handler hander = new Handler();
        hander.postDelayed(runnable, 500);
    }

    @Override
    public void onResponse(int type, Bundle parameters, boolean success,
            String errorMsg, Object datas, MelridexServerException exception) {

    }

    public void onClick(View v) {
        int viewID = v.getId();
         // The two search options start a search. A tap on the scroll view or on cancel only
         // closes the dialog.
         if (viewID == R.id.searchByFileName) {
            searchActivity(MelridexConst.SEARCH_FILENAME);
        } else if (viewID == R.id.searchByFullContent) {
            searchActivity(MelridexConst.SEARCH_FULL_CONTENT);
        } else if (viewID == R.id.lw_search_scrollView
                || viewID == R.id.cancel_btn) {
            searchDialog.dismiss();
        }
    }

    /**
     * start search activity
     * 
     * @param searchType
     */
    public void searchActivity(Integer searchType) {
        // The dialog closes first, so blank input closes it without starting anything.
        searchDialog.dismiss();
        EditText searchEdt = (EditText) searchDialog
                .findViewById(R.id.search_edt);
        String key = StringUtils.trim(searchEdt.getText().toString());
        if (!("".equalsIgnoreCase(key))) {
            Intent myIntent = new Intent();
            // The receiving activity gets the extras "searchType" and "query", and the fade
            // animation replaces the default activity transition.
            myIntent.putExtra("searchType", searchType);
            myIntent.putExtra("query", key);
            myIntent.setClass(cxt, CloudSearchActivity.class);
            getActivity().startActivity(myIntent);
            getActivity().overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
    }

    /**
     * Shows or hides the result bar and content together. When they are visible the scroll view
     * gets a white background, otherwise a transparent one. The searching label gets the same
     * fixed prompt in both cases.
     */
    private void SetTips(int show) {

        searchDialog.findViewById(R.id.search_result_bar).setVisibility(show);
        searchDialog.findViewById(R.id.lw_search_content).setVisibility(show);
        if (show == View.VISIBLE) {
            searchDialog.findViewById(R.id.lw_search_scrollView)
                    .setBackgroundResource(R.color.white);

        } else {
            searchDialog.findViewById(R.id.lw_search_scrollView)
                    .setBackgroundResource(R.drawable.lw_transparent);
        }
        TextView txtSearching = (TextView) searchDialog
                .findViewById(R.id.searching_text);

        txtSearching.setText("选择搜索方式");
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public void afterTextChanged(Editable s) {

        String nquery = s.toString().trim();
        // Only a change in the trimmed text updates the tips. For example, typing "ab " after "ab"
        // leaves keywords as "ab" and nothing runs, while clearing the field to "" hides the tips.
        if (!keywords.equals(nquery)) {
            // update keywords
            keywords = nquery;
            // update search suggestion
            TextView tipByname = (TextView) searchDialog
                    .findViewById(R.id.lw_search_tip_byname);
            TextView tipByContent = (TextView) searchDialog
                    .findViewById(R.id.lw_search_tip_bycontent);

            // Both option tips show the same keywords, one beside the file-name choice and one
            // beside the full-content choice.
            tipByname.setText(keywords);
            tipByContent.setText(keywords);
            // set content show or gone
            if (keywords.length() > 0) {
                SetTips(View.VISIBLE);
            } else {
                SetTips(View.GONE);
            }

        }
    }

}
