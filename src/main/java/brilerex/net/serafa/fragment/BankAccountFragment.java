/*
 * Shows the signed-in client's own bank page: currency rates, one card per chosen currency, and an
 * account statement for a picked currency. Each load goes through an ApiTask whose result comes
 * back to onResponse, which dispatches on the method name to showCurrencies, showBankAccounts or
 * showStatement. The statement fills two views at once: a list of coloured rows in
 * reportDetailLayout and an HTML table in a WebView that the print button sends to the system
 * print service. The shared serverFlag is read and reset by each loader, so callers set it again
 * before every request.
 */
package brilerex.net.serafa.fragment;

import brilerex.net.serafa.R;
import brilerex.net.serafa.TransferActivity;
import brilerex.net.serafa.support.ApiTask;
import brilerex.net.serafa.support.AppUtils;
import brilerex.net.serafa.support.LocalDatabase;
import brilerex.net.serafa.support.NumberToWords;
import brilerex.net.serafa.support.ResponseListener;
import brilerex.net.serafa.support.SessionStore;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the ResponseListener of every ApiTask it starts, so all three request kinds come back
 * through the one onResponse method.
 */
public class BankAccountFragment extends Fragment implements ResponseListener {
    private LinearLayout currencyInfoLayout;
    private LinearLayout creditCardLayout;
    private LayoutInflater inflater;

    private TextView dateFromView;
    private TextView dateToView;
    private LinearLayout reportDetailLayout;
    private LinearLayout reportTableLayout;
    private TextView detailTab;
    private TextView tableTab;
    private TextView printButton;
    private Typeface iconTypeface;
    private LinearLayout bankListLayout;
    private String chevronUpIcon = "fa_chevron_up";
    private String chevronDownIcon = "fa_chevron_down";
    /**
     * Extra arguments of the most recent response; onResponse stores them before dispatching, so
     * showCurrencies and showBankAccounts read the arguments of the same response when deciding
     * whether to cache.
     */
    private String[] lastResultArgs;
    private SessionStore session;
    /**
     * Local cache whose name is built from the client id in onCreateView, so each client's cached
     * rows live in a separate database.
     */
    private LocalDatabase cacheDb;
    /**
     * Latest currency rows from showCurrencies; populateBankList builds the selector from them, so
     * the selector stays empty until currencies have arrived.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    private PopupWindow bankPopup;
    private ViewGroup container;
    private WebView reportWebView;
    /**
     * "1" or "0" sent as the isserver request parameter; loadCurrencies and loadBankAccounts copy
     * it into their params and then reset it to "0".
     */
    private String serverFlag = "0";
    /**
     * Opening balance text of the last statement, kept with its sign; showStatement splits it into
     * a sign flag and an unsigned amount for the table.
     */
    private String lastBalance = "0";
    private String currencyName = "";

