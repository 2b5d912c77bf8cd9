/*
 * Shows a table report inside a CoordinatorLayout, building it from a TableModal that is either
 * handed in through createInstance or fetched over the network. createInstance stores the model in
 * a field, and onCreateView inflates the layout, creates the progress dialog and renders at once
 * if a model is already present. checkAndShowTableData runs only while no model exists. It shows
 * the progress dialog, adds an optional users query parameter to the tab's URL and calls
 * TwigmeAPI.fetch. On success it reads a TableModal out of the response and renders it through
 * showData. Because showData and the progress helpers use layTabMain and the dialog, onCreateView
 * must have run before either is reached.
 */
package me.twig.twigme.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import me.twig.libs.table.Table;
import me.twig.twigme.R;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.TransparentProgressDialog;
import me.twig.twigme.models.TableModal;
import me.twig.twigme.models.TableReportTabsModel;
import me.twig.twigme.providers.InputWidgetDataSource;
import me.twig.twigme.util.Utils;

import org.json.JSONObject;

public class TableReportTabFragment extends Fragment {

    CoordinatorLayout layTabMain;
    boolean showDataInitially = false;
    TableReportTabsModel.TableReportTab tableReportTab;
    String userContext;
    TableModal tableModal;

    private TransparentProgressDialog transparentProgressDialog;


    /**
     * The model is kept only in a field, not in the arguments Bundle, so a fragment that Android
     * re-creates through the no-argument constructor starts with tableModal null.
     */
    public static TableReportTabFragment createInstance(TableModal tableModal)
    {
        TableReportTabFragment tableReportTabFragment = new TableReportTabFragment();
        tableReportTabFragment.tableModal = tableModal;
        return tableReportTabFragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String businesstagid = null;
    public String orgZviceID = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_table_report_tab, container, false);

        layTabMain = (CoordinatorLayout) view.findViewById(R.id.layTabMain);

        // The dialog exists only from here on, so showScanProgressDialog must not be called before
        // onCreateView.
        transparentProgressDialog = new TransparentProgressDialog(getContext(), R.drawable.progress_dialog);
        transparentProgressDialog.setCancelable(false);

        // Without a model the layout stays empty until checkAndShowTableData loads one.
        if (tableModal != null)
            showData();
        return view;
    }

    private void showData() {
        // Clearing first makes repeated calls replace the table instead of stacking a second one.
        layTabMain.removeAllViews();

        // A table is built only if there is at least one header column on either side; with both
        // arrays of length 0 the layout is left empty.
        if(tableModal.getRightHeaders().length > 0  || tableModal.getLeftHeaders().length > 0) {
            Table table = new Table(getContext(), tableModal);
            layTabMain.addView(table);
        }
    }


    /**
     * Passing true shows the dialog and false dismisses it, and the lock is held on this fragment
     * instance.
     */
    public synchronized void showScanProgressDialog(boolean show){
        if(show) {
            transparentProgressDialog.show();
        } else {
            transparentProgressDialog.dismiss();
        }
    }

    public synchronized void showScanProgress(boolean show){
        showScanProgressDialog(show);
    }

    /**
     * Once tableModal is set, whether passed in or fetched, later calls do nothing.
     */
    public void checkAndShowTableData() {
        if(tableModal == null) {

            showScanProgress(true);

            String url = tableReportTab.getUrl();

            // The user context goes in as JSON {"selected": userContext}, and the separator
            // depends on whether the URL already has a query. For example, "/report" becomes
            // "/report?users={"selected":"u1"}", and "/report?x=1" becomes
            // "/report?x=1&users={"selected":"u1"}".
            if(userContext != null) {
                Uri uri = Uri.parse(url);

                try {

                    JSONObject oJson = new JSONObject();
                    oJson.put("selected", userContext);

                    if(uri.getQueryParameterNames().size() == 0)
                        url = url.concat("?users=").concat(oJson.toString());
                    else
                        url = url.concat("&users=").concat(oJson.toString());

                } catch (Exception e) {
                    // If building the parameter fails, the fetch still goes ahead with the URL as
                    // it was.
                    e.printStackTrace();
                }

            }

            TwigmeAPI.fetch(getContext(), url, tableReportTab.getMethod(),tableReportTab.getJsondata(),false, new TwigmeAPI.IAPICallback() {
                @Override
                public void success(TwigmeAPI.CallResult callResult) {
                    // The dialog is dismissed before parsing, so it closes whether or not parsing
                    // succeeds.
                    showScanProgress(false);
                    try {
                        JSONObject oJSON = new JSONObject(callResult.getResponseText());
                        // Two response shapes are accepted: a "data" object carrying
                        // "ondemand_action", or a body that is itself the TableModal.
                        if(oJSON.has("data")) {
                            JSONObject data = oJSON.getJSONObject("data");
                            if(data.has("ondemand_action")) {
                                // "ondemand_action" holds a JSON array as a string, and only the
                                // first element's data is parsed as the TableModal.
                                InputWidgetDataSource[] dataSource = new Gson().fromJson(data.getString("ondemand_action"), InputWidgetDataSource[].class);
                                if (dataSource != null) {
                                    tableModal = new Gson().fromJson(dataSource[0].getData(), TableModal.class);
                                    if(tableModal != null) {
                                        showData();
                                        // Returning here skips the generic toast at the end of
                                        // success.
                                        return;
                                    } else {
                                        Utils.showToast(getContext(), callResult.getFailureMessage());
                                    }
                                }
                            }
                        } else {
                            tableModal = new Gson().fromJson(callResult.getResponseText(), TableModal.class);
                            // The whole body counts as a table only if the right headers and right
                            // cell data are both non-null.
                            if(tableModal != null && tableModal.getRightHeaders() != null && tableModal.getRightCellsData() != null) {
                                showData();
                                return;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when a shape did not match, a model failed the checks, or parsing
                    // threw.
                    Utils.showToast(getContext(), null);
                }

                @Override
                public void failure(TwigmeAPI.CallResult callResult) {
                    showScanProgress(false);
                    // The "" + prefix turns a null failure message into the text "null" rather
                    // than passing null.
                    Utils.showToast(getContext(), "" + callResult.getFailureMessage());
                }
            });

        }
    }
}