    /**
     * The button's tag holds the currency id set in addCreditCard, and is passed on as the "curid"
     * extra to TransferActivity.
     */
    private View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = v.getTag().toString();
            Intent intent = new Intent();
            intent.setClass(getActivity(), TransferActivity.class);
            intent.putExtra("curid", tag);
            startActivity(intent);

        }
    };

    /**
     * The tag is "curid@curr_name" as built in addCreditCard; part 0 is the id to load and part 1
     * is kept for the statement headings.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both report views are cleared first, so loading another currency replaces the old
            // statement instead of appending under it.
            reportDetailLayout.removeAllViews();
            reportTableLayout.removeAllViews();
            String[] tag = v.getTag().toString().split("@");
            String curid = tag[0];
            currencyName = tag[1];

            loadReport(curid);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.container = container;
        this.inflater = inflater;
        session = new SessionStore(getActivity());
        // The database name joins the app prefix, "db" and the client id, so it depends on the
        // session already holding client_id.
        cacheDb = new LocalDatabase(getActivity(), AppUtils.dbPrefix + "db" + session.getString("client_id"));
        View view = inflater.inflate(R.layout.home_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews uses getView(), which is only set once onCreateView has returned, so view
        // lookups happen here rather than in onCreateView.
        AppUtils.setPageTitle(getActivity(), "البنك الخاص بي", "home");
        bindViews();
        iconTypeface =
                Typeface.createFromAsset(
                        getActivity().getAssets(), "fontawesome-webfont.ttf");
        Bundle bundle = getActivity().getIntent().getExtras();
        String flag;
        // Only the presence of the "isserver" extra counts, not its value; the reload button in
        // the currency selector restarts the activity with this extra.
        if (bundle != null && bundle.containsKey("isserver")) {
            flag = "1";
        } else {
            flag = "0";
        }
        // Each loader resets serverFlag to "0" after reading it, so the flag is assigned again
        // before the second request; otherwise the currency request would always send "0".
        serverFlag = flag;
        loadBankAccounts();
        serverFlag = flag;
        loadCurrencies();
    }

    /**
     * Asks both endpoints with isserver "1"; the flag is set again between the calls because
     * loadCurrencies clears it.
     */
    public void reloadFromServer() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadBankAccounts();
    }

    /**
     * Requests the statement of one currency for the range typed in the two date views, sent as
     * plain text; the result arrives in onResponse as "getreportdetail".
     */
    public void loadReport(String curid) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", curid);
        params.put("datefrom", dateFromView.getText().toString());
        params.put("dateto", dateToView.getText().toString());

        String[] apiUrl = AppUtils.buildRequest("getreportdetail", "POST");

        ApiTask apiTask = new ApiTask
                (getActivity(), params, null, null, "getreportdetail");
        apiTask.listener = BankAccountFragment.this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);

    }

    /**
     * Only resultCode "0" is handled as success; any other code shows resultDesc. A missing
     * resultCode or resultDesc key, or a body that is not JSON, throws and ends in the generic
     * error toast.
     */
    @Override
    public void onResponse(String response, String apiMethod, String... args) {
        lastResultArgs = args;
        try {
            JSONObject obj = new JSONObject(response);
            String resultCode = obj.getString("resultCode");
            String resultDesc = obj.getString("resultDesc");
            if (resultCode.equals("0")) {
                // "getdatacurrencies" is the name given to the ApiTask in loadCurrencies, not the
                // "getcurrencies" endpoint, so the two names must stay in step.
                if (apiMethod.equals("getdatacurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> resultList = AppUtils.jsonToList(obj);
                    showCurrencies(resultList);
                } else if (apiMethod.equals("getmybank")) {
                    ArrayList<LinkedHashMap<String, Object>> resultList = AppUtils.jsonToList(obj);
                    showBankAccounts(resultList);
                } else if (apiMethod.equals("getreportdetail")) {
                    // rembalance is optional; when absent the opening balance is an empty string,
                    // which addTransactionRow shows as a row and buildReportHtml treats as zero.
                    String rembalance = "";
                    if (obj.has("rembalance")) {
                        rembalance = obj.getString("rembalance");
                    }
                    ArrayList<LinkedHashMap<String, Object>> resultList = AppUtils.jsonToList(obj);
                    showStatement(resultList, rembalance);
                }
            } else {
                Toast.makeText(getActivity(), "" + resultDesc, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds the detail rows on screen and, in parallel, a list of maps with keys date, payan,
     * balance and sign that buildReportHtml turns into the table. The detail view is active after
     * this call: the table tab is shown so the user can switch to it.
     */
    private void showStatement(ArrayList<LinkedHashMap<String, Object>> reportList, String balance) {
        addSectionHeader("العملة: " + currencyName);
        tableTab.setVisibility(View.VISIBLE);
        detailTab.setVisibility(View.GONE);

        ArrayList<LinkedHashMap<String, String>> reportListMap = new ArrayList<>();
        lastBalance = balance;

        // A balance such as "-300" gives sign "0" and a stored balance of "300", so the table puts
        // 300 in the debit column and starts the running total at -300.
        String sign = "1";
        if (lastBalance.contains("-")) {
            sign = "0";
        }

        // Passed the raw balance: for "-300" the down chevron is chosen and addTransactionRow
        // keeps the existing minus instead of adding one.
        addTransactionRow("رصيد سابق", lastBalance, sign.equals("1") ? chevronUpIcon : chevronDownIcon);

        LinkedHashMap<String, String> reportItem = new LinkedHashMap<>();
        reportItem.put("date", "رصيد سابق");
        reportItem.put("payan", "رصيد سابق");
        reportItem.put("balance", lastBalance.replace("-", ""));
        reportItem.put("sign", sign);
        reportListMap.add(reportItem);


        // With no entries only the opening row appears in the detail list, a toast is shown, and
        // no HTML table or printable WebView is built.
        if (reportList != null && reportList.size() > 0) {
            String curDate = "";
            String keyAmount = "";
            String payMsg = "";
            // A new SessionStore is read here for client_id, used to tell outgoing transfers from
            // incoming ones.
            SessionStore sessionStore = new SessionStore(getActivity());
            // Each report item is a map of entries, each entry holding one transaction as a JSON
            // string value; all entries of all items are walked in order.
            for (int i = 0; i < reportList.size(); i++) {
                LinkedHashMap<String, Object> item = reportList.get(i);
                Iterator<Map.Entry<String, Object>> iterator = item.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();

                    // Each entry key starts with the transaction date (yyyy-MM-dd)
                    String date = next.getKey().trim().substring(0, 10);
                    // A date heading is added only when the date differs from the previous entry,
                    // so entries of one day must arrive together to share one heading.
                    if (!date.equals(curDate)) {
                        curDate = date;
                        addSectionHeader(curDate);

                    }

                    try {
                        LinkedHashMap<String, String> reportDetailItem = new LinkedHashMap<>();
                        JSONObject itemValueObj = new JSONObject(next.getValue().toString());

                        // The value is classified by which key it has, checked in this order:
                        // paid_amount, daily_date_created, item_amount, item_percent,
                        // tr_date_created; the first match decides the branch.
                        if (itemValueObj.has("paid_amount")) {
                            // A payment whose amount has no minus is a credit shown with the up
                            // chevron; a negative one is a debit whose minus is stripped so the
                            // table stores a magnitude.
                            if (!itemValueObj.getString("paid_amount").contains("-")) {
                                payMsg = "لكم " + itemValueObj.getString("paid_payan");
                                keyAmount = itemValueObj.getString("paid_amount");
                                addTransactionRow(payMsg, keyAmount, chevronUpIcon);
                                sign = "1";
                            } else {
                                payMsg = "عليكم " + itemValueObj.getString("paid_payan");
                                keyAmount = itemValueObj.getString("paid_amount").replace("-", "");
                                addTransactionRow(payMsg, keyAmount, chevronDownIcon);
                                sign = "0";
                            }
                            reportDetailItem.put("sign", sign);
                        } else if (itemValueObj.has("daily_date_created")) {
                            if (itemValueObj.has("daily_toyou")) {
                                payMsg = " " + itemValueObj.getString("daily_payan");
                                keyAmount = itemValueObj.getString("daily_toyou");
                                addTransactionRow(payMsg, keyAmount, chevronUpIcon);
                                reportDetailItem.put("sign", "1");
                                if (itemValueObj.has("daily_mustyou")) {
                                    // the credit gets its own table entry; the debit below fills this one
                                    LinkedHashMap<String, String> credit = new LinkedHashMap<>(reportDetailItem);
                                    credit.put("date", curDate);
                                    credit.put("payan", payMsg);
                                    credit.put("balance", keyAmount);
                                    reportListMap.add(credit);
                                }
                            }

                            // When both keys exist this overwrites the sign "1" set above, so
                            // reportDetailItem ends as the debit while the copied credit entry
                            // keeps sign "1".
                            if (itemValueObj.has("daily_mustyou")) {
                                payMsg = " " + itemValueObj.getString("daily_payan");
                                keyAmount = itemValueObj.getString("daily_mustyou");
                                addTransactionRow(payMsg, keyAmount, chevronDownIcon);
                                sign = "0";
                                reportDetailItem.put("sign", sign);
                            }

                        } else if (itemValueObj.has("item_amount")) {
                            payMsg = " عليكم  " + itemValueObj.getString("servicename") + "/ ";

                            if (itemValueObj.get("item_mobile") != null && !itemValueObj.get("item_mobile").toString().equals("null")) {
                                if (!itemValueObj.get("item_mobile").equals(""))
                                    payMsg += "  الهاتف: " + itemValueObj.get("item_mobile") + "/ ";
                            }
                            if (itemValueObj.get("item_cname") != null) {
                                if (!itemValueObj.get("item_cname").equals("")) {
                                    payMsg += " الزبون: " + itemValueObj.get("item_cname") + "/ ";
                                }
                            }
                            if (itemValueObj.get("item_sender") != null) {
                                if (!itemValueObj.get("item_sender").equals("")) {
                                    payMsg += " المرسل: " + itemValueObj.get("item_sender") + "/ ";
                                }
                            }
                            if (itemValueObj.get("item_receiver") != null) {
                                if (!itemValueObj.get("item_receiver").equals("")) {
                                    payMsg += " المستلم: " + itemValueObj.get("item_receiver") + "/ ";
                                }
                            }
                            if (itemValueObj.get("transfercmname") != null && !itemValueObj.get("transfercmname").toString().equals("null")) {
                                if (!itemValueObj.get("transfercmname").equals(""))
                                    payMsg += " شركة التحويل: " + itemValueObj.get("transfercmname") + "/ ";
                            }

                            if (itemValueObj.get("item_transno") != null) {
                                if (!itemValueObj.get("item_transno").equals("")) {
                                    payMsg += " رقم الحوالة: " + itemValueObj.get("item_transno") + "/ ";

                                }
                            }
                            keyAmount = itemValueObj.getString("item_amount");

                            addTransactionRow(payMsg, keyAmount, chevronDownIcon);

                            sign = "0";
                            reportDetailItem.put("sign", sign);

                        } else if (itemValueObj.has("item_percent")) {
                            payMsg = " عليكم عمولة  " + itemValueObj.getString("servicename") + "/ ";

                            if (itemValueObj.get("item_mobile") != null && !itemValueObj.get("item_mobile").toString().equals("null")) {
                                if (!itemValueObj.get("item_mobile").equals(""))
                                    payMsg += "  الهاتف: " + itemValueObj.get("item_mobile") + "/ ";
                            }
                            if (itemValueObj.get("item_cname") != null) {
                                if (!itemValueObj.get("item_cname").equals("")) {
                                    payMsg += " الزبون: " + itemValueObj.get("item_cname") + "/ ";
                                }
                            }
                            if (itemValueObj.get("item_sender") != null) {
                                if (!itemValueObj.get("item_sender").equals("")) {
                                    payMsg += " المرسل: " + itemValueObj.get("item_sender") + "/ ";
                                }
                            }
                            if (!itemValueObj.get("item_receiver").equals("")) {
                                payMsg += " المستلم: " + itemValueObj.get("item_receiver") + "/ ";
                            }
                            if (itemValueObj.get("transfercmname") != null && !itemValueObj.get("transfercmname").toString().equals("null")) {
                                if (!itemValueObj.get("transfercmname").equals(""))
                                    payMsg += " شركة التحويل: " + itemValueObj.get("transfercmname") + "/ ";
                            }

                            if (itemValueObj.get("item_transno") != null) {
                                if (!itemValueObj.get("item_transno").equals("")) {
                                    payMsg += " رقم الحوالة: " + itemValueObj.get("item_transno") + "/ ";

                                }
                            }

                            keyAmount = itemValueObj.getString("item_percent");

                            addTransactionRow(payMsg, keyAmount, chevronDownIcon);

                            sign = "0";
                            reportDetailItem.put("sign", sign);

                        } else if (itemValueObj.has("tr_date_created")) {
                            // The sender and receiver checks run only when neither commission key
                            // is present; commission entries are handled by the two checks below.
                            if (!itemValueObj.has("tr_percentclnt") && !itemValueObj.has("tr_percentadmin")) {
                                if (itemValueObj.has("tr_fromclient_id") && itemValueObj.getString("tr_fromclient_id").equals(sessionStore.getString("client_id"))) {
                                    payMsg = "عليكم اصدار حوالة مالية " + itemValueObj.getString("tr_number");
                                    keyAmount = itemValueObj.getString("tr_amount");
                                    sign = "0";
                                    addTransactionRow(payMsg, keyAmount, chevronDownIcon);
                                    reportDetailItem.put("sign", sign);
                                }
                                if (itemValueObj.has("tr_toclient_id") && itemValueObj.getString("tr_toclient_id").equals(sessionStore.getString("client_id"))) {
                                    sign = "1";
                                    payMsg = "لكم تسليم حوالة مالية " + itemValueObj.getString("tr_number");
                                    keyAmount = itemValueObj.getString("tr_amount");
                                    addTransactionRow(payMsg, keyAmount, chevronUpIcon);
                                    reportDetailItem.put("sign", sign);
                                }
                            }
                            // Both commission keys may be present; each adds its own detail row,
                            // but the table entry keeps the sign of the last one applied, the
                            // admin debit.
                            if (itemValueObj.has("tr_percentclnt")) {
                                sign = "1";
                                payMsg = "لكم عمولة تسليم حوالة مالية " + itemValueObj.getString("tr_number");
                                keyAmount = itemValueObj.getString("tr_percentclnt");
                                addTransactionRow(payMsg, keyAmount, chevronUpIcon);
                                reportDetailItem.put("sign", sign);
                            }
                            if (itemValueObj.has("tr_percentadmin")) {
                                sign = "0";
                                payMsg = "عليكم عمولة اصدار حوالة مالية  " + itemValueObj.getString("tr_number");
                                keyAmount = itemValueObj.getString("tr_percentadmin");
                                addTransactionRow(payMsg, keyAmount, chevronDownIcon);
                                reportDetailItem.put("sign", sign);
                            }
                        }

                        // Whatever branch ran, the table entry takes the current date and the
                        // message, amount and sign left by that branch.
                        reportDetailItem.put("date", curDate);
                        reportDetailItem.put("payan", payMsg);
                        reportDetailItem.put("balance", keyAmount);
                        reportListMap.add(reportDetailItem);
                    } catch (Exception e) {
                    }

                }
            }
            // Only the table is built here; the detail rows were added to the layout one by one
            // during the loop.
            buildReportHtml(reportListMap);
        } else {
            Toast.makeText(getActivity(), "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a plain text heading (currency name or a date) to the detail list, styled with the
     * txtlines background.
     */
    private void addSectionHeader(String text) {
        TextView txtvdate = new TextView(getActivity());
        txtvdate.setText(text);
        txtvdate.setBackgroundResource(R.drawable.txtlines);
        txtvdate.setPadding(10, 25, 10, 25);
        reportDetailLayout.addView(txtvdate);
    }

    /**
     * Draws one detail row, coloured blue with the up chevron for credits and red with the down
     * chevron for debits. The chevron name doubles as the direction flag, so callers must pass
     * chevronUpIcon or chevronDownIcon.
     */
    private void addTransactionRow(String payMsg, String keyAmount, String chevronIcon) {
        // Amounts written exactly "0" or "0.00" add no row; other zero spellings such as "0.0"
        // still show, and the table entry is added by the caller regardless.
        if (!keyAmount.equals("0.00") && !keyAmount.equals("0")) {
            View itemReportDetail = inflater.inflate(R.layout.item_report_detail, null);
            TextView txtPayanDetail = (TextView) itemReportDetail.findViewById(R.id.txtrightreport);
            TextView txtvamount = (TextView) itemReportDetail.findViewById(R.id.txtleftreport);
            TextView itemreportsing = (TextView) itemReportDetail.findViewById(R.id.txtsing);

            txtPayanDetail.setText(payMsg);

            // Credits get "+" before the formatted amount; debits get "-" only when no minus is
            // present, so an amount like "-300" stays as given and is not formatted. For a debit
            // "1500" the text is "-" plus formatAmount("1500").
            if (chevronIcon.equals(chevronUpIcon)) {
                keyAmount = "+" + AppUtils.formatAmount(keyAmount);
            } else {
                if (!keyAmount.contains("-"))
                    keyAmount = "-" + AppUtils.formatAmount(keyAmount);
            }

            txtvamount.setText(keyAmount);
            itemreportsing.setText(AppUtils.getIcon(getActivity(), chevronIcon));
            if (chevronIcon.equals(chevronUpIcon)) {
                itemreportsing.setTextColor(Color.parseColor("#4f69f5"));
                txtvamount.setTextColor(Color.parseColor("#4f69f5"));
            } else {
                itemreportsing.setTextColor(Color.parseColor("#f9430b"));
                txtvamount.setTextColor(Color.parseColor("#f9430b"));
            }
            itemreportsing.setTextSize(12);
            itemreportsing.setTypeface(iconTypeface);
            reportDetailLayout.addView(itemReportDetail);
        }
    }

    /**
     * Looks up the report views, fills the two date fields with defaults and wires the tab and
     * print buttons; it reads getView(), so it runs only after the view exists.
     */
    private void bindViews() {
        this.currencyInfoLayout = (LinearLayout) getView().findViewById(R.id.lininfocurrency);
        this.creditCardLayout = (LinearLayout) getView().findViewById(R.id.lininfocredis);
        this.dateFromView = (TextView) getView().findViewById(R.id.datefrom);
        this.dateToView = (TextView) getView().findViewById(R.id.dateto);
        this.reportDetailLayout = (LinearLayout) getView().findViewById(R.id.linreportdetail);
        this.reportTableLayout = (LinearLayout) getView().findViewById(R.id.linreporttable);
        this.detailTab = (TextView) getView().findViewById(R.id.txtdetail);
        this.tableTab = (TextView) getView().findViewById(R.id.txttable);
        // The end date is formatted with offset 0 and the start date with offset -3, both as
        // yyyy-MM-dd, which is the form loadReport sends.
        this.dateToView.setText(AppUtils.formatDate("yyyy-MM-dd", 0));
        this.dateFromView.setText(AppUtils.formatDate("yyyy-MM-dd", -3));
        // The table tab shows the WebView layout and the print button; the detail tab does the
        // reverse, each hiding itself and revealing the other.
        tableTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportTableLayout.setVisibility(View.VISIBLE);
                reportDetailLayout.setVisibility(View.GONE);
                printButton.setVisibility(View.VISIBLE);
                detailTab.setVisibility(View.VISIBLE);
                tableTab.setVisibility(View.GONE);
            }
        });
        detailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportTableLayout.setVisibility(View.GONE);
                reportDetailLayout.setVisibility(View.VISIBLE);
                detailTab.setVisibility(View.GONE);
                tableTab.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.GONE);
            }
        });
        // printButton is assigned after the tab listeners are set, which works because those
        // listeners only read it when clicked.
        this.printButton = (TextView) getView().findViewById(R.id.txtprint);
        printButton.setText(AppUtils.getIcon(getActivity(), "fa_file_pdf_o") + " طباعة pdf ");
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing runs only above the KITKAT SDK level and only once a statement has
                // created reportWebView; otherwise the click does nothing.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    if (reportWebView != null) {
                        printWebView(reportWebView);

                    }
                }
            }
        });

    }

    // Builds a file:///android_res/<type>/<name>.<extension> URL for a resource
    protected String getResourceUrl(int rId, String extension) {
        Resources resources = getResources();
        String resourceType = resources.getResourceName(rId);
        resourceType = resourceType.substring(0, resourceType.indexOf("/"));
        resourceType = resourceType.substring(resourceType.indexOf(":") + 1);
        StringBuilder location = new StringBuilder(128);
        location.append("file:///")
                .append("android_res")
                .append("/")
                .append(resourceType)
                .append("/")
                .append(resources.getResourceEntryName(rId))
                .append(".")
                .append(extension);
        return location.toString();
    }

    /**
     * Renders the statement as an HTML table, one row per map entry in the given order, then loads
     * it into a new WebView added to reportTableLayout. Each map needs date, payan, balance and
     * sign; the header carries the client name, date range and currency, HTML-encoded.
     */
    public void buildReportHtml(ArrayList<LinkedHashMap<String, String>> reportListMap) {
        String clientName = session.getString("client_name");
        String header =
                "<style>\n" +
                        "    table tr td {\n" +
                        "        border: 1px solid #000;\n" +
                        "        text-align: right;\n" +
                        "        padding: 4px;\n" +
                        "    }\n" +
                        "    .trhead td {\n" +
                        "        font-weight: bold;\n" +
                        "    }\n" +
                        "</style>\n" +
                        "<meta charset=\"UTF-8\">\n" +
                        "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                        "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n " + getActivity().getResources().getString(R.string.app_name) + "<img " +
                        " src=\"" + getResourceUrl(R.drawable.logo, "jpg") + "\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;display:none;\"/>" +
                        "\n" +
                        "    </div>\n" +
                        "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                        "<h2>" +
                        "        كشف حساب : " + TextUtils.htmlEncode(String.valueOf(clientName)) + "</h2>" +
                        "\n" +
                        "        <p>\n" +
                        "من تأريخ: " + TextUtils.htmlEncode(dateFromView.getText().toString()) + "    " +
                        "ألى تأريخ: " + TextUtils.htmlEncode(dateToView.getText().toString()) +
                        "        </p>\n" +
                        "<p>العملة: " + TextUtils.htmlEncode(String.valueOf(currencyName)) + "</p>" +
                        "    </div>\n" +
                        "\n" +
                        "    <div>\n" +
                        "        <table style=\"direction: rtl; width: 100%;\">\n" +
                        "            <tr class=\"trhead\">\n" +
                        "                <td>التاريخ</td>\n" +
                        "                <td>البيان</td>\n" +
                        "                <td>مدين (عليكم)</td>\n" +
                        "                <td>(لكم) دائن</td>\n" +
                        "                <td>الرصيد</td>\n" +
                        "            </tr>\n" +
                        "\n\n";
        String content = "";

        // sum is the running balance, sum_pay the total of credits and sum_recieve the total of
        // debits; BigDecimal keeps the decimal amounts exact.
        BigDecimal sum = new BigDecimal("0");
        BigDecimal sum_pay = new BigDecimal("0");
        BigDecimal sum_recieve = new BigDecimal("0");
        for (int i = 0; i < reportListMap.size(); i++) {
            HashMap<String, String> item = reportListMap.get(i);
            String date = item.get("date").trim();
            String payan = item.get("payan");
            // A date containing that word is cut down to its digits, dots and hyphens and the row
            // is labelled as the opening balance.
            if (date.contains("حتى")) {
                date = date.replaceAll("[^\\d.-]", "");
                payan = "رصيد سابق";
            }
            String pl = "0";
            String mn = "0";
            String amount = item.get("balance");
            // sign "1" is a credit (لكم), anything else a debit (عليكم)
            String sign = item.get("sign");
            if (sign.equals("1")) {
                pl = amount;
            } else {
                mn = amount;
            }

            // An empty amount becomes "0" before parsing, because new BigDecimal("") would throw.
            if (pl.equals("")) {
                pl = "0";
            }
            if (mn.equals("")) {
                mn = "0";
            }
            sum_pay = sum_pay.add(new BigDecimal(pl));
            sum_recieve = sum_recieve.add(new BigDecimal(mn));


            // Credits add and debits subtract. With an opening row of 300 at sign "0", then a
            // credit of 500 and a debit of 100, the balance column reads -300, 200 and 100.
            sum = sum.add(new BigDecimal(pl)).subtract(new BigDecimal(mn));
            // Zeros are blanked only after summing, so the row shows one filled column out of
            // debit and credit.
            if (pl.equals("0"))
                pl = "";
            if (mn.equals("0"))
                mn = "";
            content += "            <tr >\n" +
                    "                <td>" + TextUtils.htmlEncode(String.valueOf(date)) + "</td>\n" +
                    "                <td>" + TextUtils.htmlEncode(String.valueOf(payan)) + "</td>\n" +
                    "                <td>" + TextUtils.htmlEncode(String.valueOf(mn)) + "</td>\n" +
                    "                <td>" + TextUtils.htmlEncode(String.valueOf(pl)) + "</td>\n" +
                    "                <td>" + AppUtils.formatDecimal(sum) + "</td>\n" +
                    "            </tr>\n";
        }

        // The totals row places sum_recieve under the debit column and sum_pay under the credit
        // column, with the final balance last.
        content += "\n\n            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppUtils.formatDecimal(sum_recieve) + "</td>\n" +
                "                <td>" + AppUtils.formatDecimal(sum_pay) + "</td>\n" +
                "                <td>" + AppUtils.formatDecimal(sum) + "</td>\n" +
                "            </tr>\n\n";

        // The closing row repeats the balance and its wording from NumberToWords, which is given
        // sum.longValue(), so any fraction is dropped from the words.
        String footer = "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">" + AppUtils.formatDecimal(sum) + " " + NumberToWords.convert(sum.longValue()) + "</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";

        // A new WebView is made on each call and kept in reportWebView, so the print button always
        // prints the latest statement.
        reportWebView = new WebView(getActivity());
        reportWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        reportWebView.getSettings().setJavaScriptEnabled(true);
        reportWebView.getSettings().setLoadWithOverviewMode(true);
        reportWebView.getSettings().setUseWideViewPort(true);
        reportWebView.getSettings().setSupportZoom(true);
        reportWebView.getSettings().setBuiltInZoomControls(true);
        reportWebView.getSettings().setDisplayZoomControls(false);
        reportWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        reportWebView.setScrollbarFadingEnabled(false);

        // The base URL, history URL and data are passed as UTF-8 text/html so the Arabic text and
        // the android_res image link load together.
        reportWebView.loadDataWithBaseURL("", header + content + footer, "text/html", "UTF-8", "");
        reportTableLayout.addView(reportWebView);

    }

    /**
     * Adds one rate row; the map must hold curr_name, curr_price and curr_buy, each shown through
     * toString.
     */
    public void addCurrencyInfo(LinkedHashMap<String, Object> item) {
        View currencyItem = inflater.inflate(R.layout.item_currency_info, null);
        TextView name = (TextView) currencyItem.findViewById(R.id.curname);
        TextView price = (TextView) currencyItem.findViewById(R.id.curprice);
        TextView buy = (TextView) currencyItem.findViewById(R.id.curbuy);
        name.setText(item.get("curr_name").toString() + ":");
        price.setText("بيع \n" + item.get("curr_price").toString());
        buy.setText("شراء \n" + item.get("curr_buy").toString());
        currencyInfoLayout.addView(currencyItem);
    }

    /**
     * The currency request sends only isserver; serverFlag is reset straight after being read so
     * later calls default to "0" unless set again.
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("isserver", serverFlag);
        serverFlag = "0";

        String[] apiUrl = AppUtils.buildRequest("getcurrencies", "POST");
        ApiTask task = new ApiTask
                (getActivity(), params, null, null, "getdatacurrencies");
        task.listener = BankAccountFragment.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);

    }

    /**
     * Empty or null results change nothing, leaving the previous rates and currencyList in place.
     */
    public void showCurrencies(ArrayList<LinkedHashMap<String, Object>> values) {
        if (values != null && values.size() > 0) {
            // Rows are written to the local currencies table only when the first extra argument of
            // this response is "0", and the cache is closed after writing.
            if (lastResultArgs != null && (lastResultArgs[0]).equals("0")) {
                cacheDb.saveRows(cacheDb.currenciesTable, values);
                cacheDb.close();
            }
            currencyList = values;
            currencyInfoLayout.removeAllViews();
            for (int i = 0; i < values.size(); i++) {
                addCurrencyInfo(values.get(i));
            }
        }
    }

    /**
     * Builds one account card from the balance, curr_name and curid keys; the owner name and
     * account number come from the session, not the row.
     */
    public void addCreditCard(LinkedHashMap<String, Object> item) {
        View creditCardItem = inflater.inflate(R.layout.item_credit_card, null);
        TextView creditcard = (TextView) creditCardItem.findViewById(R.id.txtcreditbalance);
        String ownerInfo = session.getString("client_name") + "\n" +
                "حساب رقم: " + session.getString("client_id");
        creditcard.setText(ownerInfo + "\n" + AppUtils.formatAmount(item.get("balance").toString()) + "\n" + item.get("curr_name").toString());
        Button transfer = (Button) creditCardItem.findViewById(R.id.transfer);
        Button history = (Button) creditCardItem.findViewById(R.id.history);
        // The transfer tag holds the id alone and the history tag holds "id@name", matching what
        // the two click listeners split.
        transfer.setTag(item.get("curid"));
        history.setTag(item.get("curid") + "@" + item.get("curr_name").toString());
        transfer.setOnClickListener(transferClickListener);
        history.setOnClickListener(historyClickListener);
        creditCardLayout.addView(creditCardItem);
    }

    /**
     * curids is the session's chosen currency ids joined with commas, for example "1,4", or an
     * empty string when none are chosen.
     */
    public void loadBankAccounts() {
        LinkedHashMap<String, String> params = new LinkedHashMap();
        params.put("curids", session.getCurrencyIds().size() > 0 ? TextUtils.join(",", session.getCurrencyIds()) : "");
        params.put("isserver", serverFlag);
        serverFlag = "0";
        String[] apiUrl = AppUtils.buildRequest("getmybank", "POST");
        ApiTask task = new ApiTask
                (getActivity(), params, null, null, "getmybank");
        task.listener = BankAccountFragment.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apiUrl);

    }

    /**
     * Function to print a webpage
     */
    private void printWebView(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " تصدير";
        // The print job is started only when the print service is available; the adapter comes
        // from the WebView holding the HTML table.
        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);
        }
    }

    /**
     * The card list is rebuilt from scratch and always starts with the add-currency tile, even
     * when the result is empty.
     */
    public void showBankAccounts(ArrayList<LinkedHashMap<String, Object>> values) {
        creditCardLayout.removeAllViews();
        TextView textView = new TextView(getActivity());
        textView.setText("اضافة عملة\n للبنك الخاص بي");
        textView.setBackgroundResource(R.drawable.rounded_corner);
        textView.setPadding(50, 50, 50, 50);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(20, 20, 20, 50);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankSelector();
            }
        });
        creditCardLayout.addView(textView);
        if (values != null && values.size() > 0) {
            // As with currencies, rows go to the local bank table only when the first extra
            // argument of this response is "0".
            if (lastResultArgs != null && (lastResultArgs[0]).equals("0")) {
                cacheDb.saveRows(cacheDb.myBankTable, values);
                cacheDb.close();
            }

            for (int i = 0; i < values.size(); i++) {
                addCreditCard(values.get(i));
            }
        }
    }

    /**
     * Opens a full-screen focusable popup over the fragment's container listing the known
     * currencies to pick for the bank page.
     */
    public void showBankSelector() {
        View layout = inflater.inflate(R.layout.layout_currency_select_my_bank, null);
        bankListLayout = (LinearLayout) layout.findViewById(R.id.linlistcurrency);
        bankPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        bankPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        Button btnclose = (Button) layout.findViewById(R.id.btnclose);
        Button btnreload = (Button) layout.findViewById(R.id.btnreload);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bankPopup.dismiss();
            }
        });
        // Reload finishes the activity and starts it again with the isserver extra, so the new
        // fragment's first requests send isserver "1".
        btnreload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                startActivity(getActivity().getIntent().putExtra("isserver", "1"));
            }
        });
        populateBankList();
    }

    /**
     * Lists every currency from currencyList with a check mark for those already among the
     * session's chosen ids; tapping toggles membership.
     */
    public void populateBankList() {
        if (currencyList != null && currencyList.size() > 0) {
            for (int i = 0; i < currencyList.size(); i++) {
                View itemView = inflater.inflate(R.layout.item_select_currency_list, null);
                TextView txtlabel = (TextView) itemView.findViewById(R.id.txtlabel);
                final TextView checkButton = (TextView) itemView.findViewById(R.id.txticon);
                String name = currencyList.get(i).get("curr_name").toString();
                final String id = currencyList.get(i).get("id").toString();
                txtlabel.setText(name);
                if (session.getCurrencyIds().contains(id))
                    checkButton.setText(AppUtils.getIcon(getActivity(), "fa_check"));
                bankListLayout.addView(itemView);
                checkButton.setTypeface(iconTypeface);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At most six currencies may be chosen: with six selected, tapping a
                        // seventh only shows a toast, while tapping one of the six still removes
                        // it.
                        if (session.getCurrencyIds().size() >= 6 && !session.getCurrencyIds().contains(id)) {
                            Toast.makeText(getActivity(), "يمكنك اختيار ست عملات كحد اقصى لاضافتها للبنك الخاص بك", Toast.LENGTH_SHORT).show();
                        } else {
                            // The change is written to the session at once; the account cards are
                            // not rebuilt here, so they show the new choice on the next
                            // loadBankAccounts.
                            if (session.getCurrencyIds().contains(id)) {
                                session.removeCurrencyId(id);
                                checkButton.setText("");
                            } else {
                                session.addCurrencyId(id);
                                checkButton.setText(AppUtils.getIcon(getActivity(), "fa_check"));
                            }
                        }
                    }
                });
            }
        }
    }
}
